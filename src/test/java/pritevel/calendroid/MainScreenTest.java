/*
 * Tests for the main screen started as the launcher does: the empty first start with its
 * permission dialog, the closest upcoming event, navigation from the drawer and the settings menu,
 * and alarm scheduling on start. Events and courses are stored through the app's own append
 * methods before the screen starts, so the screen reads them as it would on a device. Settings are
 * checked in the "settings" shared preferences.
 */
package pritevel.calendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pritevel.calendroid.Fixtures.alarms;
import static pritevel.calendroid.Fixtures.app;
import static pritevel.calendroid.Fixtures.day;
import static pritevel.calendroid.Fixtures.idle;
import static pritevel.calendroid.Fixtures.startMain;
import static pritevel.calendroid.Fixtures.store;
import static pritevel.calendroid.Fixtures.text;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void firstStartShowsNoEventAndThePermissionDialog() {
        DrawerMenu main = startMain();
        // With no stored events the placeholder text shows and the details block is hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.closestEventText).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.closestEventDetails).getVisibility());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((CheckBox) dialog.findViewById(R.id.doNotShowAgainBox)).setChecked(true);
        // Ticking the box before the positive button stores doNotShowAgain, which the next start
        // checks.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("doNotShowAgain", false));
        startMain();
        // The second start adds no dialog, so the count stays at the first one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void showsTheClosestUpcomingEvent() {
        store("Later", day(3), 9, 10, 1, false, false, 0);
        // An event in the past is skipped even though it was stored before the closest one.
        store("Past", day(-1), 9, 10, 1, false, false, 0);
        store("Closest", day(1), 9, 10, 2, false, false, 0);
        DrawerMenu main = startMain();
        assertEquals(View.GONE, main.findViewById(R.id.closestEventText).getVisibility());
        assertEquals("Closest", text(main, R.id.closestEventName));
        assertEquals("Room", text(main, R.id.closestEventPlace));
        // Event type 2 is shown as "weekly".
        assertEquals("weekly", text(main, R.id.closestEventRepeat));
        // Every part is optional because the count depends on the time of day the test runs; each
        // part present ends in ", ".
        assertTrue(text(main, R.id.closestEventRemainingTime).matches("(1 days, )?(\\d+ hours, )?(\\d+ minutes, )?"));
    }

    @Test
    public void drawerItemsAndSettingsOpenTheirScreens() {
        DrawerMenu main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView navigation = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_calendar, R.id.nav_add_course, R.id.nav_upcoming_events, R.id.nav_preferences};
        Class<?>[] screens = {CalendarActivity.class, AddCourseActivity.class, UpcomingEventsActivity.class, SettingsActivity.class};
        for (int i = 0; i < items.length; i++) {
            // Opened without animation so the item can act at once.
            drawer.openDrawer(GravityCompat.START, false);
            navigation.getMenu().performIdentifierAction(items[i], 0);
            idle();
            // getNextStartedActivity takes the intent off the queue, so each pass checks only the
            // activity that item started.
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void allAlarmsAreSetOnFirstStartAndOnANewVersionOnly() {
        store("Upcoming", day(2), 9, 10, 1, true, true, 15);
        new Course("ECON", "101-001", "TUE", 10, 30, 12, 20, "A-130").appendCourseToText(app());
        startMain();
        // The first start schedules alarms for everything stored and records version code 1.
        assertEquals(5, alarms().size());
        assertEquals(1, app().getSharedPreferences("settings", Context.MODE_PRIVATE).getInt("PREVIOUS_VERSION_CODE", -1));

        store("Added", day(5), 9, 10, 1, true, false, 15);
        startMain();
        // A restart with the same stored version code sets no new alarms, so the added event is
        // not counted.
        assertEquals(5, alarms().size());
        // An older stored version code makes the next start schedule everything again, now one
        // more alarm for the added event.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt("PREVIOUS_VERSION_CODE", 0).commit();
        startMain();
        assertEquals(6, alarms().size());
    }
}
