package pritevel.calendroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Lets the user pick a subject in the first spinner and one of its course codes in the second.
 * Taken courses are shown in eight fixed slots at the bottom. Slot i is a TextView paired with the
 * delete button at the same index.
 */
public class AddCourseActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private Spinner subjectSpinner;
    private Spinner codeSpinner;

    private ArrayList<TextView> textViews;
    private ArrayList<ImageButton> deleteButtons;

    /**
     * Must equal the number of slots in textViews and deleteButtons, since slot lookups use
     * coursesTaken as an index.
     */
    public final int MAX_COURSE = 8;
    /**
     * Slots 0 to coursesTaken - 1 are filled and visible, and coursesTaken is the next free slot.
     */
    private int coursesTaken = 0;

    private Silencer silencer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_course);

        silencer = new Silencer(getApplicationContext());

        // First initialize the TextViews for user's courses at the bottom
        textViews = new ArrayList<TextView>();
        // Order matters: index i here must match deleteButtons index i and the delete case that
        // passes i in imageButtonOnClick.
        textViews.add((TextView) findViewById(R.id.course1));
        textViews.add((TextView) findViewById(R.id.course2));
        textViews.add((TextView) findViewById(R.id.course3));
        textViews.add((TextView) findViewById(R.id.course4));
        textViews.add((TextView) findViewById(R.id.course5));
        textViews.add((TextView) findViewById(R.id.course6));
        textViews.add((TextView) findViewById(R.id.course7));
        textViews.add((TextView) findViewById(R.id.course8));

        // Also initialize their associated ImageButtons
        deleteButtons = new ArrayList<ImageButton>();
        deleteButtons.add((ImageButton) findViewById(R.id.delete1));
        deleteButtons.add((ImageButton) findViewById(R.id.delete2));
        deleteButtons.add((ImageButton) findViewById(R.id.delete3));
        deleteButtons.add((ImageButton) findViewById(R.id.delete4));
        deleteButtons.add((ImageButton) findViewById(R.id.delete5));
        deleteButtons.add((ImageButton) findViewById(R.id.delete6));
        deleteButtons.add((ImageButton) findViewById(R.id.delete7));
        deleteButtons.add((ImageButton) findViewById(R.id.delete8));

        // Initialize the spinners for courses
        subjectSpinner = (Spinner) findViewById(R.id.spinner);
        codeSpinner = (Spinner) findViewById(R.id.spinner2);
        // These strings are passed as course names to the Course lookups, and the chosen one is
        // shown as the first word of a slot line.
        String courseNames[] = {"ACC", "ADA", "AMER", "ARCH", "BF", "BIM", "BTE", "CAA",
                              "CAD", "CHEM", "CI", "CINT", "CITE", "COMD", "CS",
                              "CTE", "CTIS", "CTP", "DIR", "ECON", "EDEB", "EE",
                              "EEE", "EEPS", "ELIT", "ELS", "EM", "EMBA", "ENG",
                              "ETE", "ETS", "FA", "FRE", "FRP", "GE", "GER", "GIA",
                              "GRA", "HART", "HCIV", "HIST", "HISTR", "HUM", "IAED",
                              "IE", "IELTS", "IR", "ITA", "JAP", "LAUD", "LAW", "LNG",
                              "MAN", "MATH", "MBA", "MBG", "ME", "MIAPP", "MSC", "MSG",
                              "MSN", "MTE", "MUS", "MUSS", "NSC", "PE", "PHIL", "PHYS",
                              "PNT", "POLS", "PREP", "PSYC", "RUS", "SFL", "SOC", "SPA",
                              "TE", "TEFL", "THEA", "THM", "THR", "THS", "TOEFL", "TRIN",
                              "TRK", "TTP", "TURK"};
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, courseNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        subjectSpinner.setAdapter(adapter);
        // Only the subject spinner gets a listener; onItemSelected refills codeSpinner with that
        // subject's codes.
        subjectSpinner.setOnItemSelectedListener(this);

        // Display user's courses from internal file at the bottom
        ArrayList<Course> myCourses = Course.getMyCourses(getApplicationContext());
        if (myCourses != null) {
            String prevCourseLine = " ";
            for (int i = 0; i < myCourses.size(); i++) {
                Course curCourse = myCourses.get(i);
                String courseLine = curCourse.getCourseName() + " " + curCourse.getCourseCode();
                if (!courseLine.equals(prevCourseLine)) {
                    // Then it is a different course than the one before it, add the new course to view
                    textViews.get(coursesTaken).setText(courseLine);
                    textViews.get(coursesTaken).setVisibility(View.VISIBLE);
                    deleteButtons.get(coursesTaken).setVisibility(View.VISIBLE);
                    coursesTaken++;
                }
                prevCourseLine = courseLine;
            }
        }
    }

    /**
     * Returns false when any session of the new course has the same day and start hour as any
     * stored session. Minutes and end times are not compared. Returns true when nothing is stored
     * or the new list is empty.
     */
    private boolean areLectureHoursAvailable(ArrayList<Course> course) {
        ArrayList<Course> userCourses = Course.getMyCourses(getApplicationContext());
        if (userCourses != null) {
            for (int i = 0; i < course.size(); i++) {
                for (int j = 0; j < userCourses.size(); j++) {
                    if (course.get(i).getDayOfWeek().equals(userCourses.get(j).getDayOfWeek()) && course.get(i).getStartH() == userCourses.get(j).getStartH()) {
                        return false;
                    }
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Click handler for the add button. The slot is filled only after every session is written and
     * scheduled, because the catch returns before that.
     */
    public void addOnClick(View view) throws IOException {
        // Define variables by getting spinners' values
        String courseName = String.valueOf(subjectSpinner.getSelectedItem());
        String courseCode = codeSpinner.getSelectedItem().toString();

        // "No Course" is the placeholder that onItemSelected puts in codeSpinner when a subject
        // has no codes.
        if (courseCode.equals("No Course"))
            Toast.makeText(getApplicationContext(), "Please select a course first.", Toast.LENGTH_SHORT).show();
        else if (coursesTaken == MAX_COURSE) // If user has taken all 8 courses already
            Toast.makeText(getApplicationContext(), "You have taken all of the 8 different courses!", Toast.LENGTH_SHORT).show();
        else {
            String courseLine = courseName + " " + courseCode;

            // Write the course information to myCourses file
            try {
                // One Course per session. Re-adding a course already taken is refused by the
                // overlap check, since its sessions match the stored ones.
                ArrayList<Course> courses = Course.getCourseFromRaw(courseName, courseCode, getApplicationContext());

                if (!areLectureHoursAvailable(courses)) {
                    Toast.makeText(this, "This class has overlapping hours with your courses!", Toast.LENGTH_LONG).show();
                    return;
                }

                for (int i = 0; i < courses.size(); i++) {
                    Course coursePart = courses.get(i);
                    coursePart.appendCourseToText(this);

                    // Then add silence alarm to course
                    silencer.setNextSilenceAlarm(coursePart);
                }
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Error while adding course: " + courseName + courseCode + e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }

            // If write to myCourses was successful
            TextView newCourseView = textViews.get(coursesTaken);
            newCourseView.setText(courseLine);
            newCourseView.setVisibility(View.VISIBLE);
            deleteButtons.get(coursesTaken).setVisibility(View.VISIBLE);

            coursesTaken += 1;
        }
    }

    /**
     * Click handler for the delete buttons. The course is removed from storage first, because
     * removeFromUsersCourses reads the slot's text before shift overwrites it.
     */
    public void imageButtonOnClick(View view) {
        // First we find the correct course name + course code from which ImageButton is clicked
        switch (view.getId()) {
            case R.id.delete1:
                removeFromUsersCourses(0);
                shift(textViews, 0);
                break;
            case R.id.delete2:
                removeFromUsersCourses(1);
                shift(textViews, 1);
                break;
            case R.id.delete3:
                removeFromUsersCourses(2);
                shift(textViews, 2);
                break;
            case R.id.delete4:
                removeFromUsersCourses(3);
                shift(textViews, 3);
                break;
            case R.id.delete5:
                removeFromUsersCourses(4);
                shift(textViews, 4);
                break;
            case R.id.delete6:
                removeFromUsersCourses(5);
                shift(textViews, 5);
                break;
            case R.id.delete7:
                removeFromUsersCourses(6);
                shift(textViews, 6);
                break;
            case R.id.delete8:
                removeFromUsersCourses(7);
                shift(textViews, 7);
                break;
        }
        // Must run after shift, which uses the old count to find the last filled slot.
        coursesTaken--;
    }

    // Shift courses at index and later by one place
    private void shift(ArrayList<TextView> list, int index) {
        // Example with coursesTaken = 3 and index 0: slot 0 gets slot 1's text, slot 1 gets slot
        // 2's, and slot 2 is then hidden.
        for (int i = index; i < coursesTaken - 1; i++) {
            // Shift other courses to upper places
            list.get(i).setText(list.get(i + 1).getText());
        }

        // Hide last place
        if (coursesTaken > 0) {
            list.get(coursesTaken - 1).setVisibility(View.INVISIBLE);
            deleteButtons.get(coursesTaken - 1).setVisibility(View.INVISIBLE);
        }
    }

    // This method finds the correct ImageButton and removes its course line
    // from user's myCourses file; index in courseName array = index in deleteButtons array
    private void removeFromUsersCourses(int index) {
        // Initialize an empty arraylist, i.e. if an exception occurs, the user won't delete any course
        ArrayList<Course> courseToRemove = new ArrayList<Course>();
        try {

            // The subject is recovered from the line length, which assumes a 7-character code. For
            // example, a two-character name plus a space plus 7 characters gives 10. Names of two to
            // five characters, as the subject list offers, are covered.
            String textLine = "" + textViews.get(index).getText();
            if (textLine.length() == 10) { // It is a two-character code
                courseToRemove = Course.getCourseFromRaw(textLine.substring(0, 2), textLine.substring(3), this);
            } else {
                textLine = "" + textViews.get(index).getText();
                if (textLine.length() == 11) {
                    courseToRemove = Course.getCourseFromRaw(textLine.substring(0, 3), textLine.substring(4), this);
                } else {
                    textLine = "" + textViews.get(index).getText();
                    if (textLine.length() == 12) { // It is a four-character code
                        courseToRemove = Course.getCourseFromRaw(
                                textLine.substring(0, 4), textLine.substring(5), this);
                    } else if (textLine.length() == 13) { // It is a five-character code
                        courseToRemove = Course.getCourseFromRaw(
                                textLine.substring(0, 5), textLine.substring(6), this);
                    }
                }
            }
        } catch (Exception e) {
            // Show a toast message if something went wrong while deleting
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Each session's stored entry and its silence alarm are removed together.
        for(int i = 0; i < courseToRemove.size(); i++) {
            Course coursePart = courseToRemove.get(i);
            coursePart.removeCourseFromMyCourses(getApplicationContext());
            silencer.cancelSilenceAlarm(coursePart);
        }
    }

    public void viewScheduleOnClick(View view) {
        Intent intent = new Intent(this, CourseScheduleActivity.class);
        startActivity(intent);
    }

    @Override
    public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
        String courseName = String.valueOf(spinner.getSelectedItem());
        String courseCodes[] = Course.getCourseCodesfromRaw(courseName, getApplicationContext());

        // Keeps codeSpinner non-empty and gives addOnClick a value it recognises and refuses.
        if(courseCodes == null) {
            courseCodes = new String[1];
            courseCodes[0] = "No Course";
        }

        // A new adapter replaces the previous subject's codes completely.
        final ArrayAdapter<CharSequence> codeAdapter = new ArrayAdapter<CharSequence>(getApplicationContext(),
                android.R.layout.simple_spinner_item, courseCodes);
        codeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        codeSpinner.setAdapter(codeAdapter);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
