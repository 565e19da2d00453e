package com.tellelia.sdk;

import static org.junit.Assert.assertEquals;

import com.tellelia.sdk.net.ServerCallBack;
import com.tellelia.sdk.net.TelleLiaService;

import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * L1: with no server where tellelia.server points, a request ends in netError. Plain JUnit, so
 * the SDK's classes load here (apart from the Robolectric tests' copies) after the setting names
 * 127.0.0.2, where nothing listens; RS reads the setting once, when it loads.
 */
public class TelleLiaNoServerTest {

    @Test
    public void noServerGivesNetError() throws Exception {
        String was = System.setProperty("tellelia.server", "127.0.0.2");
        try {
            LinkedBlockingQueue<String> r = new LinkedBlockingQueue<>();
            new TelleLiaService().getExtList(5000, "ACCF23A1B2C3", new ServerCallBack() {
                public void callBack(String s) { r.add(s); }
                public void timeOut() { r.add("timeOut"); }
                public void netError() { r.add("netError"); }
            });
            assertEquals("netError", r.poll(15, TimeUnit.SECONDS));
        } finally {
            if (was == null) System.clearProperty("tellelia.server"); else System.setProperty("tellelia.server", was);
        }
    }
}
