/*
 * Handles the alarms set by Silencer: a SILENCE broadcast switches the ringer to vibrate and an
 * UNSILENCE broadcast switches it back to normal. Each change happens only when the setting for
 * that kind of item ("EVENT" or "COURSE") is on. On Android M and later the change also needs Do
 * Not Disturb policy access, and without it the user is told to grant it. After an UNSILENCE, the
 * receiver reads the item back from the intent's byte extra and asks Silencer for the next pair of
 * alarms, so repeating items keep silencing the phone.
 */
package pritevel.calendroid;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.widget.Toast;

public class SilenceReceiver extends BroadcastReceiver {
    public static final String SILENCE_INTENT= "pritevel.calendroid.silence_intent";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays true below Android M, where ringer changes need no extra access; on M and later it
        // becomes false when policy access has not been granted.
        boolean notifyPolicyChanges=true;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            NotificationManager notificationManager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!notificationManager.isNotificationPolicyAccessGranted())
                notifyPolicyChanges=false;
        }
        AudioManager audioManager=(AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Silencer silencer=new Silencer(context);
        SharedPreferences preferences=context.getSharedPreferences("settings",Context.MODE_PRIVATE);
        // Read fresh on each broadcast, so a change made in the settings screen applies to the
        // next alarm without rescheduling; both default to true, as in SettingsActivity.
        boolean eventSilencing=preferences.getBoolean("eventSilencingOn",true);
        boolean courseSilencing=preferences.getBoolean("courseSilencingOn",true);
        String aim=intent.getStringExtra("AIM_OF_SILENCE_SERVICE");
        String typeOfEvent=intent.getStringExtra("TYPE_OF_EVENT");
        // Silencer sets both extras on every intent it builds; a missing one only shows a message
        // and ends the handling, so nothing is rescheduled.
        if (aim==null)
            Toast.makeText(context,"Aim of silence intent couldn't passed.",Toast.LENGTH_LONG).show();
        else if (typeOfEvent==null)
            Toast.makeText(context,"type is null",Toast.LENGTH_LONG).show();
        else if (aim.equals("SILENCE")){
            if (notifyPolicyChanges) {
                // A type other than "EVENT" or "COURSE", or a type whose setting is off, leaves
                // the ringer as it is without any message.
                if ((typeOfEvent.equals("EVENT")&&eventSilencing)||(typeOfEvent.equals("COURSE")&&courseSilencing)) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    Toast.makeText(context,"Phone is put to vibration mode",Toast.LENGTH_SHORT).show();
                }
            }
            else {
                Toast.makeText(context,"Ringer mode could not changed.",Toast.LENGTH_LONG).show();
                Toast.makeText(context,"Please restart the app and allow the app to change the do not disturb status.",Toast.LENGTH_LONG).show();
            }
        }
        else if (aim.equals("UNSILENCE")){
            if (notifyPolicyChanges){
                if ((typeOfEvent.equals("EVENT")&&eventSilencing)||(typeOfEvent.equals("COURSE")&&courseSilencing)) {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    Toast.makeText(context,"Phone is put to normal mode",Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(context,"Ringer mode could not changed.",Toast.LENGTH_LONG).show();
                Toast.makeText(context,"Please restart the app and allow the app to change do not disturb status.",Toast.LENGTH_LONG).show();
            }
            // Rescheduling runs even without policy access, which keeps the alarm chain going.
            // Only weekly and monthly events are rescheduled; for other types the chain ends here.
            if (typeOfEvent.equals("EVENT")) {
                byte[] eventBytes=intent.getByteArrayExtra("EVENT_BYTES");
                Event event=ParcelableUtil.unmarshall(eventBytes,Event.CREATOR);
                if (event!=null&&(event.getTypeOfEvent()==Event.EVENT_TYPE_WEEKLY||event.getTypeOfEvent()==Event.EVENT_TYPE_MONTHLY))
                    silencer.setNextSilenceAlarm(event);
            }
            else if (typeOfEvent.equals("COURSE")){
                byte[] courseBytes=intent.getByteArrayExtra("COURSE_BYTES");
                // Course alarms are rescheduled whether or not course silencing is on, so turning
                // the setting back on takes effect at the next weekly alarm.
                Course myCourse = ParcelableUtil.unmarshall(courseBytes, Course.CREATOR);
                if (myCourse == null)
                    Toast.makeText(context, "Course couldn't passed to silence receiver", Toast.LENGTH_LONG).show();
                else
                    silencer.setNextSilenceAlarm(myCourse);
            }
            else {
                Toast.makeText(context,"Event type unknown.",Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(context,"Aim of silence service couldn't passed to receiver",Toast.LENGTH_LONG).show();
        }
    }
}
