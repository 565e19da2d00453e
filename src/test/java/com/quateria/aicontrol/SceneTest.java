package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.TimerTask;

/** Capture the home location, switch "lights off when I leave" on; the timer then turns the lamps off. */
public class SceneTest extends AppTest {

    /**
     * Home coordinates; every fix is placed as an offset in metres from this point.
     */
    private static final double LAT = 25.0330, LON = 121.5654;
    /**
     * Elapsed-realtime nanoseconds of the last fix. JUnit makes a new instance for each test, so
     * it restarts at 0 and each test's fixes rise one second apart from 1 s.
     */
    private long clock;

    /** Plays one GPS fix dx, dy metres (about) from home, a second after the previous one. */
    private void fix(double dx, double dy) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Converts metres to degrees at about 111000 m per degree of latitude and 100600 m per
        // degree of longitude near this latitude. For example, dx = 300 moves the fix east by
        // about 0.00298 degrees.
        l.setLatitude(LAT + dy / 111000);
        l.setLongitude(LON + dx / 100600);
        l.setElapsedRealtimeNanos(clock += 1000000000L);
        // The shadow delivers the fix to whatever listeners the app has registered, and idling
        // lets their work run.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idleUntil(() -> true);
    }

    private void tick() throws Exception {
        // actionTimerTask is a private field of AppClass. Running it directly takes the place of
        // waiting for the real timer, so each check happens at a known point.
        Field task = AppClass.class.getDeclaredField("actionTimerTask");
        task.setAccessible(true);
        ((TimerTask) task.get(app)).run();
        idleUntil(() -> true);
    }

    @Test
    public void leavingHomeTurnsAllLampsOff() throws Exception {
        MainActivity main = logIn();
        // The situation row opens the scene list; its first item is the location action.
        main.findViewById(R.id.laySituation).performClick();
        ReleateActionActivity scene = startNext(main, ReleateActionActivity.class);
        ActionItemView item = (ActionItemView) ((LinearLayout) scene.findViewById(R.id.ln_actionGroup)).getChildAt(0);
        TextView des = (TextView) item.findViewById(R.id.txtActionDes);
        assertEquals(app.getString(R.string.action_item0), ((TextView) item.findViewById(R.id.txtActionEnable)).getText().toString());
        assertEquals(app.getString(R.string.action_location_none), des.getText().toString());

        item.performClick();
        // The neutral button starts the search for the home location.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The first fix lies 300 m east, so it cannot be part of a group of close fixes.
        fix(300, 0);
        fix(0, 0);
        fix(0, 6);
        // Two close fixes are not yet enough to set home.
        assertEquals(app.getString(R.string.action_location_none), des.getText().toString());
        // the third fix of this window is compared too: these three are within 10 m
        fix(6, 3);
        // Home takes the latest fix's position: its latitude is 3 m north of LAT.
        Location home = app.homeLocation;
        assertEquals(LAT + 3.0 / 111000, home.getLatitude(), 1e-9);
        assertEquals(home.getLatitude() + "," + home.getLongitude(), des.getText().toString());
        // The latitude is stored as a string in the "Preference" file under "LAT".
        assertEquals(Double.toString(home.getLatitude()), app.getSharedPreferences("Preference", 0).getString("LAT", ""));

        ((Switch) item.findViewById(R.id.swActionEnable)).performClick();
        // Switching the action on must set actionSW and also save the action list as JSON under
        // "action".
        assertTrue(app.releateActionLists.get(0).actionSW);
        assertTrue(app.getSharedPreferences("Preference", 0).getString("action", "").contains("\"actionSW\":true"));

        // The first run happens while the last fix is still at home. After the 200 m fix, the
        // second run sends the off commands and shows the toast.
        tick();
        fix(0, 200);
        tick();
        awaitToast(R.string.net_msg_setAllLightOFF);
        assertEquals("0", hostValue("0190E9FA", "DIM-01", "SW"));
        // Each lamp type is switched off in its own way: the dimmer and the switch lamp by SW 0,
        // and the RGB lamp by black.
        assertEquals("000000", hostValue("0190FB0C", "RGB-01", "RGB"));
        assertEquals("0", hostValue("0190D7E8", "SW-01", "SW"));
    }

    @Test
    public void searchWithGpsOffEndsAtOnce() throws Exception {
        LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider disabled, the search cannot start.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The scene screen is built directly, without logging in; the action list it shows is
        // enough for this test.
        ReleateActionActivity scene = Robolectric.buildActivity(ReleateActionActivity.class).setup().get();
        ((LinearLayout) scene.findViewById(R.id.ln_actionGroup)).getChildAt(0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntil(() -> true);
        assertEquals(app.getString(R.string.action_location_gpsoff), ShadowToast.getTextOfLatestToast());
        // The search ends at once: the toast names the reason, and the latest dialog is closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nothingIsSentNearHomeOrWithTheSwitchOff() throws Exception {
        logIn();
        // Home is set straight to the origin instead of being captured from fixes.
        app.homeLocation.setLatitude(LAT);
        app.homeLocation.setLongitude(LON);
        ReleateActionActivity scene = Robolectric.buildActivity(ReleateActionActivity.class).setup().get();
        Switch sw = (Switch) scene.findViewById(R.id.swActionEnable);
        sw.performClick();
        tick();
        // Fixes 90 m and 150 m away both count as near home, unlike the 200 m fix in the first
        // test, so no tick sends anything.
        fix(0, 90);
        tick();
        fix(0, 150);
        // Switching the action off must also unregister its location listener, as checked below.
        sw.performClick();
        tick();
        assertFalse(app.releateActionLists.get(0).actionSW);
        assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
        assertEquals(0, hostState().getAsJsonArray("commands").size());
    }
}
