/*
 * Tests AcUtil's key-index encoding: getStatusByKeyIndex decodes an index into the acStatus
 * fields, and the getNext, getAdd and getSub calls return the neighbouring state's index. The
 * tests expect those calls to leave the decoded state alone, since each one is read from the same
 * index.
 */
package com.tellelia.sdk;

import static org.junit.Assert.assertEquals;

import com.tellelia.sdk.util.AcUtil;

import org.junit.Test;

/** Air-conditioner state <-> key index (2 + mode*120 + direction*60 + speed*15 + temperature-15). */
public class AcUtilTest {

    /**
     * The array orders set the digits: mode 0..4, speed 0..3, direction 0..1, so heat is mode 4
     * and swing is direction 1.
     */
    private final AcUtil ac = new AcUtil(new String[] {"auto", "cool", "dry", "fan", "heat"},
            new String[] {"auto", "low", "mid", "high"}, new String[] {"fixed", "swing"});

    private void assertState(String mode, String direction, String speed, String tem) {
        assertEquals(mode, ac.acStatus.mode);
        assertEquals(direction, ac.acStatus.directions);
        assertEquals(speed, ac.acStatus.speed);
        assertEquals(tem, ac.acStatus.tem);
    }

    @Test
    public void keyIndexDecodesAndNextKeysFollow() {
        // 200 = 2 + 1*120 + 1*60 + 1*15 + (18-15), so cool, swing, low, 18.
        ac.getStatusByKeyIndex(200);
        assertState("cool", "swing", "low", "18");
        // 320 is one mode up (+120), 201 and 199 are one degree each way, and 215 is one speed
        // step (+15).
        assertEquals(320, ac.getNextMode());
        assertEquals(201, ac.getAddTemMode());
        assertEquals(199, ac.getSubTemMode());
        assertEquals(215, ac.getNextSpeedMode());
    }

    /** The ends of the range: modes and speeds wrap, temperature stays within 16..30. */
    @Test
    public void endsWrapAndClamp() {
        // 602 is the top index, 2 + 4*120 + 60 + 3*15 + (30-15).
        ac.getStatusByKeyIndex(602);
        assertState("heat", "swing", "high", "30");
        // Heat wraps to auto, 602 - 480 = 122, temperature stays at 30, and high wraps to auto,
        // 602 - 45 = 557.
        assertEquals(122, ac.getNextMode());
        assertEquals(602, ac.getAddTemMode());
        assertEquals(557, ac.getNextSpeedMode());
        // 3 is the lowest index, every digit 0 and 16 degrees, so lowering the temperature keeps
        // 3.
        ac.getStatusByKeyIndex(3);
        assertState("auto", "fixed", "auto", "16");
        assertEquals(3, ac.getSubTemMode());
    }

    @Test
    public void indexesOutside3To602ClearTheState() {
        // A valid state is decoded first so that the clearing by 603, and by 2 below, can be seen.
        ac.getStatusByKeyIndex(200);
        ac.getStatusByKeyIndex(603);
        assertState("", "", "", "");
        ac.getStatusByKeyIndex(200);
        ac.getStatusByKeyIndex(2);
        assertState("", "", "", "");
    }
}
