/*
 * Handles the broadcast that NotificationSetter's alarms send. It rebuilds the Event from the
 * bytes in EVENT_BYTES, posts a notification when both the event's own flag and the app-wide
 * notificationsOn setting allow it, and then has weekly and monthly events scheduled again.
 */
package pritevel.calendroid;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationSetter notificationSetter = new NotificationSetter(context);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // A missing setting counts as on.
        boolean notificationsOn = sharedPreferences.getBoolean("notificationsOn", true);

        byte[] event = intent.getByteArrayExtra("EVENT_BYTES");
        Event eventToNotify = ParcelableUtil.unmarshall(event, Event.CREATOR);
        if(eventToNotify.isNotificationOn() && notificationsOn)
        {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                            .setContentTitle("Bilkent Calendar")
                            .setContentText(eventToNotify.getNotification());
            // The fixed id 0 makes each new notification replace the one still shown, so at most
            // one from this receiver is visible at a time.
            mNotificationManager.notify(0, mBuilder.build());
        }

        // Rescheduling is not gated by either notification flag, so a recurring event keeps its
        // alarm chain even while notifications are off.
        int typeOfEvent = eventToNotify.getTypeOfEvent();
        //if the event is a recurrent one, its next notification should be scheduled
        if(typeOfEvent == Event.EVENT_TYPE_WEEKLY || typeOfEvent == Event.EVENT_TYPE_MONTHLY)
        {
            notificationSetter.setNotification(eventToNotify);
        }
    }
}
