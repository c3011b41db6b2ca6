/*
 * Re-registers alarms with AlarmManager, which drops them on reboot. Each upcoming user event gets
 * a silence alarm and a notification alarm when its matching flag is on, and every stored course
 * gets a silence alarm.
 */
package pritevel.calendroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class OnBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Silencer silencer = new Silencer(context);
        NotificationSetter notificationSetter = new NotificationSetter(context);

        ArrayList<Event> upcomingEvents = EventList.getUpcomingEvents(context, Event.EVENT_TYPE_USER_EVENTS);
        for (int i = 0; i < upcomingEvents.size(); i++) {
            Event curEvent = upcomingEvents.get(i);

            if(curEvent.isSilentModeOn()) {
                silencer.setNextSilenceAlarm(curEvent);
            }

            if(curEvent.isNotificationOn()) {
                // Calling this again for an event that already has an alarm replaces it, because
                // the same date-and-start request code with FLAG_UPDATE_CURRENT matches the
                // existing PendingIntent.
                notificationSetter.setNotification(curEvent);
            }
        }

        ArrayList<Course> userCourses = Course.getMyCourses(context);
        for(int i = 0; i < userCourses.size(); i++)
        {
            Course curCourse = userCourses.get(i);
            // Courses get a silence alarm with no flag check.
            silencer.setNextSilenceAlarm(curCourse);
        }
    }
}
