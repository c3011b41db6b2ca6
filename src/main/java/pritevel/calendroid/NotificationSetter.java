package pritevel.calendroid;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Schedules and cancels the single alarm per event that delivers the event to
 * NotificationReceiver.
 */
public class NotificationSetter {

    private Context context;

    public NotificationSetter(Context context)
    {
        this.context = context;
    }

    public void cancelNotification(Event newEvent)
    {

        // Built the same way as in setNotification. PendingIntent matching compares request code
        // and intent target but not extras, so this intent without extras still finds the
        // scheduled alarm.
        int BROADCAST_ID = newEvent.getInitializationDateAsInteger() * 10000 + newEvent.getStartH() * 100 + newEvent.getStartM();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);
        PendingIntent pintent = PendingIntent.getBroadcast(context, BROADCAST_ID, notificationIntent, 0);
        alarmManager.cancel(pintent);
    }

    public void setNotification(Event newEvent)
    {
        // Same id formula as cancelNotification. Changing one without the other leaves alarms that
        // can no longer be cancelled. The start time as HHMM fits below the date's 10000 step, and
        // a new event can't share a start with another of its date, since overlaps are refused.
        int BROADCAST_ID = newEvent.getInitializationDateAsInteger() * 10000 + newEvent.getStartH() * 100 + newEvent.getStartM();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent notificationIntent = new Intent(context, NotificationReceiver.class);

        byte[] event = ParcelableUtil.marshall(newEvent);
        notificationIntent.putExtra("EVENT_BYTES", event);

        // If a PendingIntent with this id already exists, FLAG_UPDATE_CURRENT swaps in the new
        // event bytes.
        PendingIntent pintent = PendingIntent.getBroadcast(context, BROADCAST_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int typeOfEvent = newEvent.getTypeOfEvent();
        Calendar cal = new GregorianCalendar();
        cal.setTime(newEvent.getNextAlarmDate(Event.ALARM_PURPOSE_NOTIFICATION));
        long notificationTime = cal.getTimeInMillis();
        // One-time events are scheduled only while their time is still ahead. Other types are set
        // even when the time has passed, and AlarmManager fires such alarms right away.
        if(typeOfEvent == Event.EVENT_TYPE_ONE_TIME)
        {
            if(notificationTime > System.currentTimeMillis())
                setVerControlledAlarm(notificationTime, pintent);
        }
        else
        {
            setVerControlledAlarm(notificationTime, pintent);
        }
    }

    /**
     * Uses the most exact wake-up alarm the running Android version offers. The time is wall-clock
     * milliseconds.
     */
    private void setVerControlledAlarm(long time, PendingIntent pintent)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Wake up the device to fire the alarm even while it is idle
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pintent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Wake up the device to fire notification
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, pintent);
        }
        else
        {
            // Before API 19, set() is already exact.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pintent);
        }
    }
}
