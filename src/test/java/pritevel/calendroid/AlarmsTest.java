/*
 * Drives the alarm code through Robolectric's shadow AlarmManager. Each test schedules alarms with
 * NotificationSetter or Silencer and checks how many are pending and when they trigger. It then
 * fires them and checks the posted notification, the ringer mode or the next alarm they schedule.
 * Between firings, settings are switched through the "settings" shared preferences, and shadow
 * NotificationManager calls grant or withhold do-not-disturb access. at() turns an expected local
 * time into whole seconds, so trigger times can be compared without milliseconds.
 */
package pritevel.calendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pritevel.calendroid.Fixtures.alarms;
import static pritevel.calendroid.Fixtures.app;
import static pritevel.calendroid.Fixtures.day;
import static pritevel.calendroid.Fixtures.idle;
import static pritevel.calendroid.Fixtures.store;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.Switch;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final NotificationManager notifications =
            (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

    private static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Takes its day from getFirstAlarmDate of a throwaway Event on that date, then sets the clock
     * fields; at(day(1), 9, 30, 0) is 9:30:00 on that day, in seconds since the epoch.
     */
    private static long at(String date, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Event("x", date, "x", 0, 0, 0, 0, 1, false, false, 0).getFirstAlarmDate());
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Dividing by 1000 drops any milliseconds, and callers divide trigger times the same way
        // before comparing.
        return cal.getTimeInMillis() / 1000;
    }

    /**
     * Fires the alarm through the shadow and then calls idle() before the caller asserts on what
     * the alarm's handling did.
     */
    private static void fire(ScheduledAlarm alarm) {
        alarmManager().fireAlarm(alarm);
        idle();
    }

    @Test
    public void notificationAlarmPostsTheEventAndChainsRepeats() {
        Event event = store("Seminar", day(1), 10, 11, Event.EVENT_TYPE_WEEKLY, true, false, 30);
        new NotificationSetter(app()).setNotification(event);
        assertEquals(1, alarms().size());
        // The weekly event starts at 10:00 with 30 minutes' notice, so its alarm is due at 9:30.
        assertEquals(at(day(1), 9, 30, 0), alarms().get(0).getTriggerAtMs() / 1000);

        fire(alarms().get(0));
        ShadowNotificationManager shadow = shadowOf(notifications);
        assertEquals(1, shadow.getAllNotifications().size());
        assertEquals("Seminar is starting in 30 minutes at Room",
                shadow.getAllNotifications().get(0).extras.getCharSequence("android.text").toString());
        // a weekly event gets its next alarm
        assertEquals(1, alarms().size());

        // Clearing the first notification means the count checked below can only come from the
        // second firing, which is made with notificationsOn set to false.
        notifications.cancelAll();
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("notificationsOn", false).commit();
        fire(alarms().get(0));
        assertEquals(0, shadow.getAllNotifications().size());
    }

    @Test
    public void oneTimeNotificationIsNotRepeatedAndPastOnesAreNotSet() {
        NotificationSetter setter = new NotificationSetter(app());
        // An event dated yesterday gets no alarm at all.
        setter.setNotification(store("Past", day(-1), 10, 11, Event.EVENT_TYPE_ONE_TIME, true, false, 15));
        assertEquals(0, alarms().size());
        setter.setNotification(store("Once", day(1), 10, 11, Event.EVENT_TYPE_ONE_TIME, true, false, 15));
        fire(alarms().get(0));
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals(0, alarms().size());
    }

    @Test
    public void silenceAlarmsSetVibrateAtStartAndNormalAtEnd() {
        // Access is granted first, so the receiver may change the ringer mode.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        Event event = store("Lab", day(1), 13, 15, Event.EVENT_TYPE_MONTHLY, false, true, 0);
        new Silencer(app()).setNextSilenceAlarm(event);
        assertEquals(2, alarms().size());
        // The test expects the start alarm 5 seconds past 13:00 and the end alarm 6 seconds past
        // 15:00. It relies on index 0 holding the start alarm, and then the end alarm once the
        // start one has fired.
        assertEquals(at(day(1), 13, 0, 5), alarms().get(0).getTriggerAtMs() / 1000);
        assertEquals(at(day(1), 15, 0, 6), alarms().get(1).getTriggerAtMs() / 1000);

        fire(alarms().get(0));
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        fire(alarms().get(0));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // the end alarm of a monthly event schedules its next pair
        assertEquals(2, alarms().size());
    }

    // Silencer sets a course's start alarm at second 1 and its end alarm at second 2
    private static ScheduledAlarm alarmAtSecond(int second) {
        for (ScheduledAlarm alarm : alarms())
            if (alarm.getTriggerAtMs() / 1000 % 60 == second)
                return alarm;
        return null;
    }

    @Test
    public void silenceReceiverLeavesRingerAloneWithoutAccessOrWithItsSwitchOff() {
        Course course = new Course("CS", "101-001", "MON", 8, 30, 10, 20, "EB-101");
        Silencer silencer = new Silencer(app());
        silencer.setNextSilenceAlarm(course);
        assertEquals(2, alarms().size());
        // No access has been granted yet, so the start alarm must leave the ringer at normal and
        // show the toast.
        fire(alarmAtSecond(1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals("Please restart the app and allow the app to change the do not disturb status.",
                ShadowToast.getTextOfLatestToast());

        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("courseSilencingOn", false).commit();
        // The fired start alarm is gone, so a new pair is set before its start alarm fires with
        // courseSilencingOn false.
        silencer.setNextSilenceAlarm(course);
        fire(alarmAtSecond(1));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("courseSilencingOn", true).commit();
        // Vibrate is set by hand so that the end alarm's switch back to normal can be seen.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        fire(alarmAtSecond(2));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // the course's end alarm schedules the next week's pair
        assertEquals(2, alarms().size());
    }

    @Test
    public void cancellingFindsTheAlarmsThatSettingMade() {
        Event event = new Event("Talk", day(2), "Hall", 9, 15, 10, 45, 1, true, true, 60);
        Course course = new Course("MATH", "102-001", "FRI", 13, 30, 15, 20, "SA-Z02");
        Silencer silencer = new Silencer(app());
        NotificationSetter setter = new NotificationSetter(app());
        setter.setNotification(event);
        silencer.setNextSilenceAlarm(event);
        silencer.setNextSilenceAlarm(course);
        // One notification alarm and a start and end silence alarm for the event, plus a silence
        // pair for the course.
        assertEquals(5, alarms().size());
        // Each cancel removes only the alarms of its own kind and owner: 1 here, then 2, then 2.
        setter.cancelNotification(event);
        assertEquals(4, alarms().size());
        silencer.cancelSilenceAlarm(event);
        assertEquals(2, alarms().size());
        silencer.cancelSilenceAlarm(course);
        assertEquals(0, alarms().size());
    }

    @Test
    public void eventsOfOneDateKeepTheirOwnAlarms() {
        // 12:10-12:40 and 13:00-13:30 gave equal weighted sums for every alarm code
        Event first = new Event("A", day(2), "p", 12, 10, 12, 40, 1, true, true, 15);
        Event second = new Event("B", day(2), "p", 13, 0, 13, 30, 1, true, true, 15);
        Silencer silencer = new Silencer(app());
        NotificationSetter setter = new NotificationSetter(app());
        for (Event event : new Event[]{first, second}) {
            setter.setNotification(event);
            silencer.setNextSilenceAlarm(event);
        }
        // Two events, each with a notification alarm and two silence alarms.
        assertEquals(6, alarms().size());
        setter.cancelNotification(first);
        silencer.cancelSilenceAlarm(first);
        // Cancelling the first event must leave the second event's three alarms in place.
        assertEquals(3, alarms().size());
    }

    @Test
    public void nextAlarmDateRollsWeeklyAndMonthlyEventsForward() {
        Calendar now = Calendar.getInstance();
        // A past one-time event has no later occurrence, so its next date stays in the past.
        Event oneTime = new Event("a", day(-10), "p", 10, 0, 11, 0, 1, true, true, 0);
        assertTrue(oneTime.getNextAlarmDate(Event.ALARM_PURPOSE_SILENCING).before(now.getTime()));

        Event weekly = new Event("a", day(-10), "p", 10, 0, 11, 0, 2, true, true, 0);
        Date next = weekly.getNextAlarmDate(Event.ALARM_PURPOSE_SILENCING);
        // Weekly from 10 days ago: the occurrence 3 days ago has passed, and 14 days after the
        // start lands on day(4) at 10:00.
        assertEquals(at(day(4), 10, 0, 0), next.getTime() / 1000);

        Event monthly = new Event("a", "31/01/2020", "p", 10, 0, 11, 0, 3, true, true, 0);
        Calendar cal = Calendar.getInstance();
        cal.setTime(monthly.getNextAlarmDate(Event.ALARM_PURPOSE_SILENCING));
        assertFalse(cal.getTime().before(now.getTime()));
        assertTrue(cal.getTimeInMillis() - now.getTimeInMillis() < 32L * 24 * 3600 * 1000);
        // the 31st falls on the last day of a shorter month and comes back after it
        assertEquals(Math.min(31, cal.getActualMaximum(Calendar.DAY_OF_MONTH)), cal.get(Calendar.DAY_OF_MONTH));

        Event lead = new Event("a", day(3), "p", 10, 0, 11, 0, 1, true, true, 1440);
        // 1440 minutes is one day's notice, so an event on day 3 at 10:00 is announced on day 2 at
        // 10:00.
        assertEquals(at(day(2), 10, 0, 0), lead.getNextAlarmDate(Event.ALARM_PURPOSE_NOTIFICATION).getTime() / 1000);
        Event weeklyLead = new Event("a", day(-7), "p", 10, 0, 11, 0, 2, true, true, 1440);
        // Started a week ago, this event's occurrence today at 10:00 would need an alarm
        // yesterday, which has passed. The alarm therefore goes to the next occurrence, day(7),
        // less one day: day(6).
        assertEquals(at(day(6), 10, 0, 0), weeklyLead.getNextAlarmDate(Event.ALARM_PURPOSE_NOTIFICATION).getTime() / 1000);

        // a weekly event that began before a clock change keeps its hour
        TimeZone zone = TimeZone.getDefault();
        // Berlin observes summer time, so stepping back whole weeks soon finds a start date on the
        // other side of a clock change.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            int weeks = 1;
            // Finds the fewest whole weeks back whose 10:00 falls in the other daylight state from
            // now.
            while (TimeZone.getDefault().inDaylightTime(new Date(at(day(-7 * weeks), 10, 0, 0) * 1000))
                    == TimeZone.getDefault().inDaylightTime(now.getTime()))
                weeks++;
            Event changed = new Event("a", day(-7 * weeks), "p", 10, 0, 11, 0, 2, true, true, 0);
            Calendar local = Calendar.getInstance();
            local.setTime(changed.getNextAlarmDate(Event.ALARM_PURPOSE_SILENCING));
            assertEquals(10, local.get(Calendar.HOUR_OF_DAY));
        } finally {
            // The default zone is put back even when an assertion fails, so later tests keep their
            // own zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void bootSetsAlarmsOfUpcomingEventsAndEveryCourse() {
        // Gone is one-time and in the past, so it should add no alarm after the boot broadcast.
        store("Gone", day(-3), 10, 11, 1, true, true, 15);
        store("Next", day(2), 10, 11, 1, true, true, 15);
        new Course("CS", "102-001", "FRI", 8, 30, 10, 20, "EB-201").appendCourseToText(app());
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Next: notification and silence pair; the course: silence pair
        assertEquals(5, alarms().size());
    }

    @Test
    public void settingsSwitchesAreStoredAndPermissionButtonHidesOnceGranted() {
        // This is stored before the activity is built, so the eventSilencing switch starts off.
        // notificationsOn has no stored value yet, and its switch still starts checked.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("eventSilencingOn", false).commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        Switch notificationsSwitch = settings.findViewById(R.id.notificationsOnSwitch);
        assertTrue(notificationsSwitch.isChecked());
        assertFalse(((Switch) settings.findViewById(R.id.eventSilencing)).isChecked());
        // Each click should write false under the switch's key; the reads below use true as the
        // fallback, so a missing key fails.
        notificationsSwitch.performClick();
        ((Switch) settings.findViewById(R.id.courseSilencing)).performClick();
        assertFalse(app().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("notificationsOn", true));
        assertFalse(app().getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("courseSilencingOn", true));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.givePermissionButton).getVisibility());

        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        controller.pause().resume();
        assertEquals(View.GONE, settings.findViewById(R.id.givePermissionButton).getVisibility());
    }

    @Test
    public void doNotDisturbReceiverSaysWhetherAccessIsGranted() {
        // The same intent is sent before and after access is granted, and only the toast tells the
        // two cases apart.
        Intent changed = new Intent(NotificationManager.ACTION_NOTIFICATION_POLICY_ACCESS_GRANTED_CHANGED);
        app().sendBroadcast(changed);
        idle();
        assertEquals("access not granted", ShadowToast.getTextOfLatestToast());
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        app().sendBroadcast(changed);
        idle();
        assertEquals("access granted", ShadowToast.getTextOfLatestToast());
    }
}
