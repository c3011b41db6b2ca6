/*
 * Shows and stores the app's silencing and notification settings in the private "settings"
 * preferences, which SilenceReceiver reads when an alarm fires. onCreate loads the three flags,
 * each defaulting to true, into switches. It then attaches listeners that write each change back
 * through one shared editor. onResume shows or hides the button that leads to the system screen
 * for Do Not Disturb access, and clickButton opens that screen.
 */
package pritevel.calendroid;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.Toast;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and reused by all three listeners; each listener calls apply, which
     * writes in the background without blocking the UI.
     */
    private SharedPreferences.Editor editor;
    private Button givePermButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        SharedPreferences newPreferences=getSharedPreferences("settings",MODE_PRIVATE);
        boolean notificationsOn=newPreferences.getBoolean("notificationsOn",true);
        boolean eventSilencing=newPreferences.getBoolean("eventSilencingOn",true);
        boolean courseSilencing=newPreferences.getBoolean("courseSilencingOn",true);
        editor=newPreferences.edit();

        Switch eventSilencingSwitch=(Switch)findViewById(R.id.eventSilencing);
        Switch courseSilencingSwitch=(Switch)findViewById(R.id.courseSilencing);
        Switch notificationsOnSwitch=(Switch)findViewById(R.id.notificationsOnSwitch);
        givePermButton=(Button)findViewById(R.id.givePermissionButton);

        // The stored states are set before any listener is attached, so loading them does not
        // write back to preferences or show the toast.
        notificationsOnSwitch.setChecked(notificationsOn);
        eventSilencingSwitch.setChecked(eventSilencing);
        courseSilencingSwitch.setChecked(courseSilencing);


        notificationsOnSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("notificationsOn",isChecked);
                editor.apply();
                if (!isChecked){
                    Toast.makeText(getApplicationContext(),"You won't receive notifications",Toast.LENGTH_SHORT).show();
                }
            }
        });

        eventSilencingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("eventSilencingOn",isChecked);
                editor.apply();
            }
        });

        courseSilencingSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editor.putBoolean("courseSilencingOn",isChecked);
                editor.apply();
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so after the user grants access in system settings and
        // returns, the button disappears. Before Android M there is no such access to ask for, so
        // the button is always hidden there.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
            givePermButton.setVisibility(View.GONE);
        }
        else {
            NotificationManager notificationManager =
                    (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager.isNotificationPolicyAccessGranted()){
                givePermButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Click handler that takes the clicked view; only the permission button is handled, and any
     * other id falls through the switch with no effect.
     */
    public void clickButton(View v){
        switch (v.getId()){
            case R.id.givePermissionButton:
                try {
                    Intent intent = new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    startActivity(intent);
                }
                catch (Exception e){
                    Toast.makeText(getApplicationContext(),"Bilkent Calendar couldn't opened settings",Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(),"Please go to Settings/Sound/Do Not Disturb",Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(),"And add Bilkent Calendar to exceptions",Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
