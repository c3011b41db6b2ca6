/*
 * Drives the event screens with Robolectric. It covers DailyEventActivity's day list and its
 * change and delete dialog, AddEventActivity in ADD and CHANGE modes with its checks,
 * UpcomingEventsActivity's filters and row check boxes, and the EventList day and upcoming
 * queries. Activities are opened with the same DATE, AIM_OF_ADDEVENT_ACTIVITY and
 * EVENT_TO_BE_CHANGED extras the app passes between screens. Outcomes are read from toasts,
 * started intents, events.txt and the pending alarm count. Each events.txt line holds the date,
 * start, end, name, place and four numbers, joined by '*'.
 */
package pritevel.calendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pritevel.calendroid.Fixtures.alarms;
import static pritevel.calendroid.Fixtures.app;
import static pritevel.calendroid.Fixtures.day;
import static pritevel.calendroid.Fixtures.idle;
import static pritevel.calendroid.Fixtures.read;
import static pritevel.calendroid.Fixtures.store;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    private static DailyEventActivity openDay(String date) {
        Intent intent = new Intent(app(), DailyEventActivity.class).putExtra("DATE", date);
        return Robolectric.buildActivity(DailyEventActivity.class, intent).setup().get();
    }

    private static AddEventActivity openAdd(String date) {
        Intent intent = new Intent(app(), AddEventActivity.class)
                .putExtra("DATE", date).putExtra("AIM_OF_ADDEVENT_ACTIVITY", "ADD");
        return Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
    }

    /**
     * Sets the minute pickers to 0, so every time is on the hour; 10 and 12 become 10.00 and 12.00
     * in the file.
     */
    private static void fill(AddEventActivity form, String name, String place, int startH, int endH) {
        ((EditText) form.findViewById(R.id.eventNameEdit)).setText(name);
        ((EditText) form.findViewById(R.id.placeEdit)).setText(place);
        ((NumberPicker) form.findViewById(R.id.startHPicker)).setValue(startH);
        ((NumberPicker) form.findViewById(R.id.startMPicker)).setValue(0);
        ((NumberPicker) form.findViewById(R.id.endHPicker)).setValue(endH);
        ((NumberPicker) form.findViewById(R.id.endMPicker)).setValue(0);
    }

    /**
     * Returns the latest toast after the click, which carries the form's verdict.
     */
    private static String submit(AddEventActivity form) {
        form.findViewById(R.id.addButton).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void dailyEventsAreListedByTimeAndCanBeChangedOrDeleted() throws Exception {
        // With no stored events, the list shows a single placeholder row.
        assertEquals("You have no events at this day",
                ((ListView) openDay(day(3)).findViewById(R.id.eventListView)).getAdapter().getItem(0));

        store("Late", day(3), 15, 16, 1, true, true, 15);
        store("Early", day(3), 9, 10, 1, false, false, 0);
        DailyEventActivity daily = openDay(day(3));
        ListView list = daily.findViewById(R.id.eventListView);
        assertEquals(2, list.getAdapter().getCount());
        // Early is stored second but listed first, so rows are ordered by start time; the pattern
        // allows any run of spaces between the times and the name.
        assertTrue(((String) list.getAdapter().getItem(0)).matches("09\\.00-10\\.00 +Early at Room"));
        assertEquals(day(3), ((TextView) daily.findViewById(R.id.dateView)).getText().toString());

        // Row 1 is Late; the dialog's positive button asks for a change and its negative button
        // for a delete.
        shadowOf(list).performItemClick(1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent change = shadowOf(daily).getNextStartedActivity();
        assertEquals(AddEventActivity.class.getName(), change.getComponent().getClassName());
        assertEquals("CHANGE", change.getStringExtra("AIM_OF_ADDEVENT_ACTIVITY"));
        Event late = change.getParcelableExtra("EVENT_TO_BE_CHANGED");
        assertEquals("Late", late.getName());

        // Late has notification and silencing on, so it gets 3 alarms that the delete must cancel.
        new NotificationSetter(app()).setNotification(late);
        new Silencer(app()).setNextSilenceAlarm(late);
        assertEquals(3, alarms().size());
        shadowOf(list).performItemClick(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, alarms().size());
        assertFalse(read("events.txt").contains("Late"));
        // After the delete, the day screen closes and starts itself again for the same date.
        assertTrue(daily.isFinishing());
        assertEquals(day(3), shadowOf(daily).getNextStartedActivity().getStringExtra("DATE"));

        daily.findViewById(R.id.addNewEventBtn).performClick();
        Intent add = shadowOf(daily).getNextStartedActivity();
        assertEquals("ADD", add.getStringExtra("AIM_OF_ADDEVENT_ACTIVITY"));
        assertEquals(day(3), add.getStringExtra("DATE"));
    }

    @Test
    public void addEventStoresOneTimeWeeklyAndMonthlyEventsWithTheirAlarms() throws Exception {
        AddEventActivity form = openAdd(day(2));
        fill(form, "Exam prep", "Library", 10, 12);
        ((Switch) form.findViewById(R.id.notificationSwitch)).setChecked(true);
        ((Spinner) form.findViewById(R.id.notifyBeforeSpinner)).setSelection(2);
        ((Switch) form.findViewById(R.id.silentModeSwitch)).setChecked(true);
        // Spinner position 2 is stored as 60 in the last field, and the type and both switches are
        // stored as 1.
        assertEquals("Event Added", submit(form));
        assertTrue(form.isFinishing());
        assertEquals(day(2) + "*10.00*12.00*Exam prep*Library*1*1*1*60\n", read("events.txt"));
        // One notification alarm plus a silence pair.
        assertEquals(3, alarms().size());

        form = openAdd(day(2));
        fill(form, "Club", "Hall", 13, 14);
        ((RadioGroup) form.findViewById(R.id.radioGroup)).check(R.id.weeklyRadio);
        submit(form);
        form = openAdd(day(2));
        fill(form, "Rent", "Home", 18, 19);
        ((RadioGroup) form.findViewById(R.id.radioGroup)).check(R.id.monthlyRadio);
        submit(form);
        assertTrue(read("events.txt").contains(day(2) + "*13.00*14.00*Club*Hall*2*0*0*0\n"));
        assertTrue(read("events.txt").endsWith(day(2) + "*18.00*19.00*Rent*Home*3*0*0*0\n"));
        // Club and Rent have both switches off, so the count stays at 3; Rent is written last.
        assertEquals(3, alarms().size());
    }

    @Test
    public void addEventRefusesBadFormsAndOverlaps() throws Exception {
        store("Meeting", day(1), 9, 10, 1, false, false, 0);
        AddEventActivity form = openAdd(day(1));
        // a bad time range is reported before the name check
        fill(form, "A*", "Room", 12, 12);
        // 12 to 12 is refused, so an end equal to the start also counts as bad.
        assertEquals("End time can't be before start time", submit(form));
        fill(form, "A*", "Room", 12, 13);
        // '*' is refused because it separates the fields of an events.txt line.
        assertEquals("Event name or place can not contain \"*\"", submit(form));
        fill(form, "A", "", 12, 13);
        assertEquals("Event name or place can not be empty", submit(form));
        // touching ends count as an overlap
        fill(form, "A", "Room", 10, 11);
        // 10-11 shares 10:00 with Meeting's 9-10.
        assertEquals("There are already an event at given time range", submit(form));
        fill(form, "A", "Room", 8, 11);
        // 8-11 wholly covers Meeting.
        assertEquals("There are already an event at given time range", submit(form));
        assertFalse(form.isFinishing());
        // After these refusals, the form is still open and only Meeting is stored.
        assertEquals(1, EventList.getEventsFromText(app(), 0).size());
        fill(form, "A", "Room", 11, 12);
        // 11-12 leaves an hour's gap after Meeting and is accepted.
        assertEquals("Event Added", submit(form));
    }

    @Test
    public void changeReplacesTheEventInPlaceAndReschedules() throws Exception {
        store("First", day(4), 8, 9, 1, false, false, 0);
        Event old = store("Old", day(4), 10, 11, 2, true, false, 30);
        store("Last", day(4), 12, 13, 1, false, false, 0);
        new NotificationSetter(app()).setNotification(old);
        Intent intent = new Intent(app(), AddEventActivity.class)
                .putExtra("AIM_OF_ADDEVENT_ACTIVITY", "CHANGE").putExtra("EVENT_TO_BE_CHANGED", old);
        AddEventActivity form = Robolectric.buildActivity(AddEventActivity.class, intent).setup().get();
        assertEquals("Old", ((EditText) form.findViewById(R.id.eventNameEdit)).getText().toString());
        assertEquals(R.id.weeklyRadio, ((RadioGroup) form.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
        // Old's 30 minutes of notice shows as spinner position 1.
        assertEquals(1, ((Spinner) form.findViewById(R.id.notifyBeforeSpinner)).getSelectedItemPosition());
        assertEquals("Change", ((TextView) form.findViewById(R.id.addButton)).getText().toString());
        assertEquals("You didn't make any changes", submit(form));

        ((EditText) form.findViewById(R.id.eventNameEdit)).setText("New");
        ((NumberPicker) form.findViewById(R.id.startHPicker)).setValue(14);
        ((NumberPicker) form.findViewById(R.id.endHPicker)).setValue(15);
        assertEquals("Event Succesfully Changed", submit(form));
        String[] lines = read("events.txt").split("\n");
        // The changed event keeps its place as the middle of the three lines, with the new name
        // and hours and the old type and notice fields.
        assertEquals(day(4) + "*14.00*15.00*New*Room*2*1*0*30", lines[1]);
        assertEquals(3, lines.length);
        assertEquals(1, alarms().size());
        // The old 9:30 alarm is gone, and the new one is 30 minutes before 14:00.
        assertEquals(14, new java.util.Date(alarms().get(0).getTriggerAtMs() + 30 * 60000).getHours());
    }

    @Test
    public void upcomingEventsAreFilteredSortedAndEditable() throws Exception {
        store("Soon", day(1), 10, 11, 1, false, false, 0);
        store("Past", day(-2), 10, 11, 1, false, false, 0);
        store("Later", day(20), 10, 11, 1, false, false, 0);
        // Academic entries are counted through the same query, so the expected total follows
        // however many there are.
        int academic = EventList.getUpcomingEvents(app(), 4).size();

        UpcomingEventsActivity upcoming = Robolectric.buildActivity(UpcomingEventsActivity.class).setup().get();
        ListView list = upcoming.findViewById(R.id.upcomingEventsList);
        EventAdapter adapter = (EventAdapter) list.getAdapter();
        // Past is dropped, leaving Soon and Later plus the academic entries.
        assertEquals(2 + academic, adapter.getCount());
        assertFalse(ShadowToast.showedToast("Couldn't parsed notify before"));
        // Each row has no more remaining time than the row after it.
        for (int i = 1; i < adapter.getCount(); i++)
            assertTrue(adapter.getItem(i - 1).getRemainingTimeInMillis() <= adapter.getItem(i).getRemainingTimeInMillis());

        ((CheckBox) upcoming.findViewById(R.id.academicEventsBox)).setChecked(false);
        assertEquals(2, adapter.getCount());
        assertEquals("Soon", adapter.getItem(0).getName());
        ((CheckBox) upcoming.findViewById(R.id.myEventsBox)).setChecked(false);
        assertEquals(0, adapter.getCount());
        ((CheckBox) upcoming.findViewById(R.id.myEventsBox)).setChecked(true);
        // A second activity is built to check that both check box states were kept.
        ActivityController<UpcomingEventsActivity> controller =
                Robolectric.buildActivity(UpcomingEventsActivity.class).setup();
        upcoming = controller.get();
        assertFalse(((CheckBox) upcoming.findViewById(R.id.academicEventsBox)).isChecked());
        assertTrue(((CheckBox) upcoming.findViewById(R.id.myEventsBox)).isChecked());
        list = upcoming.findViewById(R.id.upcomingEventsList);

        // The row's boxes toggle the stored switches: silencing adds a start and end pair,
        // notification adds one more alarm, and the file's flags follow.
        View row = list.getAdapter().getView(0, null, list);
        ((CheckBox) row.findViewById(R.id.silencingBox)).performClick();
        assertEquals(2, alarms().size());
        ((CheckBox) row.findViewById(R.id.notificationBox)).performClick();
        assertEquals(3, alarms().size());
        assertTrue(read("events.txt").endsWith(day(1) + "*10.00*11.00*Soon*Room*1*1*1*0\n"));
        ((CheckBox) row.findViewById(R.id.silencingBox)).performClick();
        // Turning silencing off cancels its pair and leaves the notification alarm.
        assertEquals(1, alarms().size());
        assertTrue(read("events.txt").endsWith("*Soon*Room*1*1*0*0\n"));

        shadowOf(list).performItemClick(0);
        Intent change = shadowOf(upcoming).getNextStartedActivity();
        assertEquals("CHANGE", change.getStringExtra("AIM_OF_ADDEVENT_ACTIVITY"));
        // The upcoming screen is stopped while the form edits Soon, and on restart its list shows
        // the new place.
        controller.pause().stop();
        AddEventActivity form = Robolectric.buildActivity(AddEventActivity.class, change).setup().get();
        ((EditText) form.findViewById(R.id.placeEdit)).setText("Lab");
        assertEquals("Event Succesfully Changed", submit(form));
        controller.restart().resume();
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Lab", ((TextView) row.findViewById(R.id.eventPlace)).getText().toString());
        ((CheckBox) row.findViewById(R.id.notificationBox)).performClick();
        // Unticking notification rewrites the event and keeps the new place.
        assertTrue(read("events.txt").contains("*Soon*Lab*1*0*0*"));
        ((CheckBox) upcoming.findViewById(R.id.academicEventsBox)).setChecked(true);
        ((CheckBox) upcoming.findViewById(R.id.myEventsBox)).setChecked(false);
        // Academic rows open no change form; this check runs only when there is at least one.
        if (academic > 0) {
            shadowOf(list).performItemClick(0);
            assertNull(shadowOf(upcoming).getNextStartedActivity());
        }
    }

    @Test
    public void dayMatchingFollowsEachRepeatType() {
        Event once = store("Once", day(7), 9, 10, 1, false, false, 0);
        store("Weekly", day(7), 11, 12, 2, false, false, 0);
        store("Monthly", day(7), 13, 14, 3, false, false, 0);
        // All three events match their own start day.
        assertEquals(3, EventList.getEventsAtDay(app(), day(7), 0).size());
        // A week later only the weekly event repeats, and today, before the start, nothing
        // matches.
        assertEquals("Weekly", EventList.getEventsAtDay(app(), day(14), 0).get(0).getName());
        assertEquals(1, EventList.getEventsAtDay(app(), day(14), 0).size());
        assertEquals(0, EventList.getEventsAtDay(app(), day(0), 0).size());
        // the same day number in a December after it
        String december = day(7).substring(0, 3) + "12/" + (Integer.parseInt(day(7).substring(6)) + 1);
        ArrayList<Event> monthly = EventList.getEventsAtDay(app(), december, 0);
        // Monthly starts at 13:00, so it comes after any weekly match on that day.
        assertEquals("Monthly", monthly.get(monthly.size() - 1).getName());

        // the file line round trip gives back an equal event
        assertEquals(once, EventList.getEventsFromText(app(), 0).get(0));
        assertEquals(once.getNotification(), EventList.getEventsFromText(app(), 0).get(0).getNotification());
    }

    @Test
    public void upcomingDropsPastOneTimeEventsOnly() {
        store("Yesterday", day(-1), 10, 11, 1, false, false, 0);
        store("WeeklySincePast", day(-30), 10, 11, 2, false, false, 0);
        store("MonthlySincePast", day(-40), 10, 11, 3, false, false, 0);
        store("Tomorrow", day(1), 10, 11, 1, false, false, 0);
        ArrayList<Event> upcoming = EventList.getUpcomingEvents(app(), 0);
        // Weekly and monthly events begun in the past still recur, so only the one-time Yesterday
        // drops out.
        assertEquals(3, upcoming.size());
        for (Event event : upcoming)
            assertFalse(event.getName().equals("Yesterday"));
    }
}
