/*
 * Opens GroupFragmentActivity from MainActivity's second menu entry and reads each pager page as
 * one string. The string holds the page's title, an index for each active indicator dot and the
 * class names of its tiles, so each page is checked in a single assertion. page finds a page's
 * fragment by its groupName argument and reuses HomeScreenTest's tile helpers. The tests show
 * pages in group-name order and groups loaded later appearing after a pause and resume. They also
 * show that a reload keeps the shown group on screen even when its position moves.
 */
package com.quateria.aicontrol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The bottom menu's second tab shows one page per group with that group's tiles. */
public class GroupPagesTest extends AppTest {

    /**
     * Under Robolectric the click only records the started intent. The activity is built from that
     * intent, and the controller is returned so tests can pause and resume it.
     */
    private ActivityController<GroupFragmentActivity> open(MainActivity main) {
        main.findViewById(R.id.layIR).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupFragmentActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(GroupFragmentActivity.class, next).setup();
    }

    /** The tiles of the page of the given group. */
    private static List<View> page(GroupFragmentActivity a, String group) {
        // Fragments are matched by their groupName argument rather than by position; entries in
        // the list may be null, hence the check.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f != null && group.equals(f.getArguments().getString("groupName"))) {
                return HomeScreenTest.tiles((TableLayout) f.getView().findViewById(R.id.tableList));
            }
        }
        // Reached only when no page carries that group name.
        return null;
    }

    /** Shows the page at position, then returns its title, the active dots and its tiles. */
    private static String show(GroupFragmentActivity a, int position) throws Exception {
        ((ViewPager) a.findViewById(R.id.tabcontent)).setCurrentItem(position);
        idleUntil(() -> true);
        String title = ((TextView) a.findViewById(R.id.titleText)).getText().toString();
        LinearLayout dots = (LinearLayout) a.findViewById(R.id.lineImgIndicator);
        StringBuilder s = new StringBuilder(title + ":");
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Each dot whose drawable came from pagedot_active adds " dotN". For example, showing
            // position 2 yields "Living room: dot2 ...".
            if (HomeScreenTest.image((ImageView) dots.getChildAt(i)) == R.mipmap.pagedot_active) s.append(" dot").append(i);
        }
        return s + " " + HomeScreenTest.names(page(a, title));
    }

    @Test
    public void secondTabShowsOnePagePerGroup() throws Exception {
        // The two saved TVs add an IR_TV_View to Bedroom and to Living room, after those groups'
        // sensor tiles.
        HomeScreenTest.saveTv(app, "Bedroom TV", "Bedroom");
        HomeScreenTest.saveTv(app, "Living TV", "Living room");
        MainActivity main = logIn();
        GroupFragmentActivity groups = open(main).get();
        assertEquals("Bedroom: dot0 LampView LampView GroundHeaterView IR_TV_View", show(groups, 0));
        assertEquals("Entrance: dot1 CurtainsView PeopleView", show(groups, 1));
        assertEquals("Living room: dot2 HumInfoView TemperatureView LampView IR_TV_View", show(groups, 2));

        // The Living room page's fourth tile is its TV. Because "Living TV" was saved second, its
        // setup button opens the TV screen with irIndex 1.
        page(groups, "Living room").get(3).findViewById(R.id.btnSetup).performClick();
        idleUntil(() -> true);
        Intent tv = shadowOf(main).getNextStartedActivity();
        assertEquals("com.quateria.aicontrol.IR_TV.IR_TV_Activity", tv.getComponent().getClassName());
        assertEquals(1, tv.getIntExtra("irIndex", -1));
    }

    @Test
    public void groupsLoadedAfterOpeningGetPages() throws Exception {
        MainActivity main = loggedIn("demo@example.com", "demo1234");
        ActivityController<GroupFragmentActivity> groups = open(main);
        // The screen opens before groupMap is filled, so its pager starts with zero pages.
        assertEquals(0, ((ViewPager) groups.get().findViewById(R.id.tabcontent)).getAdapter().getCount());
        // The pause and resume after groupMap fills are what bring the new groups into the pager.
        groups.pause();
        idleUntil(() -> !app.groupMap.isEmpty());
        groups.resume();
        idleUntil(() -> true);
        assertEquals("Bedroom: dot0 LampView LampView GroundHeaterView", show(groups.get(), 0));
    }

    @Test
    public void reloadRebuildsGroupsAndTheShownPageStays() throws Exception {
        HomeScreenTest.saveTv(app, "Living TV", "Living room");
        MainActivity main = logIn();
        ActivityController<GroupFragmentActivity> groups = open(main);
        // Living room, at position 2, is the shown page before the reload.
        show(groups.get(), 2);
        groups.pause();
        // The JSON is left unclosed so that each of the two calls can append its own ending.
        String thing = "{\"agentID\":\"0001A2B3\",\"thingID\":\"0180F3A4\",\"thingType\":\"PIR-01\"";
        HomeScreenTest.cloud("demo@example.com", "demo1234", "BindThingToAgent", thing + "}");
        // Grouping the new PIR thing as "Attic" adds a group that sorts first. This pushes Living
        // room from position 2 to position 3.
        HomeScreenTest.cloud("demo@example.com", "demo1234", "UserUpdateThingInfo", thing + ",\"group\":\"Attic\"}");
        main.findViewById(R.id.btnReload).performClick();
        // Eight sensors before the bind plus the new PIR make 9.
        idleUntil(() -> app.mSensorInfo.size() == 9 && app.groupMap.containsKey("Attic"));
        groups.resume();
        idleUntil(() -> true);
        // The pager follows the shown group to its new position 3 instead of staying at position
        // 2.
        assertEquals(3, ((ViewPager) groups.get().findViewById(R.id.tabcontent)).getCurrentItem());
        assertEquals("Living room: dot3 HumInfoView TemperatureView LampView IR_TV_View", show(groups.get(), 3));
        assertEquals("Attic: dot0 PeopleView", show(groups.get(), 0));
        assertEquals("Bedroom: dot1 LampView LampView GroundHeaterView", show(groups.get(), 1));
        assertEquals("Entrance: dot2 CurtainsView PeopleView", show(groups.get(), 2));
    }
}
