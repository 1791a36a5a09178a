import java.io.FileInputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;

/** Configures log4j from log4j.properties, logs a few events and prints the datagrams the appender sends. */
public class UdpExample {

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "examples/log4j/log4j.properties")) {
            config.load(in);
        }
        // parseInt fails with NumberFormatException when the PortNumber property is absent.
        int port = Integer.parseInt(config.getProperty("log4j.appender.udp.PortNumber"));
        String key = config.getProperty("log4j.appender.udp.UdpKey", "");
        String algorithm = config.getProperty("log4j.appender.udp.EncryptionAlgorithm", "DES");

        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"))) {
            socket.setSoTimeout(2000);
            PropertyConfigurator.configure(config);
            Logger log = Logger.getLogger(UdpExample.class);
            MDC.put("user", "alice");
            log.info("first event");
            log.warn("second event");
            // The message texts expect the appender's throttle to drop this event and to report it
            // as lostEvents=1 on the next one sent; that holds only with the throttle settings in
            // the loaded properties.
            log.error("third event: past the throttle, dropped");
            Thread.sleep(1100); // the throttle window passes
            log.info("fourth event: carries lostEvents=1");

            byte[] buf = new byte[65536];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException e) {
                    break;
                }
                byte[] data = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                if (!key.isEmpty()) {
                    Cipher cipher = Cipher.getInstance(algorithm);
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), algorithm));
                    data = cipher.doFinal(data);
                }
                System.out.print(new String(data));
            }
        }
    }
}
