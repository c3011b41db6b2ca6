/*
 * Helpers shared by the Robolectric tests: application context, dates in the app's day form,
 * stored events, file access in the app's files directory, starting the main screen and listing
 * scheduled alarms. read, write and store all work in getFilesDir, so a test can seed a file,
 * start a screen, then inspect what the screen wrote. startMain and idle drain the main looper, so
 * work the activity posts has run before a test asserts.
 */
package pritevel.calendroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Shared test data: dates relative to today, stored events, files and scheduled alarms. */
final class Fixtures {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Today plus offset days as dd/MM/yyyy, the app's date form. */
    static String day(int offset) {
        Calendar cal = Calendar.getInstance();
        // The calendar rolls month and year as needed, so an offset of 1 on a month's last day
        // gives the next month's first day.
        cal.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(cal.getTime());
    }

    static Event store(String name, String date, int startH, int endH, int type,
                       boolean notify, boolean silent, int before) {
        // Fixed place "Room" and zero start and end minutes; the rest passes through, and the
        // event is appended by its own method, so the stored line has the app's own form.
        Event event = new Event(name, date, "Room", startH, 0, endH, 0, type, notify, silent, before);
        event.appendEventToText(app());
        return event;
    }

    static String read(String fileName) throws Exception {
        File file = new File(app().getFilesDir(), fileName);
        // A missing file reads as the empty string rather than throwing, so a test can check
        // content the app never created.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    static void write(String fileName, String text) throws Exception {
        // Files.write with no options creates or truncates, so the text replaces any earlier
        // content.
        Files.write(new File(app().getFilesDir(), fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the main screen as the launcher does and lets its queued work run. */
    static DrawerMenu startMain() {
        DrawerMenu main = Robolectric.buildActivity(DrawerMenu.class).setup().get();
        idle();
        return main;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every task due on the main looper; calling it after clicks and starts lets posted
        // work finish before assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<ScheduledAlarm> alarms() {
        // The shadow AlarmManager's record of alarms the app scheduled, which tests count.
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Fixtures() {
    }
}
