/*
 * Drives the IR screens: the add page that steps through a brand's remote codes, the TV remote
 * screen and IR setup. Every sent IR frame is checked against the commands the server recorded.
 * frame builds the expected hex frame for a device type, code number and key. irSent waits for n
 * commands and requires each to target the gateway's IR thing. addIr and openTv reach the screens
 * through the home screen's tiles, while pick and answer drive the list dialogs and the name/group
 * dialogs the screens raise.
 */
package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quateria.aicontrol.HB1682.IrDevice;
import com.quateria.aicontrol.IR_TV.IR_TV_Activity;
import com.quateria.aicontrol.IR_TV.IR_TV_View;
import com.quateria.aicontrol.Sensor.AddSensorView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Add an IR TV, the TV remote, IR device setup. */
public class IRTest extends AppTest {

    /** The URC frame: header, command, length, device type, number (low, high), key, checksum of bytes 0-5, end. */
    static String frame(int type, int no, int key) {
        // Splits the 16-bit number into its low and high bytes; for example, 300 gives lo 0x2C and
        // hi 0x01.
        int lo = no & 0xff, hi = no >> 8 & 0xff;
        // 0x1B is the sum of the fixed bytes 16, 01 and 04, so the checksum adds only type, lo and
        // hi; the key is not included. For example, frame(4, 16, 2) has checksum 0x1B + 4 + 16 =
        // 0x2F and gives "160104041000022F08".
        return String.format("160104%02X%02X%02X%02X%02X08", type, lo, hi, key, (0x1B + type + lo + hi) & 0xff);
    }

    /** The CMD of each IR command the hosts received, once n of them arrived; all went to the gateway's IR thing. */
    static List<String> irSent(int n) throws Exception {
        // Waits for at least n commands. Callers that pass a count already reached can also check
        // that no extra command arrived.
        idleUntil(() -> hostState().getAsJsonArray("commands").size() >= n);
        List<String> cmds = new ArrayList<>();
        for (JsonElement e : hostState().getAsJsonArray("commands")) {
            JsonObject c = e.getAsJsonObject();
            // One string comparison checks the agent, thing, thing type and command type together.
            assertEquals("0001A2B3/0001A2B3/IR-01/IR", c.get("agentID").getAsString() + "/" + c.get("thingID").getAsString()
                    + "/" + c.get("thingType").getAsString() + "/" + c.getAsJsonObject("msg").get("cmdType").getAsString());
            cmds.add(c.getAsJsonObject("msg").get("CMD").getAsString());
        }
        return cmds;
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search that returns the first view of that type, the root itself included,
        // or null if none matches.
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    static void pick(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The name/group dialog of the latest screen: fills the given fields and presses its positive button. */
    static void answer(String name, String group) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A null argument leaves that field's prefilled text as it is.
        if (name != null) ((EditText) d.findViewById(R.id.edtxt_sensorName)).setText(name);
        if (group != null) ((EditText) d.findViewById(R.id.edtxt_groupName)).setText(group);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the positive button, such as saving, before the caller
        // checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens page 1 of the add screen from the home screen's add tile. */
    AddIRFragment addIr(MainActivity main) throws Exception {
        // The add tile is found by type because its position depends on how many tiles come before
        // it.
        find(main.findViewById(R.id.tabGateway), AddSensorView.class).performClick();
        AddThingTabActivity add = startNext(main, AddThingTabActivity.class);
        ((ViewPager) add.findViewById(R.id.pager)).setCurrentItem(1);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AddIRFragment) add.getSupportFragmentManager().getFragments().get(1);
    }

    /** A stored TV, then the home screen, its tile and the TV screen the tile's broadcast opens. */
    IR_TV_Activity openTv(int irType, int no, String group) throws Exception {
        IrDevice d = new IrDevice();
        // In these tests irType 0 is sent as frame type 3 and irType 1 as frame type 4.
        d.irType = (byte) irType;
        d.DeviceNo = (short) no;
        d.irName = "Den TV";
        d.groupName = group;
        app.mirDeviceList.add(d);
        MainActivity main = logIn();
        // The tile's setup button starts the TV screen asynchronously, so the started intent is
        // awaited.
        find(main.findViewById(R.id.tabGateway), IR_TV_View.class).findViewById(R.id.btnSetup).performClick();
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        return startNext(main, IR_TV_Activity.class);
    }

    @Test
    public void addTvStepsThroughBrandCodesAndShowsItsTile() throws Exception {
        MainActivity main = logIn();
        AddIRFragment ir = addIr(main);
        pick(1);   // TV (other brands)
        pick(1);   // Contoso: 16,17,18
        View v = ir.getView();
        // The chosen brand has codes 16, 17 and 18, so the progress maximum reads 3.
        assertEquals("3", ((TextView) v.findViewById(R.id.progressBarMax)).getText().toString());
        v.findViewById(R.id.btnNextDevice).performClick();
        // The first Next sends code 16 with key 2.
        assertEquals(Arrays.asList(frame(4, 16, 2)), irSent(1));
        Button search = (Button) v.findViewById(R.id.btnSearchDevice);
        search.performClick();
        // While a search runs, the button shows its stop label.
        assertEquals(app.getString(R.string.addsensor_ir_btn_stop), search.getText().toString());
        idleUntil(() -> search.getText().toString().equals(app.getString(R.string.addsensor_ir_btn_autosearch)));
        // The automatic search starts again at the current code, so 16 is sent twice, then 17 and
        // 18. The search stops at the last code with Next disabled.
        assertEquals(Arrays.asList(frame(4, 16, 2), frame(4, 16, 2), frame(4, 17, 2), frame(4, 18, 2)), irSent(4));
        assertFalse(v.findViewById(R.id.btnNextDevice).isEnabled());
        v.findViewById(R.id.btnPreDevice).performClick();
        // Pre steps back one code and sends 17.
        assertEquals(frame(4, 17, 2), irSent(5).get(4));

        v.findViewById(R.id.btnAddDevice).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The name dialog proposes the type's label followed by "0" and the group "Bedroom".
        assertEquals(app.getString(R.string.addsensor_ir_type_TVOthers) + "0", ((EditText) d.findViewById(R.id.edtxt_sensorName)).getText().toString());
        assertEquals("Bedroom", ((EditText) d.findViewById(R.id.edtxt_groupName)).getText().toString());
        answer("Bedroom TV", "Den");
        assertTrue(ir.getActivity().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ir.getActivity()).getResultCode());
        IrDevice saved = app.mirDeviceList.get(0);
        // The saved number is 17, the code shown at that moment, not the last code the search
        // sent.
        assertEquals("1 17 Bedroom TV Den", saved.irType + " " + saved.DeviceNo + " " + saved.irName + " " + saved.groupName);
        assertTrue(app.getSharedPreferences("irList", 0).getString("irdevice", "").contains("\"irName\":\"Bedroom TV\""));

        // Resuming MainActivity by hand makes it rebuild its tiles with the new TV.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        IR_TV_View tile = find(main.findViewById(R.id.tabGateway), IR_TV_View.class);
        assertEquals("Bedroom TV", ((TextView) tile.findViewById(R.id.iconText)).getText().toString());
    }

    @Test
    public void addNeedsATriedCodeAndStepsStayInRange() throws Exception {
        AddIRFragment ir = addIr(logIn());
        View v = ir.getView();
        v.findViewById(R.id.btnAddDevice).performClick();   // no type yet: the type list again
        // With no type chosen yet, Add shows the list of both TV types again.
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
        pick(0);   // TV (Chinese brands)
        pick(1);   // Acme: 5,6,7
        v.findViewById(R.id.btnAddDevice).performClick();
        // Add refuses until a code has been tried.
        assertEquals(app.getString(R.string.addsensor_ir_msg_searchfirst), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Starting at index 0, three Next steps reach codes 5, 6 and 7; at 7, the last code, Next
        // is disabled (i = 2). The two Pre steps then send 6 and 5.
        int[] steps = {R.id.btnNextDevice, R.id.btnNextDevice, R.id.btnNextDevice, R.id.btnPreDevice, R.id.btnPreDevice};
        for (int i = 0; i < steps.length; i++) {
            v.findViewById(steps[i]).performClick();
            // For example, at i = 3 Pre goes back from 7 and sends 6 as the fourth command.
            assertEquals(frame(3, new int[] {5, 6, 7, 6, 5}[i], 2), irSent(i + 1).get(i));
            assertEquals(i != 2, v.findViewById(R.id.btnNextDevice).isEnabled());
        }
        v.findViewById(R.id.btnPreDevice).performClick();   // back to 0: nothing sent
        assertFalse(v.findViewById(R.id.btnPreDevice).isEnabled());
        assertEquals("0", ((TextView) v.findViewById(R.id.progressBarIndex)).getText().toString());
        // The pause gives a late send time to arrive, so the count of 5 shows the step back to 0
        // sent nothing.
        Thread.sleep(300);
        assertEquals(5, irSent(5).size());

        v.findViewById(R.id.btnNextDevice).performClick();
        v.findViewById(R.id.btnAddDevice).performClick();
        answer("", null);   // an empty name saves nothing
        assertTrue(app.mirDeviceList.isEmpty());
        assertFalse(ir.getActivity().isFinishing());

        // a search stopped and started again at once steps one code at a time, and it ends with the screen
        Button search = (Button) v.findViewById(R.id.btnSearchDevice);
        // Start, stop and start again. The first start resends the current code 5; the restart
        // resends 5 and then steps to 6.
        search.performClick();
        search.performClick();
        search.performClick();
        assertEquals(Arrays.asList(frame(3, 5, 2), frame(3, 5, 2), frame(3, 6, 2)), irSent(9).subList(6, 9));
        // Destroying the activity must end the search. The pause and the unchanged count of 9 show
        // that no code followed.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(ir.getActivity());
        Thread.sleep(2500);
        idleUntil(() -> true);
        assertEquals(9, irSent(9).size());
    }

    @Test
    public void tvKeysSendTheirCodesOnReleaseAndPagesSwapDots() throws Exception {
        IR_TV_Activity tv = openTv(0, 300, "Entrance");
        assertEquals("Den TV", ((TextView) tv.findViewById(R.id.titleText)).getText().toString());
        // Each key's code is its position in this array plus one, so 33 keys use codes 1 to 33.
        int[] keys = {R.id.button_mute, R.id.button_power, R.id.button_menu, R.id.button_up, R.id.button_avtv,
                R.id.button_left, R.id.button_ok, R.id.button_right, R.id.button_pingxian, R.id.button_down,
                R.id.button_wangfan, R.id.button_vol_up, R.id.button_zhishi, R.id.button_ch_up, R.id.button_vol_dn,
                R.id.button_zhengchang, R.id.button_ch_dn, R.id.button_liyin, R.id.button_banyin, R.id.button_pip,
                R.id.button_sleep, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_5,
                R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9, R.id.button_qiehuan, R.id.button_0,
                R.id.button_bili};
        for (int k = 0; k < keys.length; k++) {
            View key = tv.findViewById(keys[k]);
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // A pause only after the first press gives a send on ACTION_DOWN time to arrive before
            // the count is checked.
            Thread.sleep(k == 0 ? 300 : 0);
            assertEquals(k, hostState().getAsJsonArray("commands").size());   // nothing on press
            key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            // For example, k = 0 gives frame(3, 300, 1): checksum 0x1B + 3 + 0x2C + 0x01 = 0x4B,
            // giving "160104032C01014B08".
            assertEquals(frame(3, 300, k + 1), irSent(k + 1).get(k));
        }

        ViewPager pager = (ViewPager) tv.findViewById(R.id.pager);
        // The remote has two pages, and each page swaps which of the two dots uses the active
        // drawable.
        assertEquals(2, pager.getAdapter().getCount());
        ImageView dot1 = (ImageView) tv.findViewById(R.id.img_pagecontrol1), dot2 = (ImageView) tv.findViewById(R.id.img_pagecontrol2);
        pager.setCurrentItem(1);
        assertEquals(R.mipmap.pagedot, shadowOf(dot1.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.pagedot_active, shadowOf(dot2.getDrawable()).getCreatedFromResId());
        pager.setCurrentItem(0);
        assertEquals(R.mipmap.pagedot_active, shadowOf(dot1.getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.pagedot, shadowOf(dot2.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aTvAddedSinceLoginMovesGroup() throws Exception {
        openTv(1, 12, "Entrance");
        // The TV added here has index 1 in the list, and groupMap has not been rebuilt to include
        // it.
        IrDevice d = new IrDevice();   // saved as the add page saves a TV: not in the groups until a reload
        d.irName = "Hall TV";
        d.groupName = "Entrance";
        app.mirDeviceList.add(d);
        IRSetupActivity setup = Robolectric.buildActivity(IRSetupActivity.class,
                new android.content.Intent(app, IRSetupActivity.class).putExtra("irIndex", 1)).setup().get();
        click(setup, R.id.line_groupName);
        answer(null, "Kitchen");
        // Regrouping still files index 1 under Kitchen and leaves index 0 alone under Entrance.
        assertEquals(Arrays.asList(1), app.groupMap.get("Kitchen").get(NetworkCommunicate.GROUP_INDEX_IR));
        assertEquals(Arrays.asList(0), app.groupMap.get("Entrance").get(NetworkCommunicate.GROUP_INDEX_IR));
    }

    @Test
    public void irSetupRenamesRegroupsAndDeletes() throws Exception {
        IR_TV_Activity tv = openTv(1, 12, "Entrance");
        // A copy, so later changes to the map's list cannot change the expected value.
        List<Integer> entrance = new ArrayList<>(app.groupMap.get("Entrance").get(NetworkCommunicate.GROUP_INDEX_Sensor));
        click(tv, R.id.btnSetSensor);
        // The setup button starts IRSetupActivity for a result, and the TV screen reacts to that
        // result at the end.
        ShadowActivity.IntentForResult asked = shadowOf(tv).getNextStartedActivityForResult();
        IRSetupActivity setup = Robolectric.buildActivity(IRSetupActivity.class, asked.intent).setup().get();
        IrDevice d = app.mirDeviceList.get(0);

        click(setup, R.id.line_sensorName);
        answer("Kitchen TV", null);
        assertEquals("Kitchen TV", d.irName);
        assertEquals("Kitchen TV", ((TextView) setup.findViewById(R.id.txt_sensorName)).getText().toString());
        assertTrue(app.getSharedPreferences("irList", 0).getString("irdevice", "").contains("Kitchen TV"));

        click(setup, R.id.line_groupName);
        answer(null, "Kitchen");   // out of a sensors' group: that group keeps its sensors
        assertEquals("Kitchen", d.groupName);
        assertEquals(Arrays.asList(0), app.groupMap.get("Kitchen").get(NetworkCommunicate.GROUP_INDEX_IR));
        // Moving the TV out of Entrance leaves that group's sensor list as it was.
        assertEquals(entrance, app.groupMap.get("Entrance").get(NetworkCommunicate.GROUP_INDEX_Sensor));
        click(setup, R.id.line_groupName);
        answer(null, "Entrance");   // the emptied group goes
        // Kitchen held only the TV, so moving the TV back removes the whole group.
        assertNull(app.groupMap.get("Kitchen"));
        assertEquals(Arrays.asList(0), app.groupMap.get("Entrance").get(NetworkCommunicate.GROUP_INDEX_IR));
        click(setup, R.id.line_groupName);
        answer(null, "Kitchen");    // the group keeps its sensors when its last IR device leaves
        // Once its last IR device leaves, Entrance loses its IR list but keeps its sensors.
        assertNull(app.groupMap.get("Entrance").get(NetworkCommunicate.GROUP_INDEX_IR));
        assertEquals(entrance, app.groupMap.get("Entrance").get(NetworkCommunicate.GROUP_INDEX_Sensor));

        click(setup, R.id.line_sensorDelete);
        // Delete removes the device and finishes the setup screen.
        assertTrue(setup.isFinishing());
        assertTrue(app.mirDeviceList.isEmpty());
        // Receiving the delete result makes the TV screen finish too, since its device no longer
        // exists.
        shadowOf(tv).receiveResult(asked.intent, shadowOf(setup).getResultCode(), null);
        assertTrue(tv.isFinishing());
    }
}
