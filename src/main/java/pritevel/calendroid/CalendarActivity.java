/*
 * Keeps both text views in step with the day on show. onCreate finds the views, makes itself the
 * calendar's listener and shows today, and every later pick goes through the same showDay. showDay
 * formats the day, fills the views from EventList queries through listEvents, and returns the
 * string that onSelectedDayChange passes on as the DATE extra. The views are found before showDay
 * first writes to them.
 */
package pritevel.calendroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CalendarView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month calendar that opens on today. It lists the shown month's user events, exams and holidays
 * and the chosen day's exams; choosing a day opens that day's DailyEventActivity.
 */
public class CalendarActivity extends AppCompatActivity implements CalendarView.OnDateChangeListener {

    private TextView dayExamsText;
    private TextView monthEventsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        dayExamsText = (TextView) findViewById(R.id.dayExamsText);
        monthEventsText = (TextView) findViewById(R.id.monthEventsText);
        CalendarView calendarView = (CalendarView) findViewById(R.id.calendarView);
        calendarView.setOnDateChangeListener(this);

        Calendar today = Calendar.getInstance();
        calendarView.setDate(today.getTimeInMillis());
        // Calendar.MONTH is zero-based like CalendarView's month, so showDay gets the same form of
        // month on both paths.
        showDay(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * month is zero-based, as CalendarView gives it.
     */
    @Override
    public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
        String date = showDay(year, month, dayOfMonth);

        Intent dailyEventIntent = new Intent(this, DailyEventActivity.class);
        // DailyEventActivity reads the chosen day from this "DATE" extra.
        dailyEventIntent.putExtra("DATE", date);
        startActivity(dailyEventIntent);
    }

    // Shows the day's exams and its month's events, exams and holidays; returns the day as dd/MM/yyyy
    private String showDay(int year, int month, int dayOfMonth) {
        // Adds one to the zero-based month and pads it, so month 0 gives "01"; the three month
        // queries take this string.
        String monthStr = String.format(Locale.US, "%02d", month + 1);
        // For year 2027, month 0 and day 4 this gives "04/01/2027".
        String date = String.format(Locale.US, "%02d/%s/%04d", dayOfMonth, monthStr, year);

        dayExamsText.setText("Exams on " + date + ":" + listEvents(EventList.getExamsAtDay(getApplicationContext(), date)));
        monthEventsText.setText("Events this month:" + listEvents(EventList.getUserEventsInMonth(getApplicationContext(), monthStr, Event.EVENT_TYPE_USER_EVENTS))
                + "\n\nExams this month:" + listEvents(EventList.getExamsInMonth(getApplicationContext(), monthStr))
                + "\n\nHolidays this month:" + listEvents(EventList.getHolidaysInMonth(getApplicationContext(), monthStr)));
        return date;
    }

    private String listEvents(ArrayList<Event> events) {
        String list = "";
        for (Event event : events)
            list += "\n" + event.getInitializationDate() + " " + event.getStartTime() + " " + event.getName() + " at " + event.getPlace();
        // An empty list becomes a single "none" line, so each heading still has a line under it.
        if (events.size() == 0)
            list = "\nnone";
        return list;
    }
}
