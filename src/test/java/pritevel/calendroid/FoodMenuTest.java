package pritevel.calendroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pritevel.calendroid.Fixtures.app;
import static pritevel.calendroid.Fixtures.idle;
import static pritevel.calendroid.Fixtures.startMain;
import static pritevel.calendroid.Fixtures.read;
import static pritevel.calendroid.Fixtures.text;
import static pritevel.calendroid.Fixtures.write;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import webstub.WebStandIn;

@RunWith(RobolectricTestRunner.class)
public class FoodMenuTest {

    /**
     * A fresh folder per test, removed afterwards, so pages from one test never reach another.
     */
    @Rule
    public TemporaryFolder pages = new TemporaryFolder();
    private WebStandIn web;

    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    @Before
    public void startStandIn() throws Exception {
        web = new WebStandIn(pages.getRoot());
        web.useAsProxy();
        // Runs each AsyncTask's background work at once on the calling thread, so a click followed
        // by idle sees the finished download.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopStandIn() {
        web.stop();
    }

    private void page(String hostAndPath, String html) throws Exception {
        File file = new File(pages.getRoot(), hostAndPath);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), html.getBytes(StandardCharsets.UTF_8));
    }

    private static String today(int offset) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, offset);
        // Two-digit day, month, four-digit year, then the English weekday name, the form the menu
        // page and the menu files carry.
        return new SimpleDateFormat("dd.MM.yyyy EEEE", Locale.US).format(cal.getTime());
    }

    private static boolean dinnerHours() {
        Calendar now = Calendar.getInstance();
        // True from 14:31 on: at 14:30 exactly the minute test fails and lunch is expected; at
        // 15:00 the hour test alone gives dinner.
        return now.get(Calendar.HOUR_OF_DAY) > 14 || now.get(Calendar.HOUR_OF_DAY) == 14 && now.get(Calendar.MINUTE) > 30;
    }

    /**
     * A header row and then the given rows, so an empty format argument yields a table with no
     * data.
     */
    private static final String TABLE = "<table><tr><th>Date</th><th>Menu</th><th>Nutrition</th></tr>%s</table>";

    private static String menuPage() {
        String fixed = "";
        String alternative = "";
        // Offsets 0 and 1 give today and tomorrow; each day has a three-cell lunch row with the
        // date and a two-cell dinner row without a date.
        for (int offset = 0; offset <= 1; offset++) {
            fixed += "<tr><td>" + today(offset) + "</td><td>Lentil soup " + offset + "<br><b>Rice</b></td><td>Energy 850 kcal<br>Protein 30 g</td></tr>"
                    + "<tr><td>Chicken stew " + offset + "</td><td>Energy 920 kcal</td></tr>";
            alternative += "<tr><td>" + today(offset) + "</td><td>Pasta " + offset + "<br>Salad</td></tr>";
        }
        // Three empty tables come first, so the fixed menu sits in the fourth table and the
        // alternative in the fifth.
        return "<html><body>" + String.format(TABLE, "") + String.format(TABLE, "") + String.format(TABLE, "")
                + String.format(TABLE, fixed) + String.format(TABLE, alternative) + "</body></html>";
    }

    @Test
    public void updateButtonDownloadsTheMenuAndTheChoiceIsRemembered() throws Exception {
        page("kafemud.bilkent.edu.tr/monu_eng.html", menuPage());
        ActivityController<DrawerMenu> controller = Robolectric.buildActivity(DrawerMenu.class).setup();
        DrawerMenu main = controller.get();
        // With no menu file yet, the update button is shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.updateFoodMenuButton).getVisibility());
        main.findViewById(R.id.updateFoodMenuButton).performClick();
        idle();

        String[] fixed = read("fixFoodMenu.txt").split("\n");
        assertEquals(4, fixed.length);
        // a cell with line breaks stays on its day's line; a two-cell row is another dish of the date above it
        assertEquals(today(0) + "*Chicken stew 0*Energy 920 kcal", fixed[1]);
        assertEquals(today(1) + "*Lentil soup 1<br><b>Rice</b>*Energy 850 kcal<br>Protein 30 g", fixed[2]);
        // The second line of the alternative file is tomorrow's, and the split's last part keeps
        // the trailing newline, so the file ends with one.
        assertEquals(today(1) + "*Pasta 1<br>Salad\n", read("alternativeFoodMenu.txt").split("\n", 2)[1]);

        assertEquals(View.GONE, main.findViewById(R.id.updateFoodMenuButton).getVisibility());
        // On screen a <br> becomes a newline and the <b> tag is dropped, turning "Lentil soup
        // 0<br><b>Rice</b>" into "Lentil soup 0\nRice".
        assertEquals(dinnerHours() ? "Chicken stew 0" : "Lentil soup 0\nRice", text(main, R.id.todaysMenuText));
        assertEquals(View.VISIBLE, main.findViewById(R.id.todaysMenuNutrition).getVisibility());

        ((RadioButton) main.findViewById(R.id.alternativeButton)).performClick();
        assertEquals("Pasta 0\nSalad", text(main, R.id.todaysMenuText));
        // The alternative rows have no nutrition cell, so the nutrition view is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.todaysMenuNutrition).getVisibility());
        // a resume keeps the chosen menu
        controller.pause().resume();
        assertEquals("Pasta 0\nSalad", text(main, R.id.todaysMenuText));
        // A newly started screen still has the alternative checked, so the choice outlives the
        // activity.
        main = startMain();
        assertTrue(((RadioButton) main.findViewById(R.id.alternativeButton)).isChecked());
        assertEquals("Pasta 0\nSalad", text(main, R.id.todaysMenuText));
    }

    @Test
    public void fixedMenuShowsLunchBefore1430AndDinnerAfter() throws Exception {
        // Two lines for today: the first is read as lunch, the second as dinner.
        write("fixFoodMenu.txt", today(0) + "*Soup*Energy 1\n" + today(0) + "*Stew*Energy 2\n");
        ActivityController<DrawerMenu> controller = Robolectric.buildActivity(DrawerMenu.class).setup();
        DrawerMenu main = controller.get();
        TextView hours = main.findViewById(R.id.eatingHoursText);
        // The opposite of the expected text is set first, so the assertion below only passes if
        // resuming rewrote it.
        hours.setText(dinnerHours() ? "Lunch Time: 11.30-14.30" : "Dinner Time: 17.00-20.00");
        controller.pause().resume();
        assertEquals(dinnerHours() ? "Dinner Time: 17.00-20.00" : "Lunch Time: 11.30-14.30", hours.getText().toString());
        assertEquals(dinnerHours() ? "Stew" : "Soup", text(main, R.id.todaysMenuText));
    }

    @Test
    public void noMenuForTodayOrAnUnreachablePageLeavesTheUpdateButton() throws Exception {
        // Only tomorrow has a menu, so there is nothing to show today.
        write("fixFoodMenu.txt", today(1) + "*Soup*Energy 1\n" + today(1) + "*Stew*Energy 2\n");
        DrawerMenu main = startMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.updateFoodMenuButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.todaysMenuDetails).getVisibility());

        main.findViewById(R.id.updateFoodMenuButton).performClick();
        idle();
        // No page was written for this test, so the download fails; the file is left byte for byte
        // as it was and the button stays.
        assertEquals(today(1) + "*Soup*Energy 1\n" + today(1) + "*Stew*Energy 2\n", read("fixFoodMenu.txt"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.updateFoodMenuButton).getVisibility());
    }

    @Test
    public void academicCalendarImportAppendsSingleDatesAndRanges() throws Exception {
        String tables = "";
        // Four tables, each with three single-day rows for consecutive months and one row spanning
        // two dates.
        for (int table = 0; table < 4; table++) {
            String rows = "<tr><th>Date</th><th>Event</th></tr>";
            for (int month = table * 3; month < table * 3 + 3; month++)
                rows += "<tr><td>" + (month + 1) + " " + MONTHS[month] + " 2027, Monday</td><td>Day " + month + "</td></tr>";
            rows += "<tr><td>8 March 2027, Monday - 19 November 2027, Friday</td><td>Term " + table + "</td></tr>";
            tables += "<table>" + rows + "</table>";
        }
        page("w3.bilkent.edu.tr/bilkent/academic-calendar/index.html", "<html><body>" + tables + "</body></html>");
        write("academicevents.txt", "");
        new HtmlParser(app()).main(null);

        for (String line : read("academicevents.txt").split("\n"))
            assertEquals(9, line.split("\\*").length);
        // the lines are those EventList reads: read them back as stored events
        write("events.txt", read("academicevents.txt"));
        ArrayList<Event> events = EventList.getEventsFromText(app(), 0);
        // Twelve single days plus a start and an end for each of the four ranges make 20 events.
        assertEquals(20, events.size());
        for (int month = 0; month < 12; month++) {
            // Each table gives three single days and then its range's start and end, five events
            // per table; month 3 sits at 3 + 2 * 1 = 5, after table 0's start at 3 and end at 4.
            Event event = events.get(month + 2 * (month / 3));
            assertEquals("Day " + month, event.getName());
            assertEquals(String.format("%02d/%02d/2027", month + 1, month + 1), event.getInitializationDate());
            assertEquals(Event.EVENT_TYPE_ACADEMIC, event.getTypeOfEvent());
        }
        assertEquals("Start of Term 0", events.get(3).getName());
        assertEquals("08/03/2027", events.get(3).getInitializationDate());
        assertEquals("End of Term 0", events.get(4).getName());
        assertEquals("19/11/2027", events.get(4).getInitializationDate());

        // on the background thread that a download needs, a page short of tables ends in toasts
        page("w3.bilkent.edu.tr/bilkent/academic-calendar/index.html", "<html><body>" + tables.substring(0, tables.indexOf("</table>") + 8) + "</body></html>");
        write("academicevents.txt", "");
        Throwable[] failure = new Throwable[1];
        // A throwable raised on another thread never reaches the test, so it is caught into the
        // array and checked after join.
        Thread thread = new Thread(() -> {
            try {
                new HtmlParser(app()).main(null);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        thread.start();
        thread.join();
        // Runs what the thread posted to the main looper, so the toasts have been shown before
        // they are counted.
        idle();
        assertNull(failure[0]);
        // The one table left yields three single days and one start and end, five lines.
        assertEquals(5, read("academicevents.txt").split("\n").length);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void courseFileGeneratorPadsCodesAndWritesInTheFilesDirectory() throws Exception {
        // The first two rows are headers; in the course row the code and section are in the first
        // cell and the day, hours and room in the sixth.
        Document offerings = Jsoup.parse("<table><tr><td>Code</td></tr><tr><td>Course</td></tr><tr><td>CS 101-12 Algorithms</td>"
                + "<td></td><td></td><td></td><td></td><td>Mon 08.30-10.20 EB-101</td></tr></table>");
        Method createCourseFile = HtmlParser.class.getDeclaredMethod("createCourseFile", String.class, Document.class);
        createCourseFile.setAccessible(true);
        // The method is private, so it is made accessible and called with the department and the
        // parsed page.
        createCourseFile.invoke(new HtmlParser(app()), "CS", offerings);
        // Section 12 is padded to 012, the day is upper-cased, the hyphen between the hours
        // becomes a space, and the file is named after the lower-cased department.
        assertEquals("101-012 MON 08.30 10.20 EB-101\n", read("cs.txt"));
    }
}
