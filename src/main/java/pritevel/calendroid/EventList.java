/*
 * Loads calendar entries from text sources and filters them by month, by day, or by whether their
 * time is still ahead. User events come from an app-private file. Academic, exam and holiday
 * entries come from bundled raw resources, and courses come from a fixed-column app-private file.
 * Every filter re-reads its source through the matching reader on each call, so results follow the
 * file as it stands at that moment. Dates are "dd/MM/yyyy" strings, and the day and month are
 * taken by character position.
 */
package pritevel.calendroid;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class EventList {

    /**
     * Private, so the class is used only through its static methods.
     */
    private EventList() {
    }

    /**
     * Insertion sort on a copy ordered by Event.compareTo; the caller's list is left unchanged.
     * For example, [C, A, B] becomes [A, C, B] after i = 1 and [A, B, C] after i = 2. Empty and
     * one-element lists come back as plain copies. Cost grows with the square of the size.
     */
    public static ArrayList<Event> sort(ArrayList<Event> eventList) {
        ArrayList<Event> eventListCopy = new ArrayList<Event>(eventList);
        Event temp;
        int i;
        int j;
        for (i = 1; i < eventListCopy.size(); i++) {
            temp = eventListCopy.get(i);
            j = i;
            // The strict "> 0" stops shifting at an equal element, so events that compare equal
            // keep their input order.
            while (j > 0 && (eventListCopy.get(j - 1).compareTo(temp) > 0)) {
                eventListCopy.set(j, eventListCopy.get(j - 1));
                j--;
            }
            // Drops the held element into the gap left by the last shift.
            eventListCopy.set(j, temp);
        }
        return eventListCopy;
    }

    /**
     * Keeps events whose next silencing alarm day, combined with the event's start hour and minute
     * and zero seconds, is not earlier than now. Only the time-of-day fields of that date are
     * overwritten; its day, month and year are kept.
     */
    public static ArrayList<Event> getUpcomingEvents(Context context, int eventType) {

        ArrayList<Event> upcomingEvents = getEventsFromText(context, eventType);

        // One Calendar is reused for every event. currentTime is read once before the loop, so all
        // events are compared with the same instant.
        Calendar cal = GregorianCalendar.getInstance();
        long currentTime = cal.getTimeInMillis();

        for (int i = 0; i < upcomingEvents.size(); i++) {

            cal.setTime(upcomingEvents.get(i).getNextAlarmDate(Event.ALARM_PURPOSE_SILENCING));
            cal.set(Calendar.HOUR_OF_DAY, upcomingEvents.get(i).getStartH());
            cal.set(Calendar.MINUTE, upcomingEvents.get(i).getStartM());
            cal.set(Calendar.SECOND, 0);
            // Example: if now is 14:30 and the event starts at 14:00 on its next alarm day, and
            // that day is today, 14:00 is earlier and the event is dropped.
            if (cal.getTimeInMillis() < currentTime) {
                // Removing shifts the next element into index i. The i-- re-checks that index;
                // without it, the event after each removed one would never be tested.
                upcomingEvents.remove(i);
                i--;
            }
        }
        return upcomingEvents;
    }

    /**
     * User events are read from the app's internal file, academic events from the bundled raw
     * resource, and any other type shows a toast and returns an empty list. Any exception, such as
     * a missing file or a short line, ends reading silently and returns the events parsed so far.
     */
    public static ArrayList<Event> getEventsFromText(Context context, int eventType) {
        // Filled line by line, so an exception leaves only the events read before it.
        ArrayList<Event> eventList = new ArrayList<Event>();
        try {
            InputStream inputStream;

            if (eventType == Event.EVENT_TYPE_USER_EVENTS) {
                inputStream = context.getApplicationContext().openFileInput("events.txt");
            } else if (eventType == Event.EVENT_TYPE_ACADEMIC) {
                // The raw resource is looked up by name at run time. If it is absent, the
                // identifier is 0, openRawResource throws, and the outer catch returns an empty
                // list.
                inputStream = context.getResources().openRawResource(context.getResources().getIdentifier("academicevents", "raw", context.getPackageName()));
            } else {
                Toast.makeText(context, "Unknown event type", Toast.LENGTH_SHORT).show();
                return eventList;
            }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            // When ready() reports nothing to read, the loop is skipped and an empty list is
            // returned.
            if (bufferedReader.ready()) {
                while (true) {
                    String eventLine = bufferedReader.readLine();
                    if (eventLine == null)
                        break;
                    // Fields in order: date*start*end*name*place*type*notify*silent*notifyBefore.
                    // The asterisk is escaped because split takes a regex. split drops trailing
                    // empty fields, so a line ending in an empty notifyBefore has only eight
                    // tokens.
                    String[] tokens = eventLine.split("\\*");
                    String name = tokens[3];
                    String date = tokens[0];
                    String place = tokens[4];

                    // Hour is taken from characters 0-1 and minute from index 3 onward, so the
                    // separator at index 2 can be any character. For example, "09.30" gives 9 and
                    // 30.
                    int startH = Integer.parseInt(tokens[1].substring(0, 2));
                    int startM = Integer.parseInt(tokens[1].substring(3));
                    int endH = Integer.parseInt(tokens[2].substring(0, 2));
                    int endM = Integer.parseInt(tokens[2].substring(3));

                    int typeOfEvent = Integer.parseInt(tokens[5]);
                    boolean notificationOn;
                    boolean silentModeOn;
                    // The value 15 is kept when the ninth field is missing or not a number.
                    int notifyBefore = 15;

                    // Any value other than exactly "0" turns the flag on, and so does the
                    // silent-mode flag below.
                    if (tokens[6].equals("0"))
                        notificationOn = false;
                    else
                        notificationOn = true;

                    if (tokens[7].equals("0"))
                        silentModeOn = false;
                    else
                        silentModeOn = true;

                    // This inner catch means a line that lacks only notifyBefore still becomes an
                    // event, after showing a toast.
                    try {
                        notifyBefore = Integer.parseInt(tokens[8]);
                    } catch (Exception e) {
                        Toast.makeText(context, "Couldn't parsed notify before", Toast.LENGTH_SHORT).show();
                    }

                    eventList.add(new Event(name, date, place, startH, startM, endH, endM, typeOfEvent, notificationOn, silentModeOn, notifyBefore));
                }
            }
            bufferedReader.close();

        } catch (Exception e) {
        }

        return eventList;
    }

    /**
     * Works on whichever source eventType selects. It returns that source's events whose date
     * falls in the given month, plus all monthly events.
     */
    public static ArrayList<Event> getUserEventsInMonth(Context context, String month, int eventType) {
        ArrayList<Event> events = EventList.getEventsFromText(context, eventType);
        ArrayList<Event> eventsInMonth = new ArrayList<>();

        for (Event e : events) {
            // Monthly events are kept whatever the month. The month is compared with characters
            // 3-4 of a "dd/MM/yyyy" date, so it must be two digits, such as "03".
            if (e.getTypeOfEvent() == Event.EVENT_TYPE_MONTHLY || e.getInitializationDate().substring(3, 5).equals(month)) {
                eventsInMonth.add(e);
            }
        }

        return eventsInMonth;
    }

    /**
     * Applies the same month test as the user filter, but makes no exception for monthly events. A
     * date shorter than five characters throws here, and this method does not catch it.
     */
    public static ArrayList<Event> getExamsInMonth(Context context, String month) {
        ArrayList<Event> exams = EventList.getExamsFromText(context);
        ArrayList<Event> examsInMonth = new ArrayList<>();

        for (Event exam : exams) {
            if (exam.getInitializationDate().substring(3, 5).equals(month)) {
                examsInMonth.add(exam);
            }
        }

        return examsInMonth;

    }

    /**
     * Returns holidays whose date string has the given two-digit month in characters 3-4. For
     * example, month "03" keeps "21/03/yyyy".
     */
    public static ArrayList<Event> getHolidaysInMonth(Context context, String month) {
        ArrayList<Event> holidays = EventList.getHolidaysFromText(context);
        ArrayList<Event> holidaysInMonth = new ArrayList<>();

        for (Event holiday : holidays) {
            if (holiday.getInitializationDate().substring(3, 5).equals(month)) {
                holidaysInMonth.add(holiday);
            }
        }

        return holidaysInMonth;

    }

    /**
     * Matching per type: one-time and academic events need the exact date string, weekly ones
     * repeat on the same weekday from their start date on, and monthly ones on the same day
     * number. Other types never match.
     */
    public static ArrayList<Event> getEventsAtDay(Context context, String date, int eventType) {

        ArrayList<Event> eventList = EventList.getEventsFromText(context, eventType);
        ArrayList<Event> eventsOnDay = new ArrayList<Event>();

        for (int i = 0; i < eventList.size(); i++) {
            Event curEvent = eventList.get(i);

            // Types with no case here, such as exams, are never added.
            switch (curEvent.getTypeOfEvent()) {
                case Event.EVENT_TYPE_ONE_TIME:
                    if (curEvent.getInitializationDate().equals(date)) {
                        eventsOnDay.add(curEvent);
                    }
                    break;
                case Event.EVENT_TYPE_WEEKLY:
                    // A new formatter is built for each weekly event. If parsing fails, a toast
                    // shows and the date keeps its "now" value, so the comparison below then uses
                    // the current moment.
                    SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
                    Date eventDate = new Date();
                    Date wantedDate = new Date();

                    try {
                        eventDate = myFormat.parse(curEvent.getInitializationDate());
                        wantedDate = myFormat.parse(date);
                    } catch (ParseException e) {
                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(eventDate);

                    // Parsed dates carry no time of day, so both values are midnight. The ">="
                    // therefore accepts the start day itself. An event starting on a Tuesday
                    // matches that Tuesday and every later Tuesday, but no Tuesday before it.
                    long eventTimeInMills = cal.getTimeInMillis();
                    int eventDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

                    cal.setTime(wantedDate);
                    long dateInMillis = cal.getTimeInMillis();
                    int wantedDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

                    if ((dateInMillis >= eventTimeInMills) && (eventDayOfWeek == wantedDayOfWeek)) {
                        eventsOnDay.add(curEvent);
                    }
                    break;
                case Event.EVENT_TYPE_MONTHLY:
                    // Only the day digits are compared, so an event made on "15/..." matches the
                    // 15th of any month and year, even before its start date.
                    String eventDayOfMonth = curEvent.getInitializationDate().substring(0, 2);
                    String wantedDayOfMonth = date.substring(0, 2);

                    if (eventDayOfMonth.equals(wantedDayOfMonth)) {
                        eventsOnDay.add(curEvent);
                    }
                    break;
                case Event.EVENT_TYPE_ACADEMIC:
                    if (curEvent.getInitializationDate().equals(date)) {
                        eventsOnDay.add(curEvent);
                    }
                    break;
            }
        }

        return eventsOnDay;
    }

    /**
     * Matches by exact string equality, so "5/03/yyyy" does not match "05/03/yyyy".
     */
    public static ArrayList<Event> getExamsAtDay(Context context, String date) {

        ArrayList<Event> exams = EventList.getExamsFromText(context);
        ArrayList<Event> examsOnDay = new ArrayList<>();

        for (Event exam : exams) {
            if (exam.getInitializationDate().equals(date)) {
                examsOnDay.add(exam);
            }
        }
        return examsOnDay;

    }

    /**
     * Reads fixed columns from each line: code 0-7, day 8-11, start hour 12-14, start minute
     * 15-17, end hour 18-20, end minute 21-23, then the place. For example, "ABCD001 MON 08.30
     * 10.20 XY123" gives 8:30 to 10:20 at "XY123". Course names are always empty.
     */
    public static ArrayList<Course> getCoursesFromText(Context context) {
        ArrayList<Course> courseList = new ArrayList<>();

        try {
            InputStream inputStream;
            inputStream = context.getApplicationContext().openFileInput("courses.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            if (bufferedReader.ready()) {
                while (true) {
                    String courseLine = bufferedReader.readLine();
                    if (courseLine == null)
                        break;
                    String name = "";
                    String code = courseLine.substring(0, 7);
                    String day = courseLine.substring(8, 11);
                    int startH = Integer.parseInt(courseLine.substring(12, 14));
                    int startM = Integer.parseInt(courseLine.substring(15, 17));
                    int endH = Integer.parseInt(courseLine.substring(18, 20));
                    int endM = Integer.parseInt(courseLine.substring(21, 23));
                    String place;
                    // A 29-character line has a five-character place. Any other length takes six
                    // characters: a longer place is cut to six, and a line shorter than 30 throws
                    // and ends reading.
                    if (courseLine.length() == 29)
                        place = courseLine.substring(24, 29);
                    else
                        place = courseLine.substring(24, 30);

                    Course currentCourse = new Course(name, code, day, startH, startM, endH, endM, place);
                    courseList.add(currentCourse);

                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            // The error text is shown, and the courses parsed before the failing line are still
            // returned.
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return courseList;
    }

    /**
     * Reads the bundled "holidays" resource in the same layout as events, but uses only the first
     * five fields. Every holiday gets type code 9, both flags off, and notifyBefore 0. A failure
     * shows a toast and returns what was read.
     */
    public static ArrayList<Event> getHolidaysFromText(Context context) {
        ArrayList<Event> holidays = new ArrayList<>();

        try {
            InputStream inputStream = context.getResources()
                    .openRawResource(context.getResources()
                            .getIdentifier("holidays", "raw", context.getPackageName()));

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            if (bufferedReader.ready()) {
                while (true) {
                    String eventLine = bufferedReader.readLine();
                    if (eventLine == null)
                        break;
                    String[] tokens = eventLine.split("\\*");
                    String name = tokens[3];
                    String date = tokens[0];
                    String place = tokens[4];

                    int startH = Integer.parseInt(tokens[1].substring(0, 2));
                    int startM = Integer.parseInt(tokens[1].substring(3));
                    int endH = Integer.parseInt(tokens[2].substring(0, 2));
                    int endM = Integer.parseInt(tokens[2].substring(3));

                    int typeOfEvent = 9;
                    boolean notificationOn = false;
                    boolean silentModeOn = false;

                    holidays.add(new Event(name, date, place, startH, startM, endH, endM, typeOfEvent, notificationOn, silentModeOn, 0));
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            Toast.makeText(context, "Error while reading holidays", Toast.LENGTH_LONG).show();
        }

        return holidays;
    }

    /**
     * Reads the bundled "exams" resource using only the first five fields. Each exam is fixed as
     * EVENT_TYPE_EXAM with notification and silent mode on and notifyBefore 0. Errors end reading
     * silently and keep the exams parsed so far.
     */
    public static ArrayList<Event> getExamsFromText(Context context) {
        ArrayList<Event> exams = new ArrayList<>();

        try {
            InputStream inputStream;
            inputStream = context.getResources()
                    .openRawResource(context.getResources()
                            .getIdentifier("exams", "raw", context.getPackageName()));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            if (bufferedReader.ready()) {
                while (true) {
                    String eventLine = bufferedReader.readLine();
                    if (eventLine == null)
                        break;
                    String[] tokens = eventLine.split("\\*");
                    String name = tokens[3];
                    String date = tokens[0];
                    String place = tokens[4];

                    int startH = Integer.parseInt(tokens[1].substring(0, 2));
                    int startM = Integer.parseInt(tokens[1].substring(3));
                    int endH = Integer.parseInt(tokens[2].substring(0, 2));
                    int endM = Integer.parseInt(tokens[2].substring(3));

                    int typeOfEvent = Event.EVENT_TYPE_EXAM;
                    boolean notificationOn = true;
                    boolean silentModeOn = true;
                    int notifyBefore = 0;

                    exams.add(new Event(name, date, place, startH, startM, endH, endM, typeOfEvent, notificationOn, silentModeOn, notifyBefore));
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
        }

        return exams;
    }
}
