/*
 * Tests for the on/off lamp, dimmer, RGB lamp and floor heater screens, run under Robolectric.
 * Each test logs in and opens one screen, either from its home tile or from a built intent. It
 * then clicks or drags the controls and waits with idleUntil until the host's recorded state holds
 * the expected value. Finally it checks what the screen shows, mostly the lamp image's alpha or
 * the heater's temperature text. Several tests first write a wrong value into app.mSensorInfo's
 * cached eventValue, to prove that the screen takes its state from the latest event read back
 * rather than from the cache.
 */
package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quateria.aicontrol.GroundHeater.GroundHeaterControlActivity;
import com.quateria.aicontrol.Lamp.Activity_Lamp_DIM;
import com.quateria.aicontrol.Lamp.Activity_Lamp_SW;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The lamp screens and the floor heater screen, opened from their tiles. */
public class LampHeaterTest extends AppTest {

    /**
     * Finds the position of a thing by a linear search of app.mSensorInfo. An unknown id throws an
     * AssertionError naming it, so a missing fixture fails at once instead of passing a bad index
     * on.
     */
    private int index(String thingID) {
        for (int i = 0; i < app.mSensorInfo.size(); i++)
            if (app.mSensorInfo.get(i).thingID.equals(thingID)) return i;
        throw new AssertionError(thingID);
    }

    /** The screen built with the intent MainActivity's receiver sends for this thing. */
    private <T extends Activity> T open(Class<T> type, String thingID) {
        // The extra holds a position in mSensorInfo, so this only works after logIn has filled
        // that list.
        Intent intent = new Intent(app, type).putExtra("sensorIndex", index(thingID));
        // setup() runs the screen through create, start and resume, so its views and first reads
        // are in place before the test touches it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static int lampAlpha(Activity a) {
        // The tests read 50 as the off or floor alpha, 255 as a switched lamp fully on, and a
        // dimmer's alpha as its level (level 60 gives alpha 60).
        return ((ImageView) a.findViewById(R.id.imgLight)).getDrawable().getAlpha();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are the same instant, and the final 0 is the meta state, so no
        // modifier keys are held.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event goes back to the MotionEvent pool once it has been dispatched, because nothing
        // keeps a reference to it.
        e.recycle();
    }

    /** Drags the slider from its left end to the given fraction of its track and lets go. */
    private static void slide(SeekBar bar, float fraction) {
        float y = bar.getHeight() / 2f, left = bar.getPaddingLeft();
        // Maps the fraction onto the track between the paddings. For example, with width 300 and
        // padding 10 on each side, fraction 0.5 gives x = 10 + 0.5 * 280 = 150.
        float x = left + fraction * (bar.getWidth() - left - bar.getPaddingRight());
        // Pressing at the left end first makes the drag start from zero progress. The MOVE sets
        // the new progress, and the UP is the release that the dimmer test expects to trigger the
        // send.
        touch(bar, MotionEvent.ACTION_DOWN, left, y);
        touch(bar, MotionEvent.ACTION_MOVE, x, y);
        touch(bar, MotionEvent.ACTION_UP, x, y);
    }

    private static int commands() throws Exception {
        // The host state keeps one entry per command the app sent, so tests compare this count to
        // prove that some clicks sent nothing.
        return hostState().getAsJsonArray("commands").size();
    }

    @Test
    public void onOffLampSendsSwitchAndReadsBackLatestEvent() throws Exception {
        MainActivity main = logIn();
        // a stale cached state, replaced by the latest SW event from the cloud
        app.mSensorInfo.get(index("0190D7E8")).eventValue.put("SW", "1");
        // Opening from the tile goes through MainActivity's receiver, as a user tap would.
        Activity_Lamp_SW lamp = openFromTile(main, "Ceiling lamp", Activity_Lamp_SW.class);
        // The cached "1" must be overwritten by the cloud's latest SW event, which is 0, before
        // any alpha check means anything.
        idleUntil(() -> lamp.SWValue == 0);
        assertEquals(50, lampAlpha(lamp));

        lamp.findViewById(R.id.btnON).performClick();
        // hostValue is polled because the command reaches the host asynchronously; the alpha check
        // after it shows the screen updated from the reply.
        idleUntil(() -> "1".equals(hostValue("0190D7E8", "SW-01", "SW")));
        assertEquals(255, lampAlpha(lamp));
        lamp.findViewById(R.id.btnOFF).performClick();
        idleUntil(() -> "0".equals(hostValue("0190D7E8", "SW-01", "SW")));
        assertEquals(50, lampAlpha(lamp));
        // Command 1 is the second one sent, the OFF, and it must have gone through the cloud path.
        assertEquals("cloud", hostState().getAsJsonArray("commands").get(1).getAsJsonObject().get("via").getAsString());
    }

    /**
     * Waits until the dimmer screen has read back the latest SW event and the latest DIM event at
     * the given level; the DIM reply can come after the SW reply's reload.
     */
    private void dimmerLoaded(String level) throws Exception {
        // Both conditions look in the local event table, so they pass only once both reads have
        // been stored.
        idleUntil(() -> !app.eventTable.getEvents("0190E9FA", "DIM-01", "SW", 0).isEmpty()
                && app.eventTable.getEvents("0190E9FA", "DIM-01", "DIM", 0).stream().anyMatch(e -> level.equals(e.getEventVal())));
        // The pause lets replies still in flight post their work; the idleUntil with an
        // already-true condition then runs what they queued.
        Thread.sleep(100);
        idleUntil(() -> true);
    }

    @Test
    public void dimmerSendsLevelOnReleaseAndTapKeepsIt() throws Exception {
        MainActivity main = logIn();
        // a cached level the tile cannot read shows the lamp at the floor alpha
        app.mSensorInfo.get(index("0190E9FA")).eventValue.put("DIM", "60.5");
        // Resuming the home screen makes it redraw its tiles from the cache that was just changed.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertEquals(50, ((ImageView) tile(main.getWindow().getDecorView(), "Desk lamp").findViewById(R.id.imgLight)).getDrawable().getAlpha());
        // a stale cached level, replaced by the latest DIM event
        app.mSensorInfo.get(index("0190E9FA")).eventValue.put("DIM", "200");
        Activity_Lamp_DIM dim = openFromTile(main, "Desk lamp", Activity_Lamp_DIM.class);
        SeekBar bar = dim.findViewById(R.id.DIMseekBar);
        dimmerLoaded("60");
        // The progress comes from the DIM event (60), not from the cached "200", which proves the
        // cache was replaced.
        assertEquals(60, bar.getProgress());
        assertEquals(60, lampAlpha(dim));
        // The fraction 200/255 sets progress 200 on a track whose maximum is 255.
        slide(bar, 200 / 255f);
        idleUntil(() -> "200".equals(hostValue("0190E9FA", "DIM-01", "DIM")));
        // Setting a nonzero level also switches the lamp on.
        assertEquals("1", hostValue("0190E9FA", "DIM-01", "SW"));
        assertEquals(200, lampAlpha(dim));

        // Tapping the lamp image toggles only SW; the level stays at 200 on the host, and the
        // alpha drops to the floor of 50.
        dim.findViewById(R.id.imgLight).performClick();
        idleUntil(() -> "0".equals(hostValue("0190E9FA", "DIM-01", "SW")));
        assertEquals("200", hostValue("0190E9FA", "DIM-01", "DIM"));
        assertEquals(50, lampAlpha(dim));
        dim.findViewById(R.id.imgLight).performClick();
        idleUntil(() -> "1".equals(hostValue("0190E9FA", "DIM-01", "SW")));
        assertEquals("200", hostValue("0190E9FA", "DIM-01", "DIM"));
    }

    @Test
    public void dimmerAtZeroSwitchesOffAndReopensOff() throws Exception {
        logIn();
        Activity_Lamp_DIM dim = open(Activity_Lamp_DIM.class, "0190E9FA");
        dimmerLoaded("60");
        // Releasing at zero must send both DIM 0 and SW 0.
        slide(dim.findViewById(R.id.DIMseekBar), 0);
        // the reopened screen starts from the state the cloud's reply wrote back
        idleUntil(() -> "0".equals(app.mSensorInfo.get(index("0190E9FA")).eventValue.get("DIM")));
        assertEquals("0", hostValue("0190E9FA", "DIM-01", "DIM"));
        assertEquals("0", hostValue("0190E9FA", "DIM-01", "SW"));
        assertEquals(50, lampAlpha(dim));

        // A fresh screen, built from the same intent, must read back the zero state that the reply
        // stored.
        dim = open(Activity_Lamp_DIM.class, "0190E9FA");
        dimmerLoaded("0");
        assertEquals(0, dim.SWValue);
        assertEquals(0, ((SeekBar) dim.findViewById(R.id.DIMseekBar)).getProgress());
    }

    @Test
    public void rgbLampSendsPickedColourAndCancelSendsBlack() throws Exception {
        MainActivity main = logIn();
        // With no cached RGB value, the starting colour 0xFF8000 can only come from the event read
        // back from the cloud.
        app.mSensorInfo.get(index("0190FB0C")).eventValue.remove("RGB");
        ColorPickerActivity rgb = openFromTile(main, "Mood light", ColorPickerActivity.class);
        ColorPicker picker = rgb.findViewById(R.id.colorPicker);
        idleUntil(() -> picker.getColor() == 0xFF8000);

        // left of the centre: hue 180, cyan
        float x = picker.getWidth() / 2f, y = picker.getHeight() / 2f;
        // Pressing 20 px left of the centre picks the colour. OK sends it as six hex digits with
        // no alpha byte.
        touch(picker, MotionEvent.ACTION_DOWN, x - 20, y);
        rgb.findViewById(R.id.btnOK).performClick();
        idleUntil(() -> "00FFFF".equals(hostValue("0190FB0C", "RGB-01", "RGB")));

        // Cancel sends black, "000000", and does not restore the colour that was there before.
        rgb.findViewById(R.id.btnCancel).performClick();
        idleUntil(() -> "000000".equals(hostValue("0190FB0C", "RGB-01", "RGB")));
    }

    @Test
    public void heaterPowerTogglesAndArrowsSetTemperature() throws Exception {
        // The heater starts switched on (SWValue 1), and one Up press moves its temperature from
        // 26 to 27.
        GroundHeaterControlActivity heat = openFromTile(logIn(), "Floor heater", GroundHeaterControlActivity.class);
        assertEquals(1, heat.SWValue);
        TextView temp = heat.findViewById(R.id.txtTemperature);
        heat.findViewById(R.id.btnUp).performClick();
        idleUntil(() -> "27".equals(hostValue("01A01D2E", "HEAT-01", "TMP")));
        assertEquals("27" + heat.getString(R.string.temp_unit), temp.getText().toString());
        assertEquals("1", hostValue("01A01D2E", "HEAT-01", "SW"));

        // Tapping the power image switches the heater off and sends SW 0.
        heat.findViewById(R.id.imgSW).performClick();
        idleUntil(() -> "0".equals(hostValue("01A01D2E", "HEAT-01", "SW")));
        // While the heater is off, the arrows change neither the text nor the host. The count of 3
        // at the end (Up, off, on) proves that nothing was sent here.
        heat.findViewById(R.id.btnUp).performClick();
        heat.findViewById(R.id.btnDown).performClick();
        assertEquals("27" + heat.getString(R.string.temp_unit), temp.getText().toString());

        heat.findViewById(R.id.imgSW).performClick();
        idleUntil(() -> "1".equals(hostValue("01A01D2E", "HEAT-01", "SW")));
        assertEquals(3, commands());
        assertEquals("27", hostValue("01A01D2E", "HEAT-01", "TMP"));
    }

    @Test
    public void heaterUpStopsAt40AndDownStopsAt0() throws Exception {
        logIn();
        // Starting at 39 puts the upper limit one press away.
        app.mSensorInfo.get(index("01A01D2E")).eventValue.put("TMP", "39");
        GroundHeaterControlActivity heat = open(GroundHeaterControlActivity.class, "01A01D2E");
        // The first Up goes to 40. The second is held at 40 but is still sent, which makes two
        // commands.
        heat.findViewById(R.id.btnUp).performClick();
        heat.findViewById(R.id.btnUp).performClick();
        idleUntil(() -> commands() == 2);
        assertEquals("40", hostValue("01A01D2E", "HEAT-01", "TMP"));
        // Down from 40 sends 39 as the third command.
        heat.findViewById(R.id.btnDown).performClick();
        // the reply writes 39 back to the cache, so it must be in before the cache is set to 1
        idleUntil(() -> "39".equals(app.mSensorInfo.get(index("01A01D2E")).eventValue.get("TMP")));
        assertEquals("39", hostValue("01A01D2E", "HEAT-01", "TMP"));

        // The cache is set to 1 and a fresh screen is opened, so the next Down reaches 0.
        app.mSensorInfo.get(index("01A01D2E")).eventValue.put("TMP", "1");
        heat = open(GroundHeaterControlActivity.class, "01A01D2E");
        heat.findViewById(R.id.btnDown).performClick();
        idleUntil(() -> "0".equals(hostValue("01A01D2E", "HEAT-01", "TMP")));
        // At 0, Down stays at 0 but still sends, which makes the fifth command.
        heat.findViewById(R.id.btnDown).performClick();
        idleUntil(() -> commands() == 5);
        assertEquals("0", hostValue("01A01D2E", "HEAT-01", "TMP"));
    }
}
