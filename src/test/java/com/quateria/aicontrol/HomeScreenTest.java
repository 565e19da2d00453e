/*
 * Checks MainActivity's home screen after login. It covers the gateway's online icon and
 * last-login text, taken from the server state, and the tiles built from the account's things and
 * saved IR devices. It also covers the reload button, the IR thing the app binds by itself and the
 * screen each tile opens. The static helpers are shared with the other test classes. cloud logs in
 * over HTTP and calls one action with the session cookie, and saveTv stores an IR device as the
 * add screen does. tiles, image and names turn a tile table into a string that can be compared.
 */
package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.quateria.aicontrol.HB1682.IrDevice;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** The home screen's gateway line, its tiles, reload, the IR-thing bind and each tile's screen. */
public class HomeScreenTest extends AppTest {

    /** Logs in at the cloud stand-in as another client would, then calls one action with that session. */
    static int cloud(String email, String pwd, String action, String body) throws Exception {
        // Keeps only the name=value part of Set-Cookie, the text before the first ';'. For
        // example, "SID=x; Path=/" becomes "SID=x".
        String cookie = post("LoginUser", "{\"userEmail\":\"" + email + "\",\"password\":\"" + pwd + "\"}", null)
                .getHeaderField("Set-Cookie").split(";")[0];
        HttpURLConnection http = post(action, body, cookie);
        // Returns the "status" field of the JSON reply, not the HTTP status code.
        return new JsonParser().parse(new InputStreamReader(http.getInputStream(), "UTF-8")).getAsJsonObject().get("status").getAsInt();
    }

    private static HttpURLConnection post(String action, String body, String cookie) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:8780/IoTServer/action/" + action).openConnection();
        http.setDoOutput(true);
        if (cookie != null) http.setRequestProperty("Cookie", cookie);
        http.getOutputStream().write(body.getBytes("UTF-8"));
        // getResponseCode sends the request and waits for the reply, so the returned connection's
        // headers and body are ready to read.
        http.getResponseCode();
        return http;
    }

    /** Saves a TV as the add-IR screen does. */
    static void saveTv(AppClass app, String name, String group) {
        IrDevice tv = new IrDevice();
        tv.irName = name;
        tv.groupName = group;
        // The device is appended to the app's in-memory list before saveIRperference is called, as
        // the add page does.
        app.mirDeviceList.add(tv);
        app.saveIRperference();
    }

    /** The tiles of a table of rows, in order, with the visible add tile last. */
    static List<View> tiles(TableLayout table) {
        List<View> tiles = new ArrayList<>();
        // Rows are walked in order and each row's cells left to right. Cells that are not VISIBLE
        // are skipped, so only the tiles actually shown are counted.
        for (int r = 0; r < table.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) table.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                if (row.getChildAt(c).getVisibility() == View.VISIBLE) tiles.add(row.getChildAt(c));
            }
        }
        return tiles;
    }

    static int image(ImageView view) {
        // Returns the resource ID the drawable was created from, so icons compare as R.mipmap
        // constants.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static String names(List<View> tiles) {
        StringBuilder s = new StringBuilder();
        for (View t : tiles) s.append(' ').append(t.getClass().getSimpleName());
        return s.toString().trim();
    }

    private static String lastLogin(String agent) throws Exception {
        String t = hostState().getAsJsonObject("agents").getAsJsonObject(agent).get("last_login").getAsString();
        // Keeps the first 19 characters, date and time to the second, and swaps '-' for '/'. For
        // example, "yyyy-MM-dd HH:mm:ss.f" becomes "yyyy/MM/dd HH:mm:ss", the form the home screen
        // shows.
        return t.substring(0, 19).replace('-', '/');
    }

    @Test
    public void homeShowsGatewayTilesAndBindsTheIrThing() throws Exception {
        // Eight sensor tiles appear, then the saved TV and then the add tile.
        saveTv(app, "Living TV", "Living room");
        MainActivity main = logIn();
        assertEquals(R.mipmap.ico_gw_online, image((ImageView) main.findViewById(R.id.img_online)));
        assertEquals(lastLogin("0001A2B3"), ((TextView) main.findViewById(R.id.loginInfoText)).getText().toString());
        TableLayout table = (TableLayout) main.findViewById(R.id.tabGateway);
        assertEquals("HumInfoView TemperatureView CurtainsView PeopleView LampView LampView LampView GroundHeaterView"
                + " IR_TV_View AddSensorView", names(tiles(table)));

        // the IR thing's agent stays null until the app's bind reaches the cloud
        idleUntil(() -> app.irEnable && hostState().getAsJsonObject("things").getAsJsonObject("0001A2B3")
                .getAsJsonObject("IR-01").get("agent").equals(new JsonPrimitive("0001A2B3")));

        // A PIR thing is bound through the server's own API, as another client would do, so the
        // app learns of it only on reload.
        assertEquals(200, cloud("demo@example.com", "demo1234", "BindThingToAgent",
                "{\"agentID\":\"0001A2B3\",\"thingID\":\"0180F3A4\",\"thingType\":\"PIR-01\"}"));
        main.findViewById(R.id.btnReload).performClick();
        // 11 tiles means 9 sensors plus the TV and the add tile; a second PeopleView appears after
        // the first.
        idleUntil(() -> app.mSensorInfo.size() == 9 && tiles(table).size() == 11);
        assertEquals("HumInfoView TemperatureView CurtainsView PeopleView PeopleView LampView LampView LampView"
                + " GroundHeaterView IR_TV_View AddSensorView", names(tiles(table)));
    }

    @Test
    public void eachTileOpensItsScreen() throws Exception {
        saveTv(app, "Living TV", "Living room");
        saveTv(app, "Bedroom TV", "Bedroom");
        MainActivity main = logIn();
        List<View> tiles = tiles((TableLayout) main.findViewById(R.id.tabGateway));
        // The first eight tiles are sensors, and the last two are the TVs saved in the order
        // above.
        String[] screens = {"HumInfo.HumInfoInfoActivity", "TemperatureView.temperatureInfoActivity", "Door.DoorInfoActivity",
                "People.PeopleInfoActivity", "Lamp.Activity_Lamp_SW", "Lamp.Activity_Lamp_DIM", "ColorPickerActivity",
                "GroundHeater.GroundHeaterControlActivity", "IR_TV.IR_TV_Activity", "IR_TV.IR_TV_Activity"};
        for (int i = 0; i < screens.length; i++) {
            tiles.get(i).findViewById(R.id.btnSetup).performClick();
            idleUntil(() -> true);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals("com.quateria.aicontrol." + screens[i], next.getComponent().getClassName());
            boolean tv = i >= 8;
            // Sensor tiles pass sensorIndex equal to their position. The TVs pass irIndex counted
            // from 8, so i = 9 expects irIndex 1.
            assertEquals(tv ? i - 8 : i, next.getIntExtra(tv ? "irIndex" : "sensorIndex", -1));
            // The screen is built from the class named in the intent. Its title must equal the
            // tile's label.
            Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            assertEquals(((TextView) tiles.get(i).findViewById(R.id.iconText)).getText().toString(),
                    ((TextView) screen.findViewById(R.id.titleText)).getText().toString());
        }
    }

    @Test
    public void gatewayLongSilentIsOfflineAndNoIrThingIsBound() throws Exception {
        // This account's gateway 0003C4D5 shows the offline icon and three sensor tiles.
        MainActivity main = logIn("second@example.com", "second1234");
        assertEquals(R.mipmap.ico_gw_offline, image((ImageView) main.findViewById(R.id.img_online)));
        assertEquals(lastLogin("0003C4D5"), ((TextView) main.findViewById(R.id.loginInfoText)).getText().toString());
        assertEquals("HumInfoView TemperatureView LampView AddSensorView",
                names(tiles((TableLayout) main.findViewById(R.id.tabGateway))));
        assertFalse(app.irEnable);
        // No IR thing is bound here, so irEnable stays false and no command reaches the server.
        assertEquals(0, hostState().getAsJsonArray("commands").size());
    }

    @Test
    public void gatewayThatNeverReportedShowsNA() throws Exception {
        // The account's gateway is swapped for 0004D5E6, which has never reported.
        cloud("second@example.com", "second1234", "UnbindAgent", "{\"agentID\":\"0003C4D5\"}");
        cloud("second@example.com", "second1234", "BindAgentToUser", "{\"agentID\":\"0004D5E6\"}");
        MainActivity main = loggedIn("second@example.com", "second1234");
        TextView info = (TextView) main.findViewById(R.id.loginInfoText);
        // The info text is filled asynchronously, so it is awaited before being compared with
        // "N/A".
        idleUntil(() -> info.getText().length() > 0);
        assertEquals("0004D5E6", app.strGatewayID);
        assertEquals("N/A", info.getText().toString());
        assertEquals(R.mipmap.ico_gw_offline, image((ImageView) main.findViewById(R.id.img_online)));
    }
}
