/*
 * Drives the app's activities under Robolectric against a local HTTP server and checks the outcome
 * in the state read back through hostState(). registerScreen registers a fresh account over HTTP,
 * logs it in and follows MainActivity to the RegisterActivity it starts for a result. It keeps
 * main and registering so a test can hand that result back later. scan and typeGatewayId feed a
 * gateway ID to the screen in its two ways. The Wi-Fi tests fake the phone's scan list and current
 * network through ShadowWifiManager. The lamp tests fake a Wi-Fi connection and read each recorded
 * command's "via" to see whether it went through the local gateway or the cloud.
 */
package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.quateria.aicontrol.Lamp.Activity_Lamp_SW;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;

import me.dm7.barcodescanner.zbar.Result;

/** Register a gateway, set the gateway's Wi-Fi, reach the gateway on the LAN. */
public class GatewayTest extends AppTest {

    /**
     * The MainActivity built by registerScreen, kept so a test can later deliver
     * RegisterActivity's result back to it.
     */
    private MainActivity main;
    /**
     * MainActivity's request for RegisterActivity; receiveResult needs its intent to route the
     * result to the right caller.
     */
    private ShadowActivity.IntentForResult registering;

    /** A new account has no gateway: after its login MainActivity opens RegisterActivity. */
    private RegisterActivity registerScreen() throws Exception {
        // The account is created directly over HTTP before any UI starts, so that the login below
        // has an account to accept.
        HttpURLConnection http = (HttpURLConnection) new URL(
                "http://127.0.0.1:8780/IoTServer/action/RegisterUser").openConnection();
        // setDoOutput makes the connection send the JSON below as a POST body.
        http.setDoOutput(true);
        // The try-with-resources closes the stream, so the body is complete before getResponseCode
        // sends the request.
        try (OutputStream out = http.getOutputStream()) {
            out.write("{\"userEmail\":\"new@example.com\",\"password\":\"new12345\"}".getBytes("UTF-8"));
        }
        assertEquals(200, http.getResponseCode());
        // setup() runs create, start and resume, after which MainActivity has asked for a login
        // with startActivityForResult.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // LoginActivity is built from the exact intent MainActivity sent, so it gets the same
        // extras.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        ((EditText) login.findViewById(R.id.edAccount)).setText("new@example.com");
        ((EditText) login.findViewById(R.id.edPWD)).setText("new12345");
        login.findViewById(R.id.btnLogin).performClick();
        // The login completes asynchronously against the server, so the wait must end before the
        // result code is read.
        idleUntil(login::isFinishing);
        // Handing LoginActivity's result to MainActivity by hand is what lets it go on to find
        // that the account has no gateway.
        shadowOf(main).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
        // peek leaves the request queued, so the get on the next line still returns it.
        idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        registering = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(RegisterActivity.class, registering.intent).setup().get();
    }

    /**
     * Builds the zbar Result the scanner callback would deliver, with only its contents set.
     */
    private static Result scan(String contents) {
        Result result = new Result();
        result.setContents(contents);
        return result;
    }

    /**
     * Opens the manual-entry dialog, types into its custom view and confirms. Idling the main
     * looper runs the work the click posted before the caller checks toasts.
     */
    private static void typeGatewayId(RegisterActivity screen, String id) {
        screen.findViewById(R.id.manualInput).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(id);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resolves a string resource, so assertions compare against the exact text the app shows.
     */
    private String text(int id) {
        return app.getString(id);
    }

    /**
     * A JSON null owner comes back as Java null, so assertNull can check that a gateway is
     * unbound.
     */
    private static String gatewayUser(String id) throws Exception {
        JsonObject agent = hostState().getAsJsonObject("agents").getAsJsonObject(id);
        return agent.get("user").isJsonNull() ? null : agent.get("user").getAsString();
    }

    /**
     * The scan's fields are separated by ';', with ':' after each key. The ID 0004D5E6 gets bound
     * to the new account and becomes strGatewayID. The RESULT_OK then makes MainActivity open
     * WifiSettingActivity.
     */
    @Test
    public void scannedGatewayIsBoundAndWifiSetupFollows() throws Exception {
        RegisterActivity screen = registerScreen();
        // handleResult is the scanner's callback, called directly so no camera is needed.
        screen.handleResult(scan("QR:0123456789ABCDEF;ID:0004D5E6"));
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("new@example.com", gatewayUser("0004D5E6"));
        assertEquals("0004D5E6", app.strGatewayID);
        // The result is delivered by hand because the MainActivity shadow does not receive it by
        // itself.
        shadowOf(main).receiveResult(registering.intent, Activity.RESULT_OK, null);
        idleUntil(() -> true);
        assertEquals(WifiSettingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The first scan swaps ':' and ';' around ID, so the format check rejects it at once and its
     * toast can be read straight away. The second scan is well formed but names a gateway the
     * server refuses, so awaitToast waits for that later toast.
     */
    @Test
    public void malformedScanAndUnknownGatewayAreRefused() throws Exception {
        RegisterActivity screen = registerScreen();
        screen.handleResult(scan("QR:0123456789ABCDEF:ID;0004D5E6"));
        assertEquals(text(R.string.qrcode_msg_formatwrong), ShadowToast.getTextOfLatestToast());
        screen.handleResult(scan("QR:0123456789ABCDEF;ID:0009FFFF"));
        awaitToast(R.string.net_msg_gatewaybindingfail);
        assertFalse(screen.isFinishing());
        // The malformed scan carried 0004D5E6, so that gateway must still have no owner.
        assertNull(gatewayUser("0004D5E6"));
    }

    /**
     * "5E6F7" has five characters and only gets a format toast. The check that 0005E6F7 stays
     * unbound shows the short ID was not padded and bound. The eight-character form then binds and
     * finishes the screen.
     */
    @Test
    public void typedIdMustHaveEightCharacters() throws Exception {
        RegisterActivity screen = registerScreen();
        typeGatewayId(screen, "5E6F7");
        assertEquals(text(R.string.enoceanid_msg_formatwrong), ShadowToast.getTextOfLatestToast());
        assertNull(gatewayUser("0005E6F7"));
        typeGatewayId(screen, "0005E6F7");
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("new@example.com", gatewayUser("0005E6F7"));
    }

    private static ScanResult network(String ssid) {
        // All entries share one BSSID and security string, so the screen can tell them apart only
        // by SSID.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:01", "[WPA2-PSK]", -50, 2412);
    }

    /** The phone's current network as WifiManager reports it. */
    private static WifiInfo joined(String ssid, String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // COMPLETED marks the association as finished, so WifiManager reports the phone as joined
        // to ssid with that address.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        return info;
    }

    private ShadowWifiManager phone(ScanResult... seen) throws Exception {
        // Every test using this sets the scan list the app reads and puts the phone on HomeNet,
        // the network whose credentials go to the gateway.
        ShadowWifiManager phone = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        phone.setScanResults(Arrays.asList(seen));
        phone.setConnectionInfo(joined("HomeNet", "192.168.1.20"));
        return phone;
    }

    @Test
    public void gatewayWifiIsSetThroughTheGatewayNetwork() throws Exception {
        // Two networks are visible. HomeNet is the phone's current network, and the second one is
        // what the screen must pick as the gateway's own network.
        ShadowWifiManager phone = phone(network("HomeNet"), network("Quateria_1A2B"));
        MainActivity main = logIn();
        main.findViewById(R.id.laySetup).performClick();
        SetupActivity setup = startNext(main, SetupActivity.class);
        setup.findViewById(R.id.line_WifiSetting).performClick();
        WifiSettingActivity screen = startNext(setup, WifiSettingActivity.class);
        // the scan shows the gateway's network; the phone is on the home network
        TextView ssid = (TextView) screen.findViewById(R.id.wifiSsid);
        // The screen fills its SSID fields only after reading WifiManager, so the test waits for
        // text rather than reading it at once.
        idleUntil(() -> ssid.getText().length() > 0);
        assertEquals("Quateria_1A2B", ((TextView) screen.findViewById(R.id.wifiSsid_gw)).getText().toString());
        assertEquals("HomeNet", ssid.getText().toString());
        ((TextView) screen.findViewById(R.id.wifiPassword)).setText("home&secret=1");
        screen.findViewById(R.id.btnCfgWifi).performClick();
        // Pressing configure makes the app enable a network for the gateway SSID. Only after that
        // does the test switch the phone's reported connection.
        idleUntil(() -> phone.getLastEnabledNetwork() != null);
        // the phone joins the gateway's network, which the gateway serves from 10.10.10.254
        phone.setConnectionInfo(joined("Quateria_1A2B", "10.10.10.100"));
        // The screen finishes only once the phone reports being on the gateway's network and the
        // settings have reached the gateway.
        idleUntil(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(text(R.string.wifi_msg_setOK), ShadowToast.getTextOfLatestToast());
        JsonObject wifi = hostState().getAsJsonObject("wifi");
        assertEquals("HomeNet", wifi.get("ssid").getAsString());
        assertEquals("home&secret=1", wifi.get("password").getAsString());
        // The gateway is recorded as restarted exactly once after storing the new Wi-Fi settings.
        assertEquals(1, wifi.get("reboots").getAsInt());
    }

    @Test
    public void needsAGatewayNetworkAndAPassword() throws Exception {
        // Only HomeNet is visible at first, so the screen warns that the gateway network is
        // missing and disables configure.
        ShadowWifiManager phone = phone(network("HomeNet"));
        WifiSettingActivity screen = Robolectric.buildActivity(WifiSettingActivity.class).setup().get();
        TextView ssid = (TextView) screen.findViewById(R.id.wifiSsid);
        View configure = screen.findViewById(R.id.btnCfgWifi);
        idleUntil(() -> ssid.getText().length() > 0);
        assertEquals(text(R.string.wifi_msg_missingGW), ShadowToast.getTextOfLatestToast());
        assertFalse(configure.isEnabled());
        phone.setScanResults(Arrays.asList(network("HomeNet"), network("Quateria_1A2B")));
        TextView gateway = (TextView) screen.findViewById(R.id.wifiSsid_gw);
        // Clicking the gateway SSID field makes the screen read the scan list again, which now
        // includes the gateway's network and so enables configure.
        gateway.performClick();
        idleUntil(() -> gateway.getText().length() > 0);
        assertTrue(configure.isEnabled());
        configure.performClick();
        assertEquals(text(R.string.wifi_msg_missingPWD), ShadowToast.getTextOfLatestToast());
        // Without a password, configure only shows a toast and enables no network.
        assertNull(phone.getLastEnabledNetwork());
    }

    private static JsonObject lastCommand() throws Exception {
        JsonArray commands = hostState().getAsJsonArray("commands");
        // Returns the newest recorded command, or null while none has arrived, so idleUntil can
        // wait for the first one.
        return commands.size() == 0 ? null : commands.get(commands.size() - 1).getAsJsonObject();
    }

    @Test
    public void onWifiTheLampIsSwitchedThroughTheLocalGateway() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes a connected Wi-Fi network; the last test shows that without one, no local gateway
        // is used.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        Activity_Lamp_SW lamp = openFromTile(logIn(), "Ceiling lamp", Activity_Lamp_SW.class);
        // localLogin becomes true once the app has logged in to the gateway on the LAN. After
        // that, localGWaddr must be the address the local gateway server listens on.
        idleUntil(() -> app.localLogin);
        assertTrue(app.localGWavaiable);
        assertEquals("127.0.0.1:8781", app.localGWaddr);
        lamp.findViewById(R.id.btnON).performClick();
        idleUntil(() -> lastCommand() != null);
        assertEquals("gateway", lastCommand().get("via").getAsString());
        // The lamp's stored SW value becomes "1" whichever route was taken; "via" is what shows
        // the route.
        assertEquals("1", hostValue("0190D7E8", "SW-01", "SW"));
        // After this connectivity broadcast the app must stop using the local gateway. The OFF
        // that follows must then reach the server through the cloud.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleUntil(() -> !app.localGWavaiable);
        lamp.findViewById(R.id.btnOFF).performClick();
        idleUntil(() -> "0".equals(hostValue("0190D7E8", "SW-01", "SW")));
        assertEquals("cloud", lastCommand().get("via").getAsString());
    }

    @Test
    public void offWifiTheGatewayFoundEarlierIsNotUsed() throws Exception {
        MainActivity main = logIn();
        // Setting the flag by hand mimics a gateway found earlier. With no Wi-Fi network info
        // faked, opening the lamp screen must clear it, so ON goes via the cloud.
        app.localGWavaiable = true;
        Activity_Lamp_SW lamp = openFromTile(main, "Ceiling lamp", Activity_Lamp_SW.class);
        assertFalse(app.localGWavaiable);
        lamp.findViewById(R.id.btnON).performClick();
        idleUntil(() -> lastCommand() != null);
        assertEquals("cloud", lastCommand().get("via").getAsString());
    }
}
