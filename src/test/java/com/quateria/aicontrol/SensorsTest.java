/*
 * Tests for adding sensors by a typed or scanned ID, the temperature and humidity chart screens,
 * the door and motion event lists, and sensor setup and deletion. Each screen is reached from the
 * home screen's tiles. The static helpers walk view trees, read texts and checks, press dialog
 * buttons, count chart points and list rows, and read the host's record of a thing. Most loads
 * finish on background replies, so each test waits on a condition with idleUntil before it
 * asserts. The host's things JSON is then checked to see what the app sent.
 */
package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.github.mikephil.charting.charts.LineChart;
import com.google.gson.JsonObject;
import com.quateria.aicontrol.Curtains.CurtainsView;
import com.quateria.aicontrol.Door.DoorInfoActivity;
import com.quateria.aicontrol.HumInfo.HumInfoInfoActivity;
import com.quateria.aicontrol.HumInfo.HumInfoView;
import com.quateria.aicontrol.Lamp.Activity_Lamp_SW;
import com.quateria.aicontrol.Lamp.LampView;
import com.quateria.aicontrol.People.PeopleInfoActivity;
import com.quateria.aicontrol.People.PeopleView;
import com.quateria.aicontrol.Sensor.AddSensorView;
import com.quateria.aicontrol.TemperatureView.TemperatureView;
import com.quateria.aicontrol.TemperatureView.temperatureInfoActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.Result;

/**
 * Add a sensor, temperature and humidity charts, door and motion event lists, sensor setup; each
 * reached from the home screen's tiles.
 */
public class SensorsTest extends AppTest {

    /**
     * Depth-first walk that checks a view before its children, so results come in layout order and
     * get(0) is the first matching tile.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    /** The names on the home screen's tiles after MainActivity comes back to the front. */
    static List<String> tileNames(MainActivity main) {
        // Resuming makes MainActivity rebuild its tiles from the current sensor list before the
        // labels are read.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        List<String> names = new ArrayList<>();
        for (TextView label : views(main.findViewById(R.id.tabGateway), TextView.class)) {
            // Only the icon labels are collected; other TextViews inside a tile are skipped.
            if (label.getId() == R.id.iconText) names.add(label.getText().toString());
        }
        return names;
    }

    /** Presses a tile's setup button and builds the screen MainActivity's receiver starts. */
    static <T extends Activity> T openTile(MainActivity main, Class<? extends View> tile, Class<T> screen) throws Exception {
        // Clicks the setup button of the first tile of the given view class.
        views(main.findViewById(R.id.tabGateway), tile).get(0).findViewById(R.id.btnSetup).performClick();
        // The screen is started later, through the receiver, so the test waits until an intent is
        // waiting before it builds the screen.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return startNext(main, screen);
    }

    static View dialogView() throws Exception {
        // Waits until a dialog is showing, then returns the custom view that was set on it.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the button's handler queued, so callers can check its effects
        // straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JsonObject thing(String id, String type) throws Exception {
        // Reads things.<id>.<type> from the host state; if the thing or type is absent, this
        // returns null.
        return hostState().getAsJsonObject("things").getAsJsonObject(id).getAsJsonObject(type);
    }

    static int points(Activity screen) {
        LineChart chart = (LineChart) screen.findViewById(R.id.layChart);
        // A chart with no data counts as 0 points; otherwise this counts the Y values of the first
        // data set.
        return chart.getData() == null ? 0 : chart.getData().getDataSets().get(0).getYVals().size();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean checked(View root, int id) {
        return ((CompoundButton) root.findViewById(id)).isChecked();
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.listView);
        ListAdapter adapter = list.getAdapter();
        List<String> labels = new ArrayList<>();
        // A missing adapter ends the loop at once and gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Builds each row with no recycled view and reads its txtMode label.
            labels.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.txtMode)).getText().toString());
        }
        return labels;
    }

    private AddSensorFragment openAddSensor(MainActivity main) {
        views(main.findViewById(R.id.tabGateway), AddSensorView.class).get(0).performClick();
        AddThingTabActivity tab = startNext(main, AddThingTabActivity.class);
        // Page 0 of the pager must be the sensor page, whose fragment is the first one listed.
        assertEquals(0, ((ViewPager) tab.findViewById(R.id.pager)).getCurrentItem());
        return (AddSensorFragment) tab.getSupportFragmentManager().getFragments().get(0);
    }

    private static void typeID(AddSensorFragment page, String id) throws Exception {
        // Manual input opens a dialog whose whole view is the EditText that takes the ID.
        page.getView().findViewById(R.id.manualInput).performClick();
        ((EditText) dialogView()).setText(id);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** The AddSensorDetailActivity intent the add page started last, or null. */
    private static Intent detailIntent(AddSensorFragment page) {
        ShadowActivity.IntentForResult next = shadowOf(page.getActivity()).peekNextStartedActivityForResult();
        // Only an AddSensorDetailActivity intent counts. The peek leaves the intent in place, so
        // repeated calls see the same one.
        boolean detail = next != null && next.intent.getComponent().getClassName().equals(AddSensorDetailActivity.class.getName());
        return detail ? next.intent : null;
    }

    private static void scan(AddSensorFragment page, String contents) {
        Result result = new Result();
        // The Result stands in for a zbar scan and goes through the same handleResult path.
        result.setContents(contents);
        page.handleResult(result);
    }

    @Test
    public void typedIdBindsEachFreeTypeNamesItAndShowsTheTile() throws Exception {
        MainActivity main = logIn();
        AddSensorFragment page = openAddSensor(main);
        typeID(page, "0180F1E2");
        idleUntil(() -> detailIntent(page) != null);
        AddSensorDetailActivity detail = Robolectric.buildActivity(AddSensorDetailActivity.class, detailIntent(page)).setup().get();
        // The ID has two free types, and each round binds one of them. The wait checks the last
        // mSensorInfo entry, because each bound type is added at the end of the list.
        for (String name : new String[] {"Kitchen humidity", "Kitchen temperature"}) {
            detail.findViewById(R.id.btnNext).performClick();
            View form = dialogView();
            type(form, R.id.edtxt_sensorName, name);
            type(form, R.id.edtxt_groupName, "Kitchen");
            press(DialogInterface.BUTTON_POSITIVE);
            idleUntil(() -> app.mSensorInfo.get(app.mSensorInfo.size() - 1).sensorName.equals(name));
        }
        // Once both types are bound, the detail screen finishes with RESULT_OK.
        idleUntil(detail::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        JsonObject tmp = thing("0180F1E2", "TMP-01");
        // The host's record for the temperature type gets the agent, name and group; they are
        // joined with spaces so one comparison checks all three.
        assertEquals("0001A2B3 Kitchen temperature Kitchen", tmp.get("agent").getAsString() + " "
                + tmp.get("name").getAsString() + " " + tmp.get("group").getAsString());
        List<String> tiles = tileNames(main);
        assertTrue(tiles.toString(), tiles.contains("Kitchen temperature") && tiles.contains("Kitchen humidity"));
    }

    @Test
    public void addSensorChecksTheIdAndWhatIsStillFree() throws Exception {
        MainActivity main = logIn();
        AddSensorFragment page = openAddSensor(main);
        // Seven hex digits fail the format check before any lookup is made.
        typeID(page, "0180F1E");
        awaitToast(R.string.enoceanid_msg_formatwrong);
        // A well-formed ID that the host does not know is reported as not found.
        typeID(page, "01809999");
        awaitToast(R.string.addsensor_sensor_devicenotfound);
        // The part after "02:" names 0180A1B2, which is already bound, so it is a duplicate.
        scan(page, "01:0123456789ABCDEF;02:0180A1B2");
        awaitToast(R.string.addsensor_sensor_duplicate);
        // A bare ID is not in the scanned form, so the scan is rejected.
        scan(page, "0180F3A4");
        awaitToast(R.string.qrcode_msg_formatwrong);
        // None of the four inputs above may start the detail screen.
        assertNull(detailIntent(page));
        // a scanned free thing offers only its unbound types
        scan(page, "01:0123456789ABCDEF;02:0180F3A4");
        idleUntil(() -> detailIntent(page) != null);
        assertEquals("0180F3A4", detailIntent(page).getStringExtra("thingID"));
        // The thing's other types are already bound, so only PIR-01 is offered.
        assertEquals("[PIR-01]", detailIntent(page).getStringArrayListExtra("thingTypeList").toString());
    }

    @Test
    public void temperatureScreenChartsTheChosenSpan() throws Exception {
        MainActivity main = logIn();
        temperatureInfoActivity screen = openTile(main, TemperatureView.class, temperatureInfoActivity.class);
        // The default span charts 4 points. The local table already holds 120 temperature events,
        // and the 7 and 30 day spans chart 28 and 120 of them.
        idleUntil(() -> points(screen) == 4);
        assertEquals("Living temperature", text(screen, R.id.titleText));
        assertEquals("21.5°C", text(screen, R.id.textCurrentValue));
        assertEquals(120, app.eventTable.getEvents("0180A1B2", "TMP-01", "TMP", 30).size());
        screen.findViewById(R.id.rb7day).performClick();
        idleUntil(() -> points(screen) == 28);
        screen.findViewById(R.id.rb30day).performClick();
        idleUntil(() -> points(screen) == 120);
        // opening it again fetches only events newer than the stored ones
        temperatureInfoActivity again = openTile(main, TemperatureView.class, temperatureInfoActivity.class);
        // The table still holds 120 events after the second opening, so no event was stored twice.
        idleUntil(() -> points(again) == 4);
        assertEquals(120, app.eventTable.getEvents("0180A1B2", "TMP-01", "TMP", 30).size());
    }

    @Test
    public void humidityScreenChartsTheChosenSpan() throws Exception {
        MainActivity main = logIn();
        HumInfoInfoActivity screen = openTile(main, HumInfoView.class, HumInfoInfoActivity.class);
        idleUntil(() -> points(screen) == 4);
        assertEquals("Living humidity", text(screen, R.id.titleText));
        assertEquals("52.0%", text(screen, R.id.textCurrentValue));
        screen.findViewById(R.id.rb30day).performClick();
        idleUntil(() -> points(screen) == 120);
    }

    @Test
    public void aSpanWithoutEventsClearsTheChart() throws Exception {
        // the second user's gateway and its sensors went silent two days ago
        MainActivity main = logIn("second@example.com", "second1234");
        HumInfoInfoActivity screen = openTile(main, HumInfoView.class, HumInfoInfoActivity.class);
        screen.findViewById(R.id.rb30day).performClick();
        // The 30 day span still has events, but the 1 day span has none, which must clear the
        // chart and the current value.
        idleUntil(() -> points(screen) > 0);
        screen.findViewById(R.id.rb1day).performClick();
        idleUntil(() -> points(screen) == 0);
        assertEquals("", text(screen, R.id.textCurrentValue));
    }

    @Test
    public void doorScreenListsEventsNewestFirst() throws Exception {
        MainActivity main = logIn();
        DoorInfoActivity screen = openTile(main, CurtainsView.class, DoorInfoActivity.class);
        // The default span lists 5 events, newest first. The current value matches the newest row,
        // "Open".
        idleUntil(() -> rows(screen).size() == 5);
        assertEquals("[Open, Closed, Open, Closed, Open]", rows(screen).toString());
        assertEquals("Open", text(screen, R.id.textCurrentValue));
        screen.findViewById(R.id.rb7day).performClick();
        // The 7 day span lists 7 events.
        idleUntil(() -> rows(screen).size() == 7);
    }

    @Test
    public void motionScreenListsDetectionsAndCurrentState() throws Exception {
        MainActivity main = logIn();
        PeopleInfoActivity screen = openTile(main, PeopleView.class, PeopleInfoActivity.class);
        // Only the two detections are listed, while the current state reads "Not detected".
        idleUntil(() -> rows(screen).size() == 2);
        assertEquals("[Detected, Detected]", rows(screen).toString());
        assertEquals("Not detected", text(screen, R.id.textCurrentValue));
    }

    @Test
    public void sensorSetupRenamesRegroupsAndSetsTheAlarm() throws Exception {
        MainActivity main = logIn();
        temperatureInfoActivity screen = openTile(main, TemperatureView.class, temperatureInfoActivity.class);
        idleUntil(() -> points(screen) == 4);
        screen.findViewById(R.id.btnSetSensor).performClick();
        // The setup screen is started for a result. getNext takes the intent, which is then used
        // to build the setup screen and later to deliver its result.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        SensorSetupActivity setup = Robolectric.buildActivity(SensorSetupActivity.class, asked.intent).setup().get();
        // "~30" is a high alarm at 30, as the dialog below shows.
        idleUntil(() -> "~30".equals(app.mSensorInfo.get(1).alarmValue));
        CompoundButton alarm = (CompoundButton) setup.findViewById(R.id.swAlarmEnable);
        assertTrue(alarm.isChecked());

        setup.findViewById(R.id.line_sensorAlert).performClick();
        View form = dialogView();
        assertTrue(checked(form, R.id.chkHigh));
        assertEquals("30", text(form, R.id.txtValuehigh));
        SeekBar slider = (SeekBar) form.findViewById(R.id.seekBar);
        // Lifting a finger without moving the slider must leave the value at 30.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);   // touched, not moved
        assertEquals("30", text(form, R.id.txtValuehigh));
        ((CompoundButton) form.findViewById(R.id.chkLow)).setChecked(true);
        ((SeekBar) form.findViewById(R.id.seekBar)).setProgress(18);
        type(form, R.id.edtxt_AlertName, "Living room too cold");
        // Saving the form sends the low alarm at 18 with its message. Toggling the alarm switch
        // then sets enableAlarm to 0 on the host.
        press(DialogInterface.BUTTON_POSITIVE);
        alarm.performClick();
        idleUntil(() -> {
            JsonObject tmp = thing("0180A1B2", "TMP-01");
            return tmp.get("threshold").getAsString().equals("18~") && tmp.get("enableAlarm").getAsInt() == 0
                    && tmp.get("message").getAsString().equals("Living room too cold");
        });
        // the dialog opens again on what was set: "18~" is a low alarm at 18
        setup.findViewById(R.id.line_sensorAlert).performClick();
        form = dialogView();
        assertTrue(checked(form, R.id.chkLow));
        assertEquals("18", text(form, R.id.txtValuehigh));
        // The negative button closes the dialog and changes nothing.
        press(DialogInterface.BUTTON_NEGATIVE);

        setup.findViewById(R.id.line_sensorName).performClick();
        type(dialogView(), R.id.edtxt_sensorName, "Lounge temperature");
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> text(setup, R.id.txt_sensorName).equals("Lounge temperature"));
        setup.findViewById(R.id.line_groupName).performClick();
        type(dialogView(), R.id.edtxt_groupName, "Lounge");
        press(DialogInterface.BUTTON_POSITIVE);
        idleUntil(() -> text(setup, R.id.txt_sensorGroup).equals("Lounge"));

        setup.findViewById(R.id.btnBack).performClick();
        // The setup screen's result is handed to the chart screen by hand, so that it refreshes
        // its title.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(setup).getResultCode(), null);
        assertEquals("Lounge temperature", text(screen, R.id.titleText));
        assertTrue(tileNames(main).contains("Lounge temperature"));
        // layIR opens the group pages, and the new group "Lounge" must be the last page.
        main.findViewById(R.id.layIR).performClick();
        GroupFragmentActivity groups = startNext(main, GroupFragmentActivity.class);
        ViewPager pages = (ViewPager) groups.findViewById(R.id.tabcontent);
        assertEquals("Lounge", pages.getAdapter().getPageTitle(pages.getAdapter().getCount() - 1));
        // Sensor 1 moves to "Lounge", leaving 0 and 4 in "Living room".
        assertEquals("[1]", app.groupMap.get("Lounge").get(NetworkCommunicate.GROUP_INDEX_Sensor).toString());
        assertEquals("[0, 4]", app.groupMap.get("Living room").get(NetworkCommunicate.GROUP_INDEX_Sensor).toString());
    }

    @Test
    public void deletingASensorClosesItsScreenAndRemovesTheTile() throws Exception {
        MainActivity main = logIn();
        DoorInfoActivity screen = openTile(main, CurtainsView.class, DoorInfoActivity.class);
        idleUntil(() -> rows(screen).size() == 5);
        screen.findViewById(R.id.btnSetSensor).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        SensorSetupActivity setup = Robolectric.buildActivity(SensorSetupActivity.class, asked.intent).setup().get();
        // Delete finishes the setup screen with RESULT_OK. On that result the door screen closes
        // itself, the host clears the thing's agent, and the tile disappears.
        setup.findViewById(R.id.line_sensorDelete).performClick();
        idleUntil(setup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
        assertTrue(thing("0180B3C4", "RSW-01").get("agent").isJsonNull());
        assertFalse(tileNames(main).contains("Front door"));
    }

    @Test
    public void typesWithoutAlarmsHideTheAlarmRow() throws Exception {
        MainActivity main = logIn();
        Activity lamp = openTile(main, LampView.class, Activity_Lamp_SW.class);
        lamp.findViewById(R.id.btnSetSensor).performClick();
        SensorSetupActivity setup = startNext(lamp, SensorSetupActivity.class);
        // A switch lamp has no alarm, so the alarm row is hidden and the layout has no buttomline
        // view at all.
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.line_sensorAlert).getVisibility());
        assertNull(setup.findViewById(R.id.buttomline));
    }
}
