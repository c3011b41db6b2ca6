/*
 * Draws a weekly course timetable by filling fixed cells of a layout grid from the user's saved
 * courses. onCreate loads the course list, then fillSchedule walks it once in list order. Each
 * course first gets a color index from the position where its name-and-code key was first stored,
 * and that index picks an entry of the rainbow color array. The course's day string and start hour
 * then choose two cells, which receive its name, code and place, that color, and visibility. The
 * fields courseCount and alternateColors carry this state between loop iterations, and
 * fillSchedule never resets courseCount, so a second call would start from the first call's count.
 */
package pritevel.calendroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Holds the loaded course list and the coloring state that fillSchedule updates as it walks that
 * list.
 */
public class CourseScheduleActivity extends AppCompatActivity {

    /**
     * Index into the rainbow color array. It starts at -1, and the first distinct course sets it
     * to 0 before any cell reads it.
     */
    private int alternateColors = -1;
    /**
     * Number of distinct course keys stored in coursesList so far, from 0 to 8; it starts at 0 by
     * Java default, and it also bounds the key search below.
     */
    private int courseCount;
    /**
     * Set in onCreate; fillSchedule reads it in list order, and that order decides which course
     * gets which color.
     */
    private ArrayList<Course> myCourses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_schedule);

        // Must be loaded before fillSchedule runs, since fillSchedule indexes this list; an empty
        // list leaves every cell as the layout declares it.
        myCourses = Course.getMyCourses(this);

        fillSchedule();
    }

    private void fillSchedule() {
        // Colors are indexed by the order in which course keys are first stored, so with 8
        // distinct courses this array needs at least 8 entries for indices 0 to 7.
        int[] colors = getResources().getIntArray(R.array.rainbow);
        Course course;
        int hour;
        String day;
        // Holds at most 8 keys. Once it is full, further distinct courses are not stored and keep
        // the color index of the course before them.
        String[] coursesList = new String[8];

        // Example: for course A on MON at 8, course B on TUE at 10 and A again on WED at 13, A is
        // stored at 0 and B at 1, so the MON and WED cells share color 0 and the TUE cells get
        // color 1.
        for (int i = 0; i < myCourses.size(); i++) {
            course = myCourses.get(i);
            boolean isAdded = false;
            // Name and code are joined without a separator, so the same course met again on
            // another day or hour yields the same key and reuses its color.
            String courseKey = course.getCourseName() + course.getCourseCode();

            // Linear search over the keys stored so far; it stops at the first match, whose
            // position is the course's color index.
            for (int k = 0; k < courseCount && !isAdded; k++) {
                // courseKey is never null, since string concatenation turns a null part into text,
                // so comparing it against an unfilled array slot simply gives false.
                if (courseKey.equals(coursesList[k])) {
                    isAdded = true;
                    alternateColors = k;
                }
            }
                
            // The cap of 8 keeps the write inside coursesList, so the color index never passes 7.
            if (!isAdded && courseCount < 8) {
                coursesList[courseCount++] = course.getCourseName() + course.getCourseCode();

                // A new key takes the next color, the position it is stored at.
                alternateColors = courseCount - 1;
            }

            // Each course fills two cells for its day and start hour; a day or hour not listed
            // below matches no case, so that course is drawn nowhere.
            TextView tView;

            // Day and hour are read once per course and pick the cell pair through the two nested
            // switches.
            day = course.getDayOfWeek();
            hour = course.getStartH();
            // A switch on a String throws NullPointerException when the value is null, so every
            // course needs a day; matching is case sensitive, so only the exact codes MON to FRI
            // are drawn.
            switch (day) {
                case "MON":
                    // Start hours map to cell pairs: 8 to cells 1 and 2, 10 to cells 3 and 4, 13
                    // to cells 6 and 7, and 15 to cells 8 and 9.
                    switch (hour) {
                        case 8:
                            // findViewById searches the layout set in onCreate; each ID used here
                            // must exist there, or tView is null and the next call throws.
                            tView = (TextView) findViewById(R.id.mon1);
                            // Cell text has three lines: the upper-cased name, then the code, then
                            // the place; both cells of a pair get the same text.
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            // alternateColors was set above for this same course, from either its
                            // earlier key position or its new one, so both cells of a pair share
                            // one color.
                            tView.setBackgroundColor(colors[alternateColors]);
                            // Cells are made visible only here, so a slot with no course keeps
                            // whatever visibility the layout gives it.
                            tView.setVisibility(View.VISIBLE);

                            tView = (TextView) findViewById(R.id.mon2);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setBackgroundColor(colors[alternateColors]);
                            tView.setVisibility(View.VISIBLE);
                            break;
                        case 10:
                            tView = (TextView) findViewById(R.id.mon3);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.mon4);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        // Hour 13 skips cell 5 and fills cells 6 and 7; no hour on any day fills
                        // cell 5.
                        case 13:
                            tView = (TextView) findViewById(R.id.mon6);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.mon7);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 15:
                            tView = (TextView) findViewById(R.id.mon8);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.mon9);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    // Ends the MON case; without it control would fall through into the TUE case
                    // and draw the same course again in Tuesday's cells.
                    break;
                // TUE to FRI repeat the Monday pattern with their own cell IDs; calling
                // setVisibility before setBackgroundColor, as these cases do, gives the same
                // result as the Monday order.
                case "TUE":
                    switch (hour) {
                        case 8:
                            tView = (TextView) findViewById(R.id.tue1);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.tue2);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 10:
                            tView = (TextView) findViewById(R.id.tue3);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.tue4);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 13:
                            tView = (TextView) findViewById(R.id.tue6);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.tue7);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 15:
                            tView = (TextView) findViewById(R.id.tue8);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.tue9);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    break;
                // Wednesday uses the same hour-to-cell map as every other day.
                case "WED":
                    switch (hour) {
                        case 8:
                            tView = (TextView) findViewById(R.id.wed1);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.wed2);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 10:
                            tView = (TextView) findViewById(R.id.wed3);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.wed4);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 13:
                            tView = (TextView) findViewById(R.id.wed6);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.wed7);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 15:
                            tView = (TextView) findViewById(R.id.wed8);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.wed9);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    break;
                // Thursday follows the same pattern with its own cell IDs.
                case "THU":
                    switch (hour) {
                        case 8:
                            tView = (TextView) findViewById(R.id.thu1);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.thu2);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 10:
                            tView = (TextView) findViewById(R.id.thu3);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.thu4);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 13:
                            tView = (TextView) findViewById(R.id.thu6);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.thu7);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 15:
                            tView = (TextView) findViewById(R.id.thu8);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.thu9);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    break;
                // FRI is the last day handled; any other day string, such as a weekend code,
                // matches no case.
                case "FRI":
                    switch (hour) {
                        case 8:
                            tView = (TextView) findViewById(R.id.fri1);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.fri2);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 10:
                            tView = (TextView) findViewById(R.id.fri3);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.fri4);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 13:
                            tView = (TextView) findViewById(R.id.fri6);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.fri7);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                        case 15:
                            tView = (TextView) findViewById(R.id.fri8);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);

                            tView = (TextView) findViewById(R.id.fri9);
                            tView.setText(course.getCourseName().toUpperCase() + "\n" + course.getCourseCode() + "\n" + course.getPlace());
                            tView.setVisibility(View.VISIBLE);
                            tView.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    break;
            }
        }
    }
}
