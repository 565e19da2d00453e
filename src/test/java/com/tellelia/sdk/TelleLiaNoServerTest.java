package com.tellelia.sdk;

import static org.junit.Assert.assertEquals;

import com.tellelia.sdk.entity.Control;
import com.tellelia.sdk.entity.Device;
import com.tellelia.sdk.net.TelleLiaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Server requests (TCP) and controller calls (UDP) without the stand-ins: where tellelia.server
 * points, 127.0.0.2, nothing listens, or a server that the test runs. Plain JUnit, so the SDK's
 * classes load here (apart from the Robolectric tests' copies) after the setting names 127.0.0.2;
 * ServerRequest reads the setting once, when it loads.
 */
public class TelleLiaNoServerTest {

    private final TelleLiaService service = new TelleLiaService();
    private final TelleLiaServiceTest.Replies r = new TelleLiaServiceTest.Replies();
    private String was;

    @Before
    public void pointAtNoServer() {
        was = System.setProperty("tellelia.server", "127.0.0.2");
    }

    @After
    public void restore() {
        if (was == null) System.clearProperty("tellelia.server"); else System.setProperty("tellelia.server", was);
    }

    /** A reply frame as the server sends it: 0xAA 0xAA, length (payload + 4, low byte first), payload. */
    private static byte[] frame(String json) {
        return ByteBuffer.allocate(json.length() + 6).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0xAA).put((byte) 0xAA).putInt(json.length() + 4).put(json.getBytes()).array();
    }

    /** Waits until the SDK has closed its end of s, having read what it sent. */
    private static void closedBySdk(Socket s) throws Exception {
        s.setSoTimeout(5000);
        while (s.getInputStream().read() >= 0) { }
    }

    /** with no server, a request ends in netError. */
    @Test
    public void noServerGivesNetError() throws Exception {
        service.getExtList(5000, "ACCF23A1B2C3", r);
        assertEquals("netError", r.next());
    }

    /** a request closes its connection after the reply; a connection ended without a reply is reported. */
    @Test
    public void requestEndsWithTheReplyOrTheConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(28899, 1, InetAddress.getByName("127.0.0.2"))) {
            service.getExtList(5000, "ACCF23A1B2C3", r);
            try (Socket s = server.accept()) {
                s.getOutputStream().write(frame("{\"ResultCode\":0}"));
                assertEquals("{\"ResultCode\":0}", r.next());
                closedBySdk(s);
            }
            service.getExtList(5000, "ACCF23A1B2C3", r);
            try (Socket s = server.accept()) {
                s.shutdownOutput();
                assertEquals("timeOut", r.next());
                closedBySdk(s);
            }
        }
    }

    /** learning takes two replies sent back to back, reports a connection ended after one, closes after both. */
    @Test
    public void learnTakesTwoRepliesOrReportsTheEnd() throws Exception {
        Device dev = new Device();
        dev.controlId = "ACCF23A1B2C3";
        try (ServerSocket server = new ServerSocket(28899, 1, InetAddress.getByName("127.0.0.2"))) {
            service.learnIR(5000, dev, 7, null, r);
            try (Socket s = server.accept()) {
                ByteBuffer both = ByteBuffer.allocate(32).put(frame("{\"Step\":1}")).put(frame("{\"Step\":2}"));
                s.getOutputStream().write(both.array());
                assertEquals("{\"Step\":1}", r.next());
                assertEquals("{\"Step\":2}", r.next());
                closedBySdk(s);
            }
            service.learnIR(5000, dev, 7, null, r);
            try (Socket s = server.accept()) {
                s.getOutputStream().write(frame("{\"Step\":1}"));
                s.shutdownOutput();
                assertEquals("{\"Step\":1}", r.next());
                assertEquals("timeOut", r.next());
                closedBySdk(s);
            }
        }
    }

    /** A UDP call closes its socket after the controller's reply, so its port is free again. */
    @Test
    public void udpCallClosesItsSocket() throws Exception {
        try (DatagramSocket controller = new DatagramSocket(18899, InetAddress.getByName("127.0.0.2"))) {
            controller.setSoTimeout(5000);
            Control con = new Control();
            con.udpIp = "127.0.0.2";
            con.controlId = con.macAddress = "ACCF23A1B2C3";
            service.registerController(con, r);
            DatagramPacket request = new DatagramPacket(new byte[64], 64);
            controller.receive(request);
            byte[] reply = new byte[12];
            reply[0] = reply[1] = (byte) 0xAA;
            controller.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            assertEquals("null", r.next());
            Thread.sleep(1000); // the call ends 200 ms after its reply
            new DatagramSocket(request.getPort()).close();
        }
    }
}
