/*
 * Exercises the course screens with Robolectric. It covers AddCourseActivity's subject and code
 * spinners, its Add and delete buttons and their effect on courses.txt and on the pending alarms.
 * It also covers the CourseScheduleActivity grid, ScheduleFragment colours, and Course's raw-file
 * and course-file helpers. The helpers below pick spinner items, find buttons by label and read
 * the latest toast, while write and read seed and check courses.txt. Each course line holds
 * subject, code, day, start, end and room, split by spaces.
 */
package pritevel.calendroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pritevel.calendroid.Fixtures.alarms;
import static pritevel.calendroid.Fixtures.app;
import static pritevel.calendroid.Fixtures.idle;
import static pritevel.calendroid.Fixtures.read;
import static pritevel.calendroid.Fixtures.write;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CoursesTest {

    private static AddCourseActivity open() {
        return Robolectric.buildActivity(AddCourseActivity.class).setup().get();
    }

    /**
     * Selects the subject by its label and runs idle() so the code spinner is filled for that
     * subject first, then selects the code by index; for CS, index 0 is 101-001 and index 2 is
     * 102-001.
     */
    private static void choose(AddCourseActivity screen, String subject, int code) {
        Spinner subjects = screen.findViewById(R.id.spinner);
        for (int i = 0; i < subjects.getCount(); i++)
            if (subjects.getItemAtPosition(i).equals(subject))
                subjects.setSelection(i);
        idle();
        ((Spinner) screen.findViewById(R.id.spinner2)).setSelection(code);
    }

    /**
     * Depth-first search of the view tree for a Button with exactly this label; returns null if
     * none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text))
            return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    private static String add(AddCourseActivity screen, String subject, int code) {
        choose(screen, subject, code);
        button(screen.getWindow().getDecorView(), "Add").performClick();
        // Returns the latest toast, which for a refused add holds the reason.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String slot(AddCourseActivity screen, int id) {
        TextView slot = screen.findViewById(id);
        // Hidden slots read as empty, so a hidden slot that still holds text counts as empty.
        return slot.getVisibility() == View.VISIBLE ? slot.getText().toString() : "";
    }

    @Test
    public void subjectFillsTheCodeSpinnerFromItsRawFile() throws Exception {
        AddCourseActivity screen = open();
        choose(screen, "CS", 0);
        Spinner codes = screen.findViewById(R.id.spinner2);
        assertEquals(3, codes.getCount());
        assertEquals("102-001", codes.getItemAtPosition(2));

        // ACC's code spinner holds only No Course, so Add is refused and nothing is written.
        assertEquals("Please select a course first.", add(screen, "ACC", 0));
        assertEquals("No Course", codes.getSelectedItem());
        assertEquals("", read("courses.txt"));
    }

    @Test
    public void addStoresEverySessionAndRefusesOverlapsAndANinthCourse() throws Exception {
        AddCourseActivity screen = open();
        add(screen, "CS", 0);
        // CS 101-001 has two weekly sessions. Each is stored as its own line and gets a start and
        // an end alarm, giving 4 alarms.
        assertEquals("CS 101-001 MON 08.30 10.20 EB-101\nCS 101-001 WED 10.30 12.20 EB-101\n", read("courses.txt"));
        assertEquals("CS 101-001", slot(screen, R.id.course1));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.delete1).getVisibility());
        assertEquals(4, alarms().size());

        // MATH 101-001 clashes with a CS session, so no line and no slot are added.
        assertEquals("This class has overlapping hours with your courses!", add(screen, "MATH", 0));
        assertEquals(2, Course.getMyCourses(app()).size());
        assertEquals("", slot(screen, R.id.course2));

        // Eight distinct ECON courses are written straight to the file, bypassing the overlap
        // check among themselves, so they fill every slot of a fresh screen.
        StringBuilder eight = new StringBuilder();
        for (int i = 1; i <= 8; i++)
            eight.append("ECON 10" + i + "-001 TUE 0" + i + ".30 09.20 A-130\n");
        write("courses.txt", eight.toString());
        screen = open();
        assertEquals("ECON 108-001", slot(screen, R.id.course8));
        assertEquals("You have taken all of the 8 different courses!", add(screen, "PHYS", 0));
        assertEquals(8, Course.getMyCourses(app()).size());
    }

    @Test
    public void deleteRemovesTheCourseAndItsAlarmsAndMovesTheSlotsUp() throws Exception {
        AddCourseActivity screen = open();
        add(screen, "CS", 0);
        add(screen, "PHYS", 0);
        assertEquals("PHYS 101-001", slot(screen, R.id.course2));
        // Two courses with two sessions each give 8 alarms.
        assertEquals(8, alarms().size());

        // Deleting slot 1 drops both CS lines and their 4 alarms; PHYS moves up to slot 1, and
        // slot 2's delete button hides.
        screen.findViewById(R.id.delete1).performClick();
        assertEquals("PHYS 101-001 WED 13.30 15.20 SB-Z01\nPHYS 101-001 FRI 15.30 17.20 SB-Z01\n", read("courses.txt"));
        assertEquals(4, alarms().size());
        assertEquals("PHYS 101-001", slot(screen, R.id.course1));
        assertEquals("", slot(screen, R.id.course2));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.delete2).getVisibility());
        // A re-added course takes the next free slot, here slot 2.
        add(screen, "CS", 0);
        assertEquals("CS 101-001", slot(screen, R.id.course2));

        // a five-letter subject's course is removed too
        add(screen, "HISTR", 0);
        // PHYS, CS and HISTR with two sessions each give 12 alarms, and deleting slot 3 removes
        // HISTR's 4.
        assertEquals(12, alarms().size());
        screen.findViewById(R.id.delete3).performClick();
        assertFalse(read("courses.txt").contains("HISTR"));
        assertEquals(8, alarms().size());
    }

    @Test
    public void scheduleShowsEachCourseInItsCellsWithItsOwnColour() throws Exception {
        AddCourseActivity screen = open();
        add(screen, "CS", 0);
        add(screen, "MATH", 1);
        button(screen.getWindow().getDecorView(), "Schedule").performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        CourseScheduleActivity grid = Robolectric.buildActivity(CourseScheduleActivity.class, intent).setup().get();

        // Colours follow course order: the first course takes rainbow[0] and the second takes
        // rainbow[1].
        int[] rainbow = app().getResources().getIntArray(R.array.rainbow);
        assertEquals(8, rainbow.length);
        // Each pair is a cell id and the course it should show, 0 for CS and 1 for MATH. The cells
        // imply hourly rows from 08:30, so CS's Monday 08.30-10.20 fills mon1 and mon2, and MATH's
        // Friday 13.30-15.20 fills fri6 and fri7.
        int[][] cells = {{R.id.mon1, 0}, {R.id.mon2, 0}, {R.id.wed3, 0}, {R.id.tue1, 1}, {R.id.fri6, 1}, {R.id.fri7, 1}};
        for (int[] cell : cells) {
            TextView view = grid.findViewById(cell[0]);
            assertEquals(cell[1] == 0 ? "CS\n101-001\nEB-101" : "MATH\n102-001\nSA-Z02", view.getText().toString());
            assertEquals(rainbow[cell[1]], colour(view));
            // the cell's three lines lie wholly inside its row
            assertTrue(view.getTop() >= 0 && view.getBottom() <= ((View) view.getParent()).getHeight());
        }
        // Nothing is scheduled on Thursday morning, so thu1 stays blank.
        assertEquals("", ((TextView) grid.findViewById(R.id.thu1)).getText().toString());

        // a course listed again after another keeps its own colour
        write("courses.txt", INTERLEAVED);
        // Built without an intent, the grid reads the interleaved file, and the second CS line
        // must keep CS's first colour rather than take a third one.
        grid = Robolectric.buildActivity(CourseScheduleActivity.class).setup().get();
        assertEquals(rainbow[0], colour(grid.findViewById(R.id.wed3)));
    }

    /**
     * CS, then MATH, then CS again, so giving a colour to each line would differ from giving a
     * colour to each course.
     */
    private static final String INTERLEAVED = "CS 101-001 MON 08.30 10.20 EB-101\nMATH 102-001 TUE 08.30 10.20 SA-Z02\n"
            + "CS 101-001 WED 10.30 12.20 EB-101\n";

    private static int colour(View cell) {
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    @Test
    public void scheduleFragmentKeepsEachCourseColourWhenItsViewIsMadeAgain() throws Exception {
        write("courses.txt", INTERLEAVED);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ScheduleFragment fragment = new ScheduleFragment();
        // commitNow attaches the fragment at once, so its view exists for the first pass.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        int[] rainbow = app().getResources().getIntArray(R.array.rainbow);
        for (int pass = 0; pass < 2; pass++) {
            assertEquals(rainbow[0], colour(fragment.getView().findViewById(R.id.wed3)));
            assertEquals(rainbow[1], colour(fragment.getView().findViewById(R.id.tue1)));
            // Detaching and attaching again remakes the fragment's view, and the second pass
            // checks that view.
            host.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            host.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        }
    }

    @Test
    public void rawFilesAndTheCourseFileRoundTrip() throws Exception {
        assertArrayEquals(new String[]{"101-001", "102-001"}, Course.getCourseCodesfromRaw("MATH", app()));
        // A subject without a raw file gives null for both codes and sessions.
        assertNull(Course.getCourseCodesfromRaw("GER", app()));
        ArrayList<Course> sessions = Course.getCourseFromRaw("CS", "101-002", app());
        assertEquals(Arrays.asList(new Course("CS", "101-002", "TUE", 13, 30, 15, 20, "EB-102"),
                new Course("CS", "101-002", "THU", 15, 30, 17, 20, "EB-102")), sessions);
        assertNull(Course.getCourseFromRaw("GER", "101-001", app()));

        for (Course session : sessions)
            session.appendCourseToText(app());
        // Appending each session and reading the file back gives equal courses in the same order.
        assertEquals(sessions, Course.getMyCourses(app()));
        sessions.get(0).removeCourseFromMyCourses(app());
        assertEquals(sessions.subList(1, 2), Course.getMyCourses(app()));

        // a malformed line is skipped, and a removal keeps the courses after it
        write("courses.txt", "CS 101-002 TUE 13.30 15.20 EB-102\nbroken\nCS 101-002 THU 15.30 17.20 EB-102\n");
        assertEquals(sessions, Course.getMyCourses(app()));
        sessions.get(0).removeCourseFromMyCourses(app());
        // The rewrite keeps only the parsed courses, so the broken line is gone as well.
        assertEquals("CS 101-002 THU 15.30 17.20 EB-102\n", read("courses.txt"));
    }
}
