/*
 * Tests the UDP XML appender end to end: each test configures log4j so the appender sends to a
 * local socket, logs events and reads the datagrams back. Each test gets a fresh socket on a free
 * port, which configure writes into the appender's PortNumber; tearDown resets log4j before
 * closing the socket. The tests cover the XML content of one event per datagram, encryption with a
 * key, and dropping by the count and size throttles.
 */
package de.symetix.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UdpXmlAppenderTest {

    private DatagramSocket socket;
    private Logger log;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; configure reads it back with getLocalPort.
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // A missing datagram fails the test after three seconds instead of blocking receive
        // forever.
        socket.setSoTimeout(3000);
    }

    @After
    public void tearDown() {
        LogManager.resetConfiguration();
        socket.close();
    }

    /** Configures log4j with the appender on the test socket, plus the given "Name=value" appender options. */
    private void configure(String... options) {
        Properties p = new Properties();
        p.setProperty("log4j.rootLogger", "INFO, udp");
        p.setProperty("log4j.appender.udp", UdpXmlAppender.class.getName());
        p.setProperty("log4j.appender.udp.HostName", "127.0.0.1");
        p.setProperty("log4j.appender.udp.PortNumber", Integer.toString(socket.getLocalPort()));
        for (String option : options) {
            // The split limit of 2 keeps later equals signs in the value:
            // RewriteProperties=app=demo,stage=dev sets RewriteProperties to app=demo,stage=dev.
            String[] kv = option.split("=", 2);
            p.setProperty("log4j.appender.udp." + kv[0], kv[1]);
        }
        PropertyConfigurator.configure(p);
        log = Logger.getLogger("udp.test");
    }

    private byte[] receive() throws Exception {
        byte[] buf = new byte[65536];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        socket.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void eachEventReachesTheSocketAsOneXmlDatagramWithItsProperties() throws Exception {
        configure("RewriteProperties=app=demo,stage=dev");
        log.info("hello");
        log.warn("second");

        String xml = new String(receive());
        assertTrue(xml, xml.startsWith("<log4j:event logger=\"udp.test\""));
        assertTrue(xml, xml.contains("level=\"INFO\""));
        assertTrue(xml, xml.contains("<![CDATA[hello]]>"));
        assertTrue(xml, xml.contains("<log4j:data name=\"app\" value=\"demo\"/>"));
        assertTrue(xml, xml.contains("<log4j:data name=\"stage\" value=\"dev\"/>"));
        // The first and last event tags are at the same index, so the datagram holds exactly one
        // event.
        assertEquals(xml.indexOf("<log4j:event "), xml.lastIndexOf("<log4j:event "));
        assertTrue(new String(receive()).contains("<![CDATA[second]]>"));
    }

    @Test
    public void withAKeyTheDatagramIsEncryptedAndDecryptsWithThatKey() throws Exception {
        // A 16-byte key, as AES needs for a 128-bit key.
        configure("UdpKey=0123456789abcdef", "EncryptionAlgorithm=AES");
        log.info("secret message");

        byte[] data = receive();
        assertFalse(new String(data).contains("secret message"));
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec("0123456789abcdef".getBytes(), "AES"));
        String xml = new String(cipher.doFinal(data));
        assertTrue(xml, xml.startsWith("<log4j:event ") && xml.contains("<![CDATA[secret message]]>"));
    }

    @Test
    public void eventsPastEitherThrottleAreDroppedAndTheNextSentCarriesTheLostCount() throws Exception {
        configure("ThrottleIntervalMs=300", "ThrottleMaxCount=2", "ThrottleMaxBytes=1000");
        char[] big = new char[2000];
        Arrays.fill(big, 'x');
        // The limits are a 300 ms window, 2 events and 1000 bytes. The 2000-character event
        // exceeds the bytes, a and b fit the count, and c is the third. So a reports the big event
        // as lostEvents=1, b reports none, and d, sent after the window, reports c.
        log.info(new String(big)); // past the size throttle
        log.info("a");
        log.info("b");
        log.info("c"); // past the count throttle
        Thread.sleep(400); // the window passes
        log.info("d");

        String a = new String(receive());
        assertTrue(a, a.contains("<![CDATA[a]]>") && a.contains("<log4j:data name=\"lostEvents\" value=\"1\"/>"));
        String b = new String(receive());
        assertTrue(b, b.contains("<![CDATA[b]]>") && !b.contains("lostEvents"));
        String d = new String(receive());
        assertTrue(d, d.contains("<![CDATA[d]]>") && d.contains("<log4j:data name=\"lostEvents\" value=\"1\"/>"));
    }
}
