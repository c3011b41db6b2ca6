/*
 * Schedules and cancels pairs of exact wake-up alarms that deliver broadcasts to SilenceReceiver:
 * one at an item's start to silence the phone and one at its end to restore the ringer. Events and
 * courses each get their own setter and canceller. Each setter and its canceller derive the same
 * integer request codes from the item's date or weekday and its times, because a pending alarm can
 * only be cancelled through a PendingIntent with the same request code and an equal intent. Only
 * the end alarm carries the marshalled item, which SilenceReceiver uses to schedule the next pair.
 */
package pritevel.calendroid;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Silencer {
    /**
     * Used for the system services, intents and toasts.
     */
    private Context context;
    public Silencer(Context context){
        this.context=context;
    }

    public void setNextSilenceAlarm(Event newEvent){
        // These formulas must stay identical to the ones in cancelSilenceAlarm(Event), or
        // cancelling misses the alarms. Start and end times count as HHMM, and ends are moved up
        // by 10000 so that no start code equals an end code of the same date.
        int BROADCAST_ID_START=newEvent.getInitializationDateAsInteger()*100000+newEvent.getStartH()*100+newEvent.getStartM();
        // Example: for date integer D, a start of 14:05 gives D*100000+1405 and an end of 15:30
        // gives D*100000+11530. Start codes fall from D*100000 to D*100000+2359 and end codes from
        // D*100000+10000 to D*100000+12359.
        int BROADCAST_ID_END=newEvent.getInitializationDateAsInteger()*100000+10000+newEvent.getEndH()*100+newEvent.getEndM();
        Intent silenceIntent=new Intent(context,SilenceReceiver.class);
        silenceIntent.putExtra("AIM_OF_SILENCE_SERVICE","SILENCE");
        silenceIntent.putExtra("TYPE_OF_EVENT","EVENT");
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code,
        // and setting an alarm with that same PendingIntent replaces its earlier alarm instead of
        // adding a second one.
        PendingIntent pintentStart=PendingIntent.getBroadcast(context,BROADCAST_ID_START,silenceIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Intent unsilenceIntent=new Intent(context,SilenceReceiver.class);
        unsilenceIntent.putExtra("AIM_OF_SILENCE_SERVICE","UNSILENCE");
        unsilenceIntent.putExtra("TYPE_OF_EVENT","EVENT");
        byte[] eventBytes=ParcelableUtil.marshall(newEvent);
        unsilenceIntent.putExtra("EVENT_BYTES",eventBytes);

        PendingIntent pintentEnd=PendingIntent.getBroadcast(context,BROADCAST_ID_END,unsilenceIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        int typeOfEvent=newEvent.getTypeOfEvent();
        Calendar calStart=new GregorianCalendar();
        // The date comes from the event's next silencing date; hour, minute and second are then
        // overwritten, while the milliseconds stay those of the current time.
        calStart.setTime(newEvent.getNextAlarmDate(Event.ALARM_PURPOSE_SILENCING));
        calStart.set(Calendar.HOUR_OF_DAY,newEvent.getStartH());
        calStart.set(Calendar.MINUTE,newEvent.getStartM());
        calStart.set(Calendar.SECOND,5);

        long silenceTime=calStart.getTimeInMillis();

        Calendar calEnd=new GregorianCalendar();
        calEnd.setTime(newEvent.getNextAlarmDate(Event.ALARM_PURPOSE_SILENCING));
        calEnd.set(Calendar.HOUR_OF_DAY,newEvent.getEndH());
        calEnd.set(Calendar.MINUTE,newEvent.getEndM());
        calEnd.set(Calendar.SECOND,6);

        long unsilenceTime=calEnd.getTimeInMillis();

        // for this event type, alarms whose time has already passed are skipped
        if (typeOfEvent==Event.EVENT_TYPE_ONE_TIME){
            if (silenceTime>System.currentTimeMillis())
                setVerControlledAlarm(silenceTime,pintentStart);
            if (unsilenceTime>System.currentTimeMillis())
                setVerControlledAlarm(unsilenceTime,pintentEnd);
        }
        else {
            // For weekly and monthly events the pair is set whatever its time, and an alarm time
            // already in the past makes AlarmManager fire it at once.
            setVerControlledAlarm(silenceTime,pintentStart);
            setVerControlledAlarm(unsilenceTime,pintentEnd);
        }

    }

    /**
     * These intents carry no extras and use flags 0, yet they still find the PendingIntents
     * created by setNextSilenceAlarm, since intent matching ignores extras and only the request
     * code, action, data, type, class and categories must agree.
     */
    public void cancelSilenceAlarm(Event newEvent){
        int BROADCAST_ID_START=newEvent.getInitializationDateAsInteger()*100000+newEvent.getStartH()*100+newEvent.getStartM();
        int BROADCAST_ID_END=newEvent.getInitializationDateAsInteger()*100000+10000+newEvent.getEndH()*100+newEvent.getEndM();
        AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent silenceIntent=new Intent(context,SilenceReceiver.class);
        PendingIntent pintentStart=PendingIntent.getBroadcast(context,BROADCAST_ID_START,silenceIntent,0);
        alarmManager.cancel(pintentStart);
        Intent unsilenceIntent=new Intent(context,SilenceReceiver.class);
        PendingIntent pintentEnd=PendingIntent.getBroadcast(context,BROADCAST_ID_END,unsilenceIntent,0);
        alarmManager.cancel(pintentEnd);
    }

    public void setNextSilenceAlarm(Course newCourse){
        // Course codes do not depend on a date: the weekday adds 10000 for Monday up to 50000 for
        // Friday, plus HHMM. Example: a Tuesday course from 9:30 to 11:20 gets start code 20930
        // and end code 21120.
        int BROADCAST_ID_START=0,BROADCAST_ID_END=0;
        String courseDay=newCourse.getDayOfWeek();
        Intent silenceIntent=new Intent(context,SilenceReceiver.class);
        silenceIntent.putExtra("AIM_OF_SILENCE_SERVICE","SILENCE");
        silenceIntent.putExtra("TYPE_OF_EVENT","COURSE");
        Intent unsilenceIntent=new Intent(context,SilenceReceiver.class);
        unsilenceIntent.putExtra("AIM_OF_SILENCE_SERVICE","UNSILENCE");
        unsilenceIntent.putExtra("TYPE_OF_EVENT","COURSE");
        byte[] courseBytes=ParcelableUtil.marshall(newCourse);
        unsilenceIntent.putExtra("COURSE_BYTES",courseBytes);
        Calendar calStart=new GregorianCalendar();
        Calendar calEnd=new GregorianCalendar();
        // Only MON to FRI are accepted; any other day string shows a message and returns before an
        // alarm is set.
        switch (courseDay){
            case "MON":
                BROADCAST_ID_START+=newCourse.getStartH()*100+10000+newCourse.getStartM();
                BROADCAST_ID_END+=newCourse.getEndH()*100+10000+newCourse.getEndM();
                // Setting DAY_OF_WEEK moves the calendar to that weekday within the current week,
                // which can be a date before today; the loops below push such times forward.
                calStart.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
                calEnd.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
                break;
            case "TUE":
                BROADCAST_ID_START+=newCourse.getStartH()*100+20000+newCourse.getStartM();
                BROADCAST_ID_END+=newCourse.getEndH()*100+20000+newCourse.getEndM();
                calStart.set(Calendar.DAY_OF_WEEK,Calendar.TUESDAY);
                calEnd.set(Calendar.DAY_OF_WEEK,Calendar.TUESDAY);
                break;
            case "WED":
                BROADCAST_ID_START+=newCourse.getStartH()*100+30000+newCourse.getStartM();
                BROADCAST_ID_END+=newCourse.getEndH()*100+30000+newCourse.getEndM();
                calStart.set(Calendar.DAY_OF_WEEK,Calendar.WEDNESDAY);
                calEnd.set(Calendar.DAY_OF_WEEK,Calendar.WEDNESDAY);
                break;
            case "THU":
                BROADCAST_ID_START+=40000+newCourse.getStartH()*100+newCourse.getStartM();
                BROADCAST_ID_END+=40000+newCourse.getEndH()*100+newCourse.getEndM();
                calStart.set(Calendar.DAY_OF_WEEK,Calendar.THURSDAY);
                calEnd.set(Calendar.DAY_OF_WEEK,Calendar.THURSDAY);
                break;
            case "FRI":
                BROADCAST_ID_START+=50000+newCourse.getStartH()*100+newCourse.getStartM();
                BROADCAST_ID_END+=50000+newCourse.getEndH()*100+newCourse.getEndM();
                calStart.set(Calendar.DAY_OF_WEEK,Calendar.FRIDAY);
                calEnd.set(Calendar.DAY_OF_WEEK,Calendar.FRIDAY);
                break;
            default:
                Toast.makeText(context,"Improper course day, alarm is not set.",Toast.LENGTH_LONG).show();
                return;
        }
        calStart.set(Calendar.HOUR_OF_DAY,newCourse.getStartH());
        calStart.set(Calendar.MINUTE,newCourse.getStartM());
        calStart.set(Calendar.SECOND,1);
        calEnd.set(Calendar.HOUR_OF_DAY,newCourse.getEndH());
        calEnd.set(Calendar.MINUTE,newCourse.getEndM());
        calEnd.set(Calendar.SECOND,2);
        PendingIntent pintentStart=PendingIntent.getBroadcast(context,BROADCAST_ID_START,silenceIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent pintentEnd=PendingIntent.getBroadcast(context,BROADCAST_ID_END,unsilenceIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        long silenceTime = calStart.getTimeInMillis();
        long unsilenceTime =calEnd.getTimeInMillis();
        // Each time advances by whole weeks until it is not before now, each on its own. Example:
        // on a Tuesday at 10:00, a Tuesday 9:30 to 11:20 course gets its start moved to next
        // Tuesday while its end stays at 11:20 today, so only the restoring alarm fires this week.
        while (silenceTime<System.currentTimeMillis()){//if silenceTime is in the past than now then add 7 days
            calStart.add(Calendar.DATE,7);
            silenceTime=calStart.getTimeInMillis();
        }
        while (unsilenceTime<System.currentTimeMillis()){
            calEnd.add(Calendar.DATE,7);
            unsilenceTime=calEnd.getTimeInMillis();
        }
        setVerControlledAlarm(silenceTime,pintentStart);
        setVerControlledAlarm(unsilenceTime,pintentEnd);
    }

    /**
     * Rebuilds the same weekday codes as setNextSilenceAlarm(Course); the THU and FRI sums are
     * written in another order there but give equal values.
     */
    public void cancelSilenceAlarm(Course newCourse){
        int BROADCAST_ID_START=0,BROADCAST_ID_END=0;
        String courseDay=newCourse.getDayOfWeek();
        switch (courseDay){
            case "MON":
                BROADCAST_ID_START+=newCourse.getStartH()*100+10000+newCourse.getStartM();
                BROADCAST_ID_END+=newCourse.getEndH()*100+10000+newCourse.getEndM();
                break;
            case "TUE":
                BROADCAST_ID_START+=newCourse.getStartH()*100+20000+newCourse.getStartM();
                BROADCAST_ID_END+=newCourse.getEndH()*100+20000+newCourse.getEndM();
                break;
            case "WED":
                BROADCAST_ID_START+=newCourse.getStartH()*100+30000+newCourse.getStartM();
                BROADCAST_ID_END+=newCourse.getEndH()*100+30000+newCourse.getEndM();
                break;
            case "THU":
                BROADCAST_ID_START+=newCourse.getStartH()*100+40000+newCourse.getStartM();
                BROADCAST_ID_END+=newCourse.getEndH()*100+40000+newCourse.getEndM();
                break;
            case "FRI":
                BROADCAST_ID_START+=newCourse.getStartH()*100+50000+newCourse.getStartM();
                BROADCAST_ID_END+=newCourse.getEndH()*100+50000+newCourse.getEndM();
                break;
            default:
                Toast.makeText(context,"Improper course day, alarm is not set.",Toast.LENGTH_LONG).show();
                return;
        }
        AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent silenceIntent=new Intent(context,SilenceReceiver.class);
        PendingIntent pintentStart=PendingIntent.getBroadcast(context,BROADCAST_ID_START,silenceIntent,0);
        alarmManager.cancel(pintentStart);
        Intent unsilenceIntent=new Intent(context,SilenceReceiver.class);
        PendingIntent pintentEnd=PendingIntent.getBroadcast(context,BROADCAST_ID_END,unsilenceIntent,0);
        alarmManager.cancel(pintentEnd);
        Toast.makeText(context,"Courses alarms are cancelled.",Toast.LENGTH_LONG).show();
    }

    /**
     * Picks the most exact alarm call the running version offers. From Android M,
     * setExactAndAllowWhileIdle also fires in Doze idle mode; from KitKat, setExact avoids the
     * batching that plain set gets there; older versions use set, which is exact on them. All use
     * RTC_WAKEUP, so the time is wall-clock milliseconds and the device wakes to deliver it.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void setVerControlledAlarm(long time,PendingIntent pintent){
        AlarmManager alarmManager=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,time,pintent);
        else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
            alarmManager.setExact(AlarmManager.RTC_WAKEUP,time,pintent);
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP,time,pintent);
    }
}
