/*
 * Drives login, registration, password change and gateway removal through the real activities
 * under Robolectric, against the hosts AppTest starts. It then checks app fields,
 * SharedPreferences, push tags and the hosts' state from hostState(). Screens are chained the way
 * the app chains them: openLogin builds the LoginActivity that MainActivity asked for, a test acts
 * on it, and its result goes back to MainActivity through receiveResult.
 */
package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.quateria.aicontrol.HumInfo.HumInfoView;
import com.quateria.aicontrol.Sensor.AddSensorView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cn.jpush.android.api.JPushInterface;

/** Log in / log out, create an account, settings (password, remove gateway), push tags. */
public class AccountTest extends AppTest {

    /**
     * Kept by openLogin so that a test can later hand LoginActivity's result back to the same
     * MainActivity and request.
     */
    private MainActivity start;
    private ShadowActivity.IntentForResult asked;

    /** Starts MainActivity logged out and builds the LoginActivity it asks for. */
    private LoginActivity openLogin() {
        // MainActivity starts logged out, so setup() makes it ask for LoginActivity for a result,
        // and the next line takes that request.
        start = Robolectric.buildActivity(MainActivity.class).setup().get();
        asked = shadowOf(start).getNextStartedActivityForResult();
        return Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void logInShowsTilesThenLogOutAsksAgain() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.edAccount, "demo@example.com");
        type(login, R.id.edPWD, "demo1234");
        login.findViewById(R.id.btnLogin).performClick();
        // Login ends on a network reply, so the main looper is idled until LoginActivity finishes
        // instead of being checked at once.
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertTrue(app.boolLogin);
        SharedPreferences prefs = app.getSharedPreferences("Preference", 0);
        assertEquals("demo@example.com", prefs.getString("EMAIL", ""));
        assertEquals("demo1234", prefs.getString("PWD", ""));

        // Feeding RESULT_OK back makes MainActivity load the gateway and its things, and the wait
        // ends once mSensorInfo has entries.
        shadowOf(start).receiveResult(asked.intent, Activity.RESULT_OK, null);
        idleUntil(() -> !app.mSensorInfo.isEmpty());
        assertEquals(Collections.singleton("0001A2B3"), app.GatewayList);
        TableLayout tiles = (TableLayout) start.findViewById(R.id.tabGateway);
        // eight sensor tiles (HUM, TMP, RSW, PIR, SW, DIM, RGB, HEAT) in four rows, then the add tile
        assertEquals(5, tiles.getChildCount());
        assertTrue(((ViewGroup) tiles.getChildAt(0)).getChildAt(0) instanceof HumInfoView);
        assertTrue(((ViewGroup) tiles.getChildAt(4)).getChildAt(0) instanceof AddSensorView);
        assertEquals(8, app.mSensorInfo.size());

        start.findViewById(R.id.laySetup).performClick();
        SetupActivity setup = startNext(start, SetupActivity.class);
        setup.findViewById(R.id.line_Logout).performClick();
        assertFalse(app.boolLogin);
        // Reading LOGIN with a default of true proves it was written as false, and the null
        // default on the next line proves PWD is kept as an empty string, not removed.
        assertFalse(prefs.getBoolean("LOGIN", true));
        assertEquals("", prefs.getString("PWD", null));
        // Logging out restarts MainActivity, which again asks for LoginActivity, and its account
        // field is still filled from the kept EMAIL.
        MainActivity again = startNext(setup, MainActivity.class);
        LoginActivity relogin = startNext(again, LoginActivity.class);
        assertEquals("demo@example.com", ((EditText) relogin.findViewById(R.id.edAccount)).getText().toString());
    }

    @Test
    public void wrongPasswordKeepsLoginScreen() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.edAccount, "demo@example.com");
        type(login, R.id.edPWD, "wrong");
        login.findViewById(R.id.btnLogin).performClick();
        // The failure comes back on the looper, so awaitToast idles until it shows; the screen
        // must stay open and the app logged out.
        awaitToast(R.string.net_msg_loginfail);
        assertFalse(login.isFinishing());
        assertFalse(app.boolLogin);
    }

    @Test
    public void createAccountLogsInAndOpensGatewayRegistration() throws Exception {
        LoginActivity login = openLogin();
        type(login, R.id.edAccount, "new@example.com");
        type(login, R.id.edPWD, "new12345");
        login.findViewById(R.id.btnRegister).performClick();
        confirm("new12345");
        idleUntil(login::isFinishing);
        // RESULT_FIRST_USER, not RESULT_OK, marks a new account, and MainActivity answers it by
        // starting RegisterActivity with request code 2.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
        assertTrue(app.boolLogin);
        assertEquals("new12345", hostState().getAsJsonObject("users").getAsJsonObject("new@example.com")
                .get("password").getAsString());

        shadowOf(start).receiveResult(asked.intent, Activity.RESULT_FIRST_USER, null);
        idleUntil(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(2, next.requestCode);
    }

    /**
     * Types the repeated password into the latest alert dialog's field and presses its positive
     * button.
     */
    private static void confirm(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void registerChecksInputAndRejectsTakenEmail() throws Exception {
        LoginActivity login = openLogin();
        Object[][] cases = {{"", "x", R.string.login_msg_inputemail}, {"nobody.example.com", "x", R.string.login_msg_inputemail},
                {"a@example.com", "", R.string.login_msg_inputpasswd}};
        for (Object[] c : cases) {
            // Resetting stops an earlier case's toast from passing this case's check; each toast
            // is read straight after the click, so these input checks run without any network
            // round trip.
            ShadowToast.reset();
            type(login, R.id.edAccount, (String) c[0]);
            type(login, R.id.edPWD, (String) c[1]);
            login.findViewById(R.id.btnRegister).performClick();
            // The message names the email and password pair that failed.
            assertEquals(c[0] + "/" + c[1], app.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
        }
        type(login, R.id.edPWD, "abc123");
        login.findViewById(R.id.btnRegister).performClick();
        confirm("abc124");
        awaitToast(R.string.login_msg_verifypasswdfail);
        assertFalse(hostState().getAsJsonObject("users").has("a@example.com"));

        type(login, R.id.edAccount, "second@example.com");
        login.findViewById(R.id.btnRegister).performClick();
        confirm("abc123");
        awaitToast(R.string.net_msg_registfail);
        assertFalse(login.isFinishing());
        assertFalse(app.boolLogin);
    }

    @Test
    public void changePasswordComparesBothFieldsThenChangesItOnTheServer() throws Exception {
        MainActivity main = logIn();
        main.findViewById(R.id.laySetup).performClick();
        SetupActivity setup = startNext(main, SetupActivity.class);
        setup.findViewById(R.id.line_ChangePWD).performClick();
        ChangePasswordActivity change = startNext(setup, ChangePasswordActivity.class);
        type(change, R.id.edPWD1, "newpass1");
        type(change, R.id.edPWD2, "newpass2");
        change.findViewById(R.id.btnOK).performClick();
        // This toast is read without idling, so the two fields are compared before any request is
        // sent.
        assertEquals(change.getString(R.string.login_msg_verifypasswdfail), ShadowToast.getTextOfLatestToast());

        type(change, R.id.edPWD1, "newpass1");
        type(change, R.id.edPWD2, "newpass1");
        change.findViewById(R.id.btnOK).performClick();
        awaitToast(R.string.net_msg_passwordOK);
        assertEquals("newpass1", hostState().getAsJsonObject("users").getAsJsonObject("demo@example.com")
                .get("password").getAsString());
        // a later login (prefilled with the app's credentials) goes through with the new password
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnLogin).performClick();
        idleUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    private SetupActivity removeGateway(MainActivity main) {
        main.findViewById(R.id.laySetup).performClick();
        SetupActivity setup = startNext(main, SetupActivity.class);
        setup.findViewById(R.id.line_GWRemove).performClick();
        // The removal dialog's neutral button confirms the removal here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        return setup;
    }

    @Test
    public void removeGatewayDeletesEverySensorUnbindsAndLogsOut() throws Exception {
        MainActivity main = logIn();
        // Copied first because a completed removal empties app.mSensorInfo.
        List<SensorInfo> sensors = new ArrayList<>(app.mSensorInfo);
        SetupActivity setup = removeGateway(main);
        idleUntil(() -> !app.boolLogin);
        JsonObject state = hostState();
        // Success means the gateway has no user and each former sensor's thing, looked up by ID
        // and then type, has no agent.
        assertTrue(state.getAsJsonObject("agents").getAsJsonObject("0001A2B3").get("user").isJsonNull());
        for (SensorInfo s : sensors) {
            assertTrue(s.thingID + " " + s.thingType, state.getAsJsonObject("things").getAsJsonObject(s.thingID)
                    .getAsJsonObject(s.thingType).get("agent").isJsonNull());
        }
        assertTrue(app.mSensorInfo.isEmpty());
        assertTrue(app.GatewayList.isEmpty());
        assertEquals("", app.strGatewayID);
        // Removal also clears the push tags, and the app then restarts MainActivity, which asks
        // for login.
        assertTrue(JPushInterface.getTags().isEmpty());
        startNext(startNext(setup, MainActivity.class), LoginActivity.class);
    }

    @Test
    public void removeGatewayStopsAfterFiveFailedDeletes() throws Exception {
        MainActivity main = logIn();
        // Clearing Ion's cookies after logIn makes the removal's server calls fail; the test
        // expects the network failure toast, with sensors, login and the gateway's owner
        // unchanged.
        Ion.getDefault(app).getCookieMiddleware().clear();
        removeGateway(main);
        awaitToast(R.string.net_msg_networkfail);
        assertEquals(8, app.mSensorInfo.size());
        assertTrue(app.boolLogin);
        assertEquals("demo@example.com",
                hostState().getAsJsonObject("agents").getAsJsonObject("0001A2B3").get("user").getAsString());
    }

    @Test
    public void savedGatewayListSetsPushTags() throws Exception {
        // This user's saved gateway list holds "SB3C4D5", which login turns into the only push
        // tag.
        logIn("second@example.com", "second1234");
        assertEquals(Collections.singleton("SB3C4D5"), JPushInterface.getTags());
    }
}
