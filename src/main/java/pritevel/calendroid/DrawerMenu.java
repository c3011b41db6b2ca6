/*
 * Home screen with a navigation drawer that shows the nearest upcoming user event and today's food
 * menu, read from a locally stored text file, and lets the user pick one of two menu types.
 * onCreate binds the views, may ask for do-not-disturb access, and wires the radio group so each
 * choice is written to the "settings" preferences. When the stored version code differs from the
 * installed one, it also registers silence and notification alarms. onStart refreshes the event
 * card and restores the saved menu choice. The update button runs HtmlParser.updateFoodMenu on a
 * background thread and then redraws the menu for the type that was selected when the task
 * started.
 */
package pritevel.calendroid;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DrawerMenu extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private TextView closestEventName;
    private TextView closestEventPlace;
    private TextView closestEventRepeat;
    private TextView closestEventTime;
    private TextView noEventText;
    private TextView todaysMenuText;
    private TextView todaysMenuNutrition, eatingHoursText;
    private LinearLayout closestUserEventLayout, todaysMenuDetails;
    private Button updateFoodMenuButton;
    private RadioGroup menuGroup;
    /**
     * Both the menu-type listener and the permission dialog buttons write through this one editor,
     * which is created once in onCreate; each write is followed by apply.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Holds FIX_MENU or ALTERNATIVE_MENU; it is set by the radio listener and onStart, and is read
     * by onResume and the update button.
     */
    private int foodMenuType;

    /**
     * These values are stored under PREFERRED_FOOD_MENU_TYPE; setTodaysFood treats any value other
     * than FIX_MENU as the alternative file.
     */
    public static final int FIX_MENU = 0;
    public static final int ALTERNATIVE_MENU = 1;

    /**
     * The end of lunch, 14.30, matches the cutoff that setTodaysFood uses to switch the fixed menu
     * to dinner.
     */
    private static final String LUNCH_TIME = "Lunch Time: 11.30-14.30";
    private static final String DINNER_TIME = "Dinner Time: 17.00-20.00";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer_menu);
        // The "settings" file is shared with the version-code and menu-type keys below.
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        // This must come after preferences is assigned because it reads the doNotShowAgain flag;
        // its dialog buttons use editor, which is assigned further down but only touched once the
        // user taps a button.
        askForDoNotDisturbAccess();
        closestEventName = (TextView) findViewById(R.id.closestEventName);
        closestEventPlace = (TextView) findViewById(R.id.closestEventPlace);
        closestEventRepeat = (TextView) findViewById(R.id.closestEventRepeat);
        closestEventTime = (TextView) findViewById(R.id.closestEventRemainingTime);
        noEventText = (TextView) findViewById(R.id.closestEventText);
        todaysMenuText = (TextView) findViewById(R.id.todaysMenuText);
        todaysMenuNutrition = (TextView) findViewById(R.id.todaysMenuNutrition);
        closestUserEventLayout = (LinearLayout) findViewById(R.id.closestEventDetails);
        updateFoodMenuButton = (Button) findViewById(R.id.updateFoodMenuButton);
        todaysMenuDetails = (LinearLayout) findViewById(R.id.todaysMenuDetails);
        menuGroup = (RadioGroup) findViewById(R.id.foodGroup);
        eatingHoursText = (TextView) findViewById(R.id.eatingHoursText);
        todaysMenuText.setAllCaps(false);
        editor = preferences.edit();

        // menuGroup.check in onStart also fires this listener when the selection actually changes,
        // so restoring the saved choice reloads the menu and writes back the same value.
        menuGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This reads the group's current selection instead of checkedId; any button other
                // than fixButton counts as the alternative menu.
                if (menuGroup.getCheckedRadioButtonId() == R.id.fixButton) {
                    foodMenuType = FIX_MENU;
                    setTodaysFood(FIX_MENU);
                    editor.putInt("PREFERRED_FOOD_MENU_TYPE", FIX_MENU);
                } else {
                    foodMenuType = ALTERNATIVE_MENU;
                    setTodaysFood(ALTERNATIVE_MENU);
                    editor.putInt("PREFERRED_FOOD_MENU_TYPE", ALTERNATIVE_MENU);
                }
                editor.apply();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // On a first run no code is stored, so the -1 default differs and alarms are set; saving
        // the code afterwards limits this to launches after an install or upgrade, unless the save
        // fails.
        boolean isUpdated = isAppUpdated(getApplicationContext());
        if( isUpdated ) {
            setAllAlarms();
            saveVersionCode(getApplicationContext());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to this screen, so the card reflects events added elsewhere
        // in the app.
        ArrayList<Event> upcomingUserEvents = EventList.getUpcomingEvents(getApplicationContext(), Event.EVENT_TYPE_USER_EVENTS);

        // getClosestEvent needs a non-empty list, so the empty case must be handled here, before
        // it is called.
        if(upcomingUserEvents.size() == 0) {
            closestUserEventLayout.setVisibility(View.GONE);
            noEventText.setVisibility(View.VISIBLE);
        }
        else {
            noEventText.setVisibility(View.GONE);
            closestUserEventLayout.setVisibility(View.VISIBLE);
            Event closestUserEvent = getClosestEvent(upcomingUserEvents);
            closestEventName.setText(closestUserEvent.getName());
            closestEventPlace.setText(closestUserEvent.getPlace());
            closestEventRepeat.setText(closestUserEvent.getTypeAsString());
            closestEventTime.setText(closestUserEvent.getRemainingTime());
        }

        // The default is FIX_MENU. Any stored value other than FIX_MENU is treated as the
        // alternative menu.
        foodMenuType = getSharedPreferences("settings", MODE_PRIVATE)
                .getInt("PREFERRED_FOOD_MENU_TYPE", FIX_MENU);

        // Restoring the radio selection keeps the visible choice consistent with the file that
        // setTodaysFood reads.
        if(foodMenuType == FIX_MENU)
            menuGroup.check(R.id.fixButton);
        else
            menuGroup.check(R.id.alternativeButton);

        setTodaysFood(foodMenuType);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs again right after onStart, so the lunch-to-dinner switch reflects the current
        // time whenever the screen comes back.
        setTodaysFood(foodMenuType);
    }

    public void clickButton(View v) {
        // The current foodMenuType is passed along so the task redraws the same menu once the
        // update finishes.
        if(v.getId() == R.id.updateFoodMenuButton) {
            UpdateFoodMenuTask updateTask = new UpdateFoodMenuTask();
            updateTask.execute(foodMenuType);
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first; only when it is already closed does back leave the
        // activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.drawer_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean isSelected = false;

        int id = item.getItemId();

        // Only the settings item is handled here; other ids fall back to the superclass, whose
        // result is returned.
        if (id == R.id.action_settings) {
            Intent nextScreen = new Intent(this, SettingsActivity.class);
            startActivity(nextScreen);
            isSelected = true;
        }
        else
            isSelected = super.onOptionsItemSelected(item);

        return isSelected;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // The drawer is closed before launching, so it is shut when the user returns; unrecognised
        // ids still return true.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        if (id == R.id.nav_calendar) {
            Intent nextScreen = new Intent(this, CalendarActivity.class);
            startActivity(nextScreen);
        }
        else if (id == R.id.nav_add_course) {
            Intent nextScreen = new Intent(this, AddCourseActivity.class);
            startActivity(nextScreen);
        }
        else if (id == R.id.nav_upcoming_events) {
            Intent nextScreen = new Intent(this, UpcomingEventsActivity.class);
            startActivity(nextScreen);
        }
        else if( id == R.id.nav_preferences) {
            Intent nextScreen = new Intent(this, SettingsActivity.class);
            startActivity(nextScreen);
        }

        return true;
    }

    /**
     * The Integer parameter is the menu type, passed through unchanged as the result, and the
     * String progress channel carries only error messages to the UI thread.
     */
    private class UpdateFoodMenuTask extends AsyncTask<Integer, String, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            // This runs off the UI thread. An exception is caught and its message published, but
            // the menu type is still returned, so onPostExecute redraws even after a failure; a
            // still-missing file then leaves the update button showing.
            HtmlParser htmlParser = new HtmlParser(getApplicationContext());
            try {
                htmlParser.updateFoodMenu();
            }
            catch (Exception e) {
                publishProgress(e.getMessage());
            }
            return params[0];
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // Runs on the UI thread with the message of the failed download.
            Toast.makeText(getApplicationContext(), "Couldn't update the food menu: " + values[0], Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the UI thread, so setTodaysFood can touch the views directly.
            setTodaysFood(result);
        }
    }

    /**
     * Below Marshmallow nothing is asked. On newer versions, a dialog appears only while policy
     * access is missing and the user has not ticked the checkbox; once it is ticked, two toasts
     * appear instead on every onCreate without access.
     */
    private void askForDoNotDisturbAccess() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            ; // Do Nothing
        else {
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

            if( !notificationManager.isNotificationPolicyAccessGranted()  ) {
                boolean doNotShowAgain = preferences.getBoolean("doNotShowAgain", false);
                if( !doNotShowAgain ) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                    View doNotShowAgainLayout = LayoutInflater.from(this)
                            .inflate(R.layout.do_not_show_again_box, null);
                    final CheckBox dontShowAgain = (CheckBox) doNotShowAgainLayout.findViewById(R.id.doNotShowAgainBox);
                    dialogBuilder.setView(doNotShowAgainLayout);
                    dialogBuilder.setTitle("Bilkent Calendar needs permission");
                    dialogBuilder.setMessage("Bilkent calendar needs access to do not disturb mode to change your ring mode during events and course hours.");
                    // The positive button is labelled Cancel and only saves the checkbox state.
                    dialogBuilder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            boolean doNotShowAgain = dontShowAgain.isChecked();
                            editor.putBoolean("doNotShowAgain", doNotShowAgain);
                            editor.apply();
                        }
                    });
                    dialogBuilder.setNegativeButton("Go to settings", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            askForDoNotDisturbAccess();
                            boolean doNotShowAgain = dontShowAgain.isChecked();
                            editor.putBoolean("doNotShowAgain", doNotShowAgain);
                            editor.apply();
                            try {
                                // If no activity handles this settings action, startActivity
                                // throws, and the catch falls back to toasts describing the manual
                                // path.
                                Intent intent = new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS");
                                startActivity(intent);
                            }
                            catch(Exception e) {
                                Toast.makeText(getApplicationContext(), "Bilkent Calendar couldn't opened settings", Toast.LENGTH_LONG).show();
                                Toast.makeText(getApplicationContext(), "Please go to Settings/Sound/Do Not Disturb", Toast.LENGTH_LONG).show();
                                Toast.makeText(getApplicationContext(), "And add Bilkent Calendar to exceptions", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    dialogBuilder.show();
                }
                else {
                    Toast.makeText(getApplicationContext(), "Bilkent calendar will not be able to change your ringtone.", Toast.LENGTH_LONG).show();
                    Toast.makeText(getApplicationContext(), "You can give permission to app to change your ringtone from preferences.", Toast.LENGTH_LONG).show();
                }

            }
        }
    }

    /**
     * This does a linear scan that keeps the smallest event by compareTo, replacing the candidate
     * only when it compares greater, so on ties the earlier list entry wins. It throws on an empty
     * list because get(0) is called unconditionally.
     */
    private Event getClosestEvent(ArrayList<Event> upcomingEvents) {
        Event closestEvent = upcomingEvents.get(0);
        for( int i = 1; i < upcomingEvents.size(); i++ )
            if(closestEvent.compareTo(upcomingEvents.get(i)) > 0)
                closestEvent = upcomingEvents.get(i);

        return closestEvent;
    }

    /**
     * Each file line is split on '*': the first space-separated token of part 0 is a dd.MM.yyyy
     * date, part 1 is the menu HTML, and part 2 is the nutrition HTML, read only for the fixed
     * menu. Any exception, such as a missing file or a line with too few parts, hides the details
     * and shows the update button.
     */
    private void setTodaysFood(int menuType) {
        try {
            InputStream is;
            if(menuType == FIX_MENU)
                is = getApplicationContext().openFileInput("fixFoodMenu.txt");
            else
                is = getApplicationContext().openFileInput("alternativeFoodMenu.txt");

            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            String line;
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minutes = calendar.get(Calendar.MINUTE);
            boolean skip = false;
            eatingHoursText.setText(LUNCH_TIME);
            // Only the fixed menu switches to dinner. At 15:10 the hour 15 is above 14, so skip is
            // set; at 14:45 the minutes 45 are above 30, so skip is set; at 14:20 neither holds
            // and lunch is shown.
            if(menuType == FIX_MENU) {
                if(hour > 14) {
                    skip = true;
                    eatingHoursText.setText(DINNER_TIME);
                }
                else if(hour == 14 && minutes > 30) {
                    skip = true;
                    eatingHoursText.setText(DINNER_TIME);
                }
            }
            while ((line = reader.readLine()) != null) {
                String[] menu = line.split("\\*");
                String dateStr = menu[0].split(" ")[0];
                // The date taken from the file is overwritten with today's date, formatted in the
                // same pattern, and compared against the file's token below.
                Date todaysDate = calendar.getTime();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    dateStr = dateFormat.format(todaysDate);
                }
                catch (Exception e) {
                    dateStr = null;
                    Toast.makeText(getApplicationContext(), "Date couldn't parsed", Toast.LENGTH_SHORT).show();
                }


                // When skip is set, the first line dated today, the lunch entry, is passed over
                // and skip is cleared, so the second line for today, the dinner entry, is shown.
                // If there is no second line, the loop ends with the update button visible.
                if(dateStr.equals(menu[0].split(" ")[0]) ) {
                    if( !skip ) {
                        todaysMenuDetails.setVisibility(View.VISIBLE);
                        todaysMenuText.setText(getFormattedHtmlText(menu[1]));
                        if(menuType == FIX_MENU) {
                            todaysMenuNutrition.setText(getFormattedHtmlText(menu[2]));
                            todaysMenuNutrition.setVisibility(View.VISIBLE);
                        }
                        else
                            todaysMenuNutrition.setVisibility(View.GONE);
                        updateFoodMenuButton.setVisibility(View.GONE);
                        // The reader is closed here because the early return bypasses the close
                        // after the loop.
                        reader.close();
                        return;
                    }
                    else
                        skip = false;
                }
            }
            reader.close();
            // Reaching this point means no line for today could be shown, so the user is offered
            // the update button.
            todaysMenuDetails.setVisibility(View.GONE);
            updateFoodMenuButton.setVisibility(View.VISIBLE);
        }
        catch (Exception e) {
            todaysMenuDetails.setVisibility(View.GONE);
            updateFoodMenuButton.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    private Spanned getFormattedHtmlText(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        else
            return Html.fromHtml(text);
    }

    /**
     * Failures are swallowed, so the stored code stays stale and isAppUpdated keeps returning
     * true, which sets the alarms again on later launches.
     */
    private void saveVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            SharedPreferences preferences = getSharedPreferences("settings", MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("PREVIOUS_VERSION_CODE", versionCode);
            editor.apply();
        }
        catch (Exception e) {

        }
    }

    /**
     * This returns true whenever the stored code differs from the installed one, including the -1
     * default when nothing was saved. A failed package lookup also returns true, so setAllAlarms
     * still runs.
     */
    private boolean isAppUpdated(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int versionCode = pInfo.versionCode;
            int prevVersionCode = getSharedPreferences("settings", MODE_PRIVATE)
                    .getInt("PREVIOUS_VERSION_CODE", -1);
            if( prevVersionCode == versionCode ) // same versions
                return false;
            else
                return true;

        }
        catch (Exception e) {
            return true;
        }

    }

    /**
     * For upcoming user events, silence and notification alarms are each set only when that
     * event's flag is on. Every course in Course.getMyCourses gets a silence alarm with no flag
     * check.
     */
    private void setAllAlarms() {
        Context context = getApplicationContext();
        Silencer silencer = new Silencer(context);
        NotificationSetter notificationSetter = new NotificationSetter(context);

        ArrayList<Event> upcomingEvents;

        upcomingEvents = EventList.getUpcomingEvents(context, Event.EVENT_TYPE_USER_EVENTS);
        for( int i = 0; i < upcomingEvents.size(); i++ ) {
            Event curEvent = upcomingEvents.get(i);

            if( curEvent.isSilentModeOn() )
                silencer.setNextSilenceAlarm(curEvent);

            if( curEvent.isNotificationOn() )
                notificationSetter.setNotification(curEvent);
        }


        ArrayList<Course> userCourses = Course.getMyCourses(context);

        for( int i = 0; i < userCourses.size(); i++ ) {
            Course curCourse = userCourses.get(i);
            silencer.setNextSilenceAlarm(curCourse);
        }
    }
}
