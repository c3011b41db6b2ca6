/*
 * Checks the calendar screen end to end. The screen is opened from the drawer menu and shows
 * today's lists. Picking another day rewrites the month text and starts DailyEventActivity with
 * that day. A second test calls the EventList month and day queries directly.
 */
package pritevel.calendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pritevel.calendroid.Fixtures.app;
import static pritevel.calendroid.Fixtures.day;
import static pritevel.calendroid.Fixtures.idle;
import static pritevel.calendroid.Fixtures.store;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.widget.CalendarView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Test
    public void calendarFromTheDrawerShowsMonthsAndOpensTheChosenDay() {
        // Party is dated today. Rent carries the repeat type that the next test stores as
        // "Monthly", so it should appear in every month.
        store("Party", day(0), 20, 21, 1, false, false, 0);
        store("Rent", "01/01/2026", 9, 10, 3, false, false, 0);
        DrawerMenu main = Robolectric.buildActivity(DrawerMenu.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_calendar, 0);
        idle();
        // The drawer action only starts the calendar; its intent is replayed here to build the
        // activity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, intent).setup().get();
        CalendarView view = calendar.findViewById(R.id.calendarView);
        TextView month = calendar.findViewById(R.id.monthEventsText);
        TextView exams = calendar.findViewById(R.id.dayExamsText);

        // The calendar view starts on today's date, in the same dd/MM/yyyy form as day(0).
        assertEquals(day(0), new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date(view.getDate())));
        assertTrue(exams.getText().toString().startsWith("Exams on " + day(0)));
        assertTrue(month.getText().toString().contains("Party at Room"));
        assertTrue(month.getText().toString().contains("Rent at Room"));

        // another month than this one: January 2027, or May 2027 when this is a January
        boolean january = Calendar.getInstance().get(Calendar.MONTH) == 0;
        String date = january ? "26/05/2027" : "04/01/2027";
        store("Trip", date, 7, 8, 1, false, false, 0);
        // Months are zero-based here: 4 is May and 0 is January, matching date.
        calendar.onSelectedDayChange(view, 2027, january ? 4 : 0, january ? 26 : 4);
        String shown = month.getText().toString();
        // Party is one-time and dated in another month, so it drops out, while Rent keeps showing.
        assertFalse(shown.contains("Party"));
        assertTrue(shown.contains("Rent at Room"));
        assertTrue(shown.contains("Trip at Room"));
        // These exams and holidays are not stored by this test, so they come from data the queries
        // already hold.
        assertTrue(shown.contains(january ? "CS 102 Final" : "PHYS 101 Final"));
        assertTrue(shown.contains(january ? "Labour Day" : "New Year's Day"));
        assertTrue(exams.getText().toString().contains(january ? "CS 102 Final" : "MATH 101 Final"));
        // Only the chosen day's exams belong in this view, so no PHYS final may appear.
        assertFalse(exams.getText().toString().contains("PHYS"));

        intent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(date, intent.getStringExtra("DATE"));
        DailyEventActivity daily = Robolectric.buildActivity(DailyEventActivity.class, intent).setup().get();
        // Trip is the only event stored for that day, so its row comes first.
        String row = (String) ((ListView) daily.findViewById(R.id.eventListView)).getAdapter().getItem(0);
        assertTrue(row.endsWith("Trip at Room"));
    }

    @Test
    public void monthlyEventsCountInEveryMonthAndOthersInTheirOwn() {
        store("Once", "15/03/2027", 9, 10, 1, false, false, 0);
        store("Weekly", "16/03/2027", 9, 10, 2, false, false, 0);
        store("Monthly", "17/03/2027", 9, 10, 3, false, false, 0);
        // Month queries take only the two-digit month: all three events fall in March, and only
        // Monthly carries into April.
        assertEquals(3, EventList.getUserEventsInMonth(app(), "03", 0).size());
        assertEquals("Monthly", EventList.getUserEventsInMonth(app(), "04", 0).get(0).getName());
        assertEquals(1, EventList.getUserEventsInMonth(app(), "04", 0).size());

        assertEquals(2, EventList.getExamsInMonth(app(), "01").size());
        assertEquals(2, EventList.getHolidaysInMonth(app(), "03").size());
        assertEquals(0, EventList.getHolidaysInMonth(app(), "02").size());
        assertEquals(1, EventList.getExamsAtDay(app(), "06/01/2027").size());
    }
}
