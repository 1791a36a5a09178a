/*
 * Sends each log4j event as one UDP datagram holding its XML-formatted text, optionally encrypted.
 * activateOptions must run first: it resolves the target, opens the socket, builds a count
 * throttle and a character throttle, and sets up an optional property rewrite policy. append drops
 * repeated events, rewrites and formats the event, and checks both throttles under the instance
 * lock. Rejected events are only counted. The next accepted event carries that count as a
 * lostEvents property before sendMessage encrypts and sends the text.
 */
package de.symetix.logging;

import de.symetix.mappecc.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.Key;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Logger;
import org.apache.log4j.rewrite.PropertyRewritePolicy;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.xml.XMLLayout;

public class UdpXmlAppender extends AppenderSkeleton {

    private static final Layout DEFAULT_LAYOUT;

    private static final long DEFAULT_THROTTLE_INTERVAL_MS = 500;

    private static final long DEFAULT_THROTTLE_MAX_COUNT = 100;

    private static final long DEFAULT_THROTTLE_MAX_BYTES = 100000;

    private static final String DEFAULT_ENCRYPTION_ALGORITHM = "DES";

    /**
     * Holds, per thread, a weak reference to the last event seen, so the same event instance
     * passed again on the same thread is sent only once without being kept alive.
     */
    private final ThreadLocal<WeakReference<LoggingEvent>> previousEvents = new ThreadLocal<WeakReference<LoggingEvent>>();

    private String hostName;

    private String portNumber;

    private SocketAddress remoteSocketAddress;

    private PropertyRewritePolicy rewritePolicy;

    private String rewriteProperties;

    private DatagramSocket socket;

    private long throttleIntervalMs = DEFAULT_THROTTLE_INTERVAL_MS;

    private long throttleMaxCount = DEFAULT_THROTTLE_MAX_COUNT;

    private long throttleMaxBytes = DEFAULT_THROTTLE_MAX_BYTES;

    private List<Throttle> throttles;
    private String udpKey;

    private String encryptionAlgorithm = DEFAULT_ENCRYPTION_ALGORITHM;

    /**
     * Counts events rejected since the last accepted one; it is read and reset only while holding
     * the instance lock.
     */
    private long nofLostEvents = 0;

    static {
        XMLLayout xmlLayout = new XMLLayout();
        // Properties are written into the XML, so values added by the rewrite policy and the
        // lostEvents count reach the receiver.
        xmlLayout.setProperties(true);
        DEFAULT_LAYOUT = xmlLayout;
    }

    @Override
    public boolean requiresLayout() {
        // No layout is required because getLayout falls back to the shared XML layout.
        return false;
    }

    @Override
    public Layout getLayout() {
        Layout res = super.getLayout();
        // Fall back to the xml layout
        if (res == null) {
            res = DEFAULT_LAYOUT;
        }
        return res;
    }

    @Override
    protected void append(LoggingEvent event) {
        // socket stays null until activateOptions succeeds in resolving host and port, so events
        // before that, or after a failed setup, are dropped silently.
        if (closed || socket == null || event == null) {
            return;
        }


        // check whether we already processed the same event.
        WeakReference<LoggingEvent> previousEvent = previousEvents.get();
        // The comparison is by identity, not equals, so only the very same event object is
        // skipped.
        if (previousEvent == null || event != previousEvent.get()) {
            previousEvents.set(new WeakReference<LoggingEvent>(event));
        } else {
            return;
        }


        if (rewritePolicy != null) {
            // Rewriting happens before formatting so that the added properties are part of the
            // string the throttles measure.
            event = rewritePolicy.rewrite(event);
        }

        String eventStr = getLayout().format(event);
        long tmpNofLostEvents;
        // Checking every throttle before adding to any keeps a rejected event out of all counts,
        // and the lock makes the check and the add one step across threads. With the defaults, 100
        // events or 100000 characters per 500 ms pass.
        synchronized (this) {
            for (Throttle throttle : throttles) {
                if (!throttle.canAdd(eventStr)) {
                    System.err.println("Throttle exceeded: " + throttle.getName());
                    nofLostEvents++;
                    // The dropped event is not sent; the lost count waits for the next accepted
                    // event.
                    return;
                }
            }
            for (Throttle throttle : throttles) {
                throttle.add(eventStr);
            }
            tmpNofLostEvents = nofLostEvents;
            nofLostEvents = 0;
        }

        if (tmpNofLostEvents > 0) {
            // A new event carries the lostEvents property and is formatted again; the throttles
            // were charged for the shorter string without it.
            event = cloneEvent(event);
            event.setProperty("lostEvents", Long.toString(tmpNofLostEvents));
            eventStr = getLayout().format(event);
        }
        try {
            sendMessage(eventStr);
        }catch(Exception e) {
        	e.printStackTrace();
        }
    }

    private LoggingEvent cloneEvent(LoggingEvent source) {
        return new LoggingEvent(source.getFQNOfLoggerClass(),
                source.getLogger() != null ? source.getLogger() : Logger.getLogger(source.getLoggerName()),
                source.getTimeStamp(),
                source.getLevel(),
                source.getMessage(),
                source.getThreadName(),
                source.getThrowableInformation(),
                source.getNDC(),
                source.getLocationInformation(),
                source.getProperties());
    }

    /**
     * With a non-empty udpKey the text is encrypted, and an encryption failure drops the message
     * after printing the stack trace. Both paths turn the text into bytes with the platform
     * default charset.
     */
    private void sendMessage(String message) {
        byte[] bytes;
        if (udpKey != null && !udpKey.equals("")) {
            // Presized for the message plus eight bytes, one extra block of an 8-byte-block
            // cipher; the stream grows if more is needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(message.length() + 8);
            try {
                encrypt(message.getBytes(), out, udpKey, encryptionAlgorithm);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
            bytes = out.toByteArray();
        } else {
            bytes = message.getBytes();
        }

        try {
            DatagramPacket sendPacket = new DatagramPacket(bytes, bytes.length, remoteSocketAddress);
            socket.send(sendPacket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Errors while closing are ignored, because the socket is discarded either way.
     */
    private void tryCloseSocket() {
        DatagramSocket tmpSocket = socket;
        if (tmpSocket != null) {
            try {
                tmpSocket.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds all runtime state from the current properties, so setter changes to host, port,
     * throttle limits or rewrite properties take effect only when this runs again. With an empty
     * host or a null port the socket stays null and append sends nothing.
     */
    @Override
    public void activateOptions() {
        tryCloseSocket();
        remoteSocketAddress = null;
        socket = null;

        if (!StringUtils.isNullOrEmpty(hostName) && (portNumber != null)) {
            try {
                InetAddress tmpHost = InetAddress.getByName(hostName);
                int tmpPort = Integer.parseInt(portNumber);

                DatagramSocket tmpSocket = new DatagramSocket();

                SocketAddress tmpRemoteSocketAddress = new InetSocketAddress(tmpHost, tmpPort);

                // Both fields are assigned only after every step succeeded, so a bad host or port
                // leaves both null rather than half set.
                remoteSocketAddress = tmpRemoteSocketAddress;
                socket = tmpSocket;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        throttles = Arrays.asList(
                new Throttle(throttleIntervalMs, throttleMaxCount, new Throttle.VolumeConverter() {
                    @Override
                    public long getVolume(String entity) {
                        // Each event weighs 1, so throttleMaxCount is the number of events allowed
                        // per interval.
                        return 1;
                    }
                }, "Count Throttle"),
                new Throttle(throttleIntervalMs, throttleMaxBytes, new Throttle.VolumeConverter() {
                    @Override
                    public long getVolume(String entity) {
                        // Weight is the formatted string's character count, not its encoded byte
                        // length.
                        return entity == null ? 0 : entity.length();
                    }
                }, "Storage Throttle"));

        rewritePolicy = null;
        if (!StringUtils.isNullOrEmpty(rewriteProperties)) {
            try {
                rewritePolicy = new PropertyRewritePolicy();
                rewritePolicy.setProperties(rewriteProperties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The key bytes come from the pass string in the default charset. The algorithm name serves as
     * both cipher transformation and key algorithm. Closing the CipherOutputStream writes the
     * final padded block and closes out.
     */
    private static void encrypt(byte[] bytes, OutputStream out, String pass, String encryptionAlgorithm)
            throws Exception {

        Cipher cipher = Cipher.getInstance(encryptionAlgorithm);
        Key key = new SecretKeySpec(pass.getBytes(), encryptionAlgorithm);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        OutputStream cos = new CipherOutputStream(out, cipher);
        cos.write(bytes);
        cos.close();
    }

    @Override
    public void close() {
        // The closed flag makes append return at once for events arriving after close.
        this.closed = true;
        tryCloseSocket();
    }

    // Property Access Methods

    public String getRewriteProperties() {
        return rewriteProperties;
    }

    public void setRewriteProperties(String rewriteProperties) {
        this.rewriteProperties = rewriteProperties;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getPortNumber() {
        return portNumber;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public void setThrottleIntervalMs(long throttleIntervalMs) {
        this.throttleIntervalMs = throttleIntervalMs;
    }

    public long getThrottleIntervalMs() {
        return throttleIntervalMs;
    }

    public void setThrottleMaxCount(long throttleMaxCount) {
        this.throttleMaxCount = throttleMaxCount;
    }

    public long getThrottleMaxCount() {
        return throttleMaxCount;
    }

    public void setThrottleMaxBytes(long throttleMaxBytes) {
        this.throttleMaxBytes = throttleMaxBytes;
    }

    public long getThrottleMaxBytes() {
        return throttleMaxBytes;
    }


    public String getUdpKey() {
        return udpKey;
    }


    /**
     * A null or empty key sends plain text.
     */
    public void setUdpKey(String udpKey) {
        this.udpKey = udpKey;
    }


    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }


    public void setEncryptionAlgorithm(String encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

}
