package com.quateria.aicontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.ion.Ion;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: starts the stand-in hosts (stubs/hosts) once per test run, points the
 * app's settings at them, grants the app its own JPUSH_MESSAGE permission as an install would,
 * resets the hosts to their seed and clears Ion's cookies before each test, and idles the paused
 * main looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static Process hosts;

    static {
        System.setProperty("aicontrol.api", "http://127.0.0.1:8780/IoTServer/action/");
        System.setProperty("aicontrol.gatewayPage", "http://127.0.0.1:8781/cgi-bin/wireless.cgi");
        System.setProperty("aicontrol.lan", "127.0.0.1");
        System.setProperty("tellelia.server", "127.0.0.1");
    }

    /** Starts stubs/hosts/hosts.py unless it already runs, and waits for its "hosts ready" line. */
    public static synchronized void startHosts() throws Exception {
        if (hosts != null) return;
        hosts = new ProcessBuilder("python3", "hosts.py").directory(new File("stubs/hosts"))
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(hosts::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(hosts.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("hosts ready")) { }
        if (line == null) throw new IllegalStateException("stand-in hosts did not start");
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } }).start();
    }

    protected AppClass app;

    @Before
    public void setUpApp() throws Exception {
        startHosts();
        app = (AppClass) RuntimeEnvironment.getApplication();
        shadowOf((Application) app).grantPermissions(Manifest.permission.JPUSH_MESSAGE);
        Ion.getDefault(app).getCookieMiddleware().clear();
        debugState("POST").disconnect();
    }

    private static HttpURLConnection debugState(String method) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8780/debug/state").openConnection();
        http.setRequestMethod(method);
        http.getResponseCode();
        return http;
    }

    /** The stand-in hosts' whole state (users, agents, things, events, commands, wifi). */
    public static JsonObject hostState() throws Exception {
        HttpURLConnection http = debugState("GET");
        try (InputStreamReader in = new InputStreamReader(http.getInputStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    /** The latest value of a thing's event type at the cloud stand-in, e.g. ("0190D7E8", "SW-01", "SW"). */
    public static String hostValue(String thingID, String thingType, String eventType) throws Exception {
        return hostState().getAsJsonObject("things").getAsJsonObject(thingID).getAsJsonObject(thingType)
                .getAsJsonObject("values").get(eventType).getAsString();
    }

    /** Logs in through LoginActivity as the launcher's MainActivity would, and waits for the tiles. */
    public MainActivity logIn(String email, String password) throws Exception {
        MainActivity main = loggedIn(email, password);
        idleUntil(() -> !app.mSensorInfo.isEmpty() && app.GatewayLoginTime != 0);
        return main;
    }

    /** Logs in through LoginActivity and hands its result to MainActivity, which has not loaded anything yet. */
    public MainActivity loggedIn(String email, String password) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, asked.intent).setup().get();
        ((EditText) login.findViewById(R.id.edAccount)).setText(email);
        ((EditText) login.findViewById(R.id.edPWD)).setText(password);
        ((Button) login.findViewById(R.id.btnLogin)).performClick();
        idleUntil(login::isFinishing);
        shadowOf(main).receiveResult(asked.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return main;
    }

    /** The seeded user with a gateway and one thing of each type. */
    public MainActivity logIn() throws Exception {
        return logIn("demo@example.com", "demo1234");
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("condition not reached in time", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Runs the main looper until the latest toast shows the given string. */
    public void awaitToast(int res) throws Exception {
        String text = app.getString(res);
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Clicks the setup button of the home tile named name and opens the screen MainActivity's receiver starts. */
    public static <T extends Activity> T openFromTile(MainActivity main, String name, Class<T> type) throws Exception {
        tile(main.getWindow().getDecorView(), name).findViewById(R.id.btnSetup).performClick();
        idleUntil(() -> true);
        return startNext(main, type);
    }

    /** The tile (below v) whose own label reads name. */
    public static View tile(View v, String name) {
        TextView label = v.findViewById(R.id.iconText);
        if (label != null && label.getParent() == v && name.equals(label.getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tile(((ViewGroup) v).getChildAt(i), name);
                if (found != null) return found;
            }
        return null;
    }

    /** Builds and resumes the activity that the given one recorded as started last. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("expected " + type.getSimpleName() + " to start, got " + next,
                next != null && type.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
