package com.tellelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quateria.aicontrol.AppTest;
import com.tellelia.sdk.entity.Control;
import com.tellelia.sdk.entity.Device;
import com.tellelia.sdk.net.ServerCallBack;
import com.tellelia.sdk.net.TelleLiaService;
import com.tellelia.sdk.net.UDPCallBack;
import com.tellelia.sdk.util.CheckLocalOnline;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Requests to the IR cloud server over TCP and UDP calls to the IR controller, against the
 * stand-ins in stubs/hosts/tellelia.py, whose controller is ACCF23A1B2C3 at 127.0.0.1.
 */
public class TelleLiaServiceTest extends AppTest {

    static final String MAC = "ACCF23A1B2C3";

    private final TelleLiaService service = new TelleLiaService();

    /** Whatever the SDK calls back, in order; a null UDP response is queued as "null". */
    static class Replies extends LinkedBlockingQueue<Object>
            implements ServerCallBack, UDPCallBack, CheckLocalOnline.FindContrloCallback {
        public void callBack(String s) { add(s); }
        public void callBack(byte[] b) { add(b == null ? "null" : b); }
        public void timeOut() { add("timeOut"); }
        public void netError() { add("netError"); }
        public void find(Control c) { add(c); }
        public void notfind() { add("notfind"); }
        Object next() throws InterruptedException { return poll(15, TimeUnit.SECONDS); }
    }

    private static JsonObject call(Consumer<Replies> request) throws Exception {
        Replies r = new Replies();
        request.accept(r);
        return JsonParser.parseString((String) r.next()).getAsJsonObject();
    }

    private static Device device(int type) {
        Device dev = new Device();
        dev.controlId = MAC;
        dev.DeviceTypeId = type;
        dev.BrandCode = "SONY";
        dev.DeviceName = "TV";
        dev.IRCodeIndex = 0;
        return dev;
    }

    private boolean listed(String deviceId, long since) throws Exception {
        return call(r -> service.getDeviceList(5000, MAC, since, r)).getAsJsonArray("Body").toString()
                .contains("\"DeviceId\":\"" + deviceId + "\"");
    }

    /** a device added is in the device list until it is deleted, and not in a list of later edits. */
    @Test
    public void addListAndDeleteDevice() throws Exception {
        Device dev = device(1);
        JsonObject added = call(r -> service.addDevice(5000, dev, r));
        assertEquals(0, added.get("ResultCode").getAsInt());
        dev.DeviceId = added.getAsJsonObject("Body").get("DeviceId").getAsString();
        assertTrue(listed(dev.DeviceId, 0));
        assertFalse(listed(dev.DeviceId, System.currentTimeMillis()));
        assertEquals(0, call(r -> service.delDevice(5000, dev, r)).get("ResultCode").getAsInt());
        assertFalse(listed(dev.DeviceId, 0));
    }

    /** learning IR or RF calls back twice, "press the key" and then the learned code. */
    @Test
    public void learnIRAndRFDeliverTwoReplies() throws Exception {
        Replies r = new Replies();
        service.learnIR(5000, device(1), 7, null, r);
        JsonObject first = JsonParser.parseString((String) r.next()).getAsJsonObject();
        JsonObject second = JsonParser.parseString((String) r.next()).getAsJsonObject();
        assertEquals(1, first.get("Step").getAsInt());
        assertEquals(2, second.get("Step").getAsInt());
        assertEquals(7, second.get("KeyIndex").getAsInt());
        assertFalse(second.get("IRCode").getAsString().isEmpty());
        service.learnRF(5000, device(1), 8, 1, null, r);
        assertEquals(1, JsonParser.parseString((String) r.next()).getAsJsonObject().get("Step").getAsInt());
        assertEquals(1, JsonParser.parseString((String) r.next()).getAsJsonObject().get("CodeType").getAsInt());
    }

    /** sending through the cloud without a wanted reply calls back at once; the server got the key. */
    @Test
    public void netSendIRWithoutReply() throws Exception {
        Device dev = device(1);
        dev.DeviceId = call(r -> service.addDevice(5000, dev, r)).getAsJsonObject("Body").get("DeviceId").getAsString();
        Replies r = new Replies();
        service.NetSendIR(false, 5000, dev, 9, r);
        assertEquals("{\"ResultCode\":0}", r.next());
        Thread.sleep(300);
        JsonObject status = call(x -> service.getDeviceLastStatusForService(5000, dev, x)).getAsJsonObject("Body");
        assertEquals("Net", status.get("Via").getAsString());
        assertEquals(9, status.get("KeyIndex").getAsInt());
    }

    /** the Base64-decoded code reaches the controller in the frame, here through ext 200; the SDK calls back (no data). */
    @Test
    public void udpSendIRReachesTheController() throws Exception {
        Control con = new Control();
        con.udpIp = "127.0.0.1";
        Device dev = device(2);
        dev.DeviceIndex = 1;
        dev.ExtId = 200;
        Replies r = new Replies();
        service.UDPSendIR(con, dev, true, 3000, "AQIDBA==", 12, r);
        assertEquals("null", r.next());
        JsonObject status = call(x -> service.getDeviceLastStatusForService(5000, dev, x)).getAsJsonObject("Body");
        assertEquals("01020304", status.get("Code").getAsString());
        assertEquals(12, status.get("KeyIndex").getAsInt());
    }

    /** the CS15 answer comes back with temperature and humidity at bytes 13 and 14. */
    @Test
    public void temperatureAndHumidityOverUdp() throws Exception {
        Device dev = device(2);
        dev.con = new Control();
        dev.con.udpIp = "127.0.0.1";
        Replies r = new Replies();
        service.getTemperatureThumidityForUdp(3000, dev, r);
        byte[] answer = (byte[]) r.next();
        assertEquals(25, answer[13]);
        assertEquals(60, answer[14]);
    }

    /** discovery finds the controller by its MAC and keeps its address; with no answer, notfind, and it stops sending. */
    @Test
    public void checkLocalOnlineFindsTheController() throws Exception {
        Control con = new Control();
        con.macAddress = MAC;
        Replies r = new Replies();
        CheckLocalOnline.check(new HashSet<>(Collections.singleton(con)), "127.0.0.1", r);
        assertSame(con, r.next());
        assertEquals("127.0.0.1", con.udpIp);
        assertTrue(con.isLocalOnline);

        CheckLocalOnline.check(new HashSet<>(Collections.singleton(new Control())), "127.0.0.2", r);
        assertEquals("notfind", r.next());
        Thread.sleep(500); // the search closes its socket just after notfind
        try (DatagramSocket host = new DatagramSocket(48899, InetAddress.getByName("127.0.0.2"))) {
            host.setSoTimeout(1500);
            assertThrows(SocketTimeoutException.class, () -> host.receive(new DatagramPacket(new byte[32], 32)));
        }
    }
}
