/*
 * On each broadcast it shows a toast and, on API 23 and later, a second toast telling whether the
 * app holds Do Not Disturb policy access; it changes no setting.
 */
package pritevel.calendroid;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

public class DoNotDisturbReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, "Do not disturb receiver calisti", Toast.LENGTH_SHORT).show();
        // isNotificationPolicyAccessGranted exists only from API 23, hence this version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notifManager.isNotificationPolicyAccessGranted()) {
                Toast.makeText(context, "access granted", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "access not granted", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
