/*
 * Shows the user's stored courses in a fixed Monday-to-Friday timetable grid. The course list is
 * read once when the fragment is created. Each time the view is inflated, fillSchedule walks that
 * list, gives every distinct name-and-code pair a colour from the rainbow array, and writes the
 * course into the two grid cells its day and start hour select. A course that meets several times
 * keeps one colour throughout, because the colour index is the position of its key among those
 * already seen. Cells that no course matches are left as the layout defines them.
 */
package pritevel.calendroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Its own fields are the course list and the two values that fillSchedule resets on every run.
 */
public class ScheduleFragment extends Fragment {

    /**
     * Loaded only in onCreate, so a view rebuilt later still shows the list as it stood when the
     * fragment was created.
     */
    private ArrayList<Course> myCourses;
    /**
     * Count of distinct course keys stored in courseKeys; it never exceeds 8.
     */
    private int courseCount;
    /**
     * Index into the colour array for the course being drawn. It starts at -1 but is never used at
     * that value, because the first course always finds an empty key table and sets it to 0.
     */
    private int alternateColors = -1;

    /**
     * Reading the courses here rather than in onCreateView means the read happens once per
     * fragment instance, not once per view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myCourses = Course.getMyCourses(getContext());
    }

    /**
     * Inflates the grid without attaching it, since the fragment framework adds the returned view
     * to the container itself, then fills it before returning.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_schedule, container, false);

        fillSchedule(view);

        return view;
    }

    /**
     * Walks myCourses in order. For each course it first settles the colour index, then branches
     * on day and start hour to pick two cells. Both the key table and the colour index start fresh
     * on each run, so the result depends only on list order: with course A on Monday, B on Tuesday
     * and A again on Wednesday, A is drawn with colour 0 on both days and B with colour 1.
     */
    private void fillSchedule(View view)
    {
        // Colours are taken by index 0 to 7 at most, since that is the range of key positions, so
        // the array needs at least as many entries as there are distinct courses, up to eight.
        int[] colors = getResources().getIntArray(R.array.rainbow);

        // Holds name-plus-code keys so that a course meeting on several days counts only once.
        // The count and the colour index start again with it each time the view is created.
        String[] courseKeys = new String[8];
        courseCount = 0;
        alternateColors = -1;
        // Courses are drawn in list order, so when two share a day and start hour, the later one
        // overwrites the earlier one's text and colour in both cells.
        for(int i = 0; i < myCourses.size(); i++) {
            Course current = myCourses.get(i);
            {
                // Set when the key is found among those stored, which both picks the colour and
                // keeps the key from being stored a second time.
                boolean isAdded = false;
                // Built the same way as the stored keys, so the same name and code on different
                // days give equal keys.
                String courseKey = current.getCourseName() + current.getCourseCode();
                // A course already seen takes the colour of its key's position.
                for (int k = 0; k < courseCount && !isAdded; k++)
                    if (courseKey.equals(courseKeys[k])) {
                        isAdded = true;
                        // k is the slot where the key was first stored, for example 1 for the
                        // second distinct course, and the loop ends on this first match.
                        alternateColors = k;
                    }

                // Once 8 keys are stored, further new courses are not recorded and keep the colour
                // of the course before them.
                if (!isAdded && courseCount < 8) {
                    // Keys are stored only here, so the slots fill in first-seen order.
                    courseKeys[courseCount++] = current.getCourseName() + current.getCourseCode();
                    // After the increment, courseCount - 1 is the slot just written: the third new
                    // course leaves courseCount at 3 and takes colour 2.
                    alternateColors = courseCount - 1;
                }
            }
            // Day codes are matched case-sensitively against the five upper-case weekday names.
            // Any other value, such as a weekend code, draws nothing, though the course may
            // already have taken a colour slot above. A null day would make this String switch
            // throw a NullPointerException.
            switch (current.getDayOfWeek())
            {
                case "MON":
                    // Only the start hour picks the cells, and minutes are not read. Starts other
                    // than 8, 10, 13 and 15 match no case and draw nothing, while each matched
                    // start always fills exactly two cells.
                    switch(current.getStartH())
                    {
                        // An 8 o'clock start covers cells 1 and 2 of that day.
                        case 8:
                            TextView hour1 = view.findViewById(R.id.mon1);
                            // Each cell gets three lines: the upper-cased name, the code, then the
                            // place.
                            hour1.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            // For a course already seen, this is the colour it got first.
                            hour1.setBackgroundColor(colors[alternateColors]);
                            hour1.setVisibility(View.VISIBLE);

                            TextView hour2 = view.findViewById(R.id.mon2);
                            hour2.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour2.setBackgroundColor(colors[alternateColors]);
                            hour2.setVisibility(View.VISIBLE);

                            break;
                        // A 10 o'clock start uses cells 3 and 4.
                        case 10:
                            TextView hour3 = view.findViewById(R.id.mon3);
                            hour3.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour3.setVisibility(View.VISIBLE);
                            hour3.setBackgroundColor(colors[alternateColors]);

                            TextView hour4 = view.findViewById(R.id.mon4);
                            hour4.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour4.setVisibility(View.VISIBLE);
                            hour4.setBackgroundColor(colors[alternateColors]);
                            break;

                        // A 13 o'clock start jumps to cells 6 and 7. Cell 5 has no case on any
                        // day, so no course ever fills it.
                        case 13:
                            TextView hour5 = view.findViewById(R.id.mon6);
                            hour5.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour5.setVisibility(View.VISIBLE);
                            hour5.setBackgroundColor(colors[alternateColors]);

                            TextView hour6 = view.findViewById(R.id.mon7);
                            hour6.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour6.setVisibility(View.VISIBLE);
                            hour6.setBackgroundColor(colors[alternateColors]);
                            break;

                        // A 15 o'clock start fills cells 8 and 9, the last cells any case reaches.
                        case 15:
                            TextView hour7 = view.findViewById(R.id.mon8);
                            hour7.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour7.setVisibility(View.VISIBLE);
                            hour7.setBackgroundColor(colors[alternateColors]);

                            TextView hour8 = view.findViewById(R.id.mon9);
                            hour8.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour8.setVisibility(View.VISIBLE);
                            hour8.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    // Without this break the Monday branch would fall through into the Tuesday
                    // case and draw the course a second time there.
                    break;

                // Tuesday uses the same hour-to-cell mapping as Monday, only with tue cell ids, so
                // any change to the slot layout has to be made in all five day branches.
                case "TUE":
                    switch(current.getStartH())
                    {
                        case 8:
                            TextView hour1 = view.findViewById(R.id.tue1);
                            hour1.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour1.setVisibility(View.VISIBLE);
                            // Visibility and colour are set in the opposite order from Monday's 8
                            // o'clock case. The order has no effect, since both are applied before
                            // the view is returned.
                            hour1.setBackgroundColor(colors[alternateColors]);

                            TextView hour2 = view.findViewById(R.id.tue2);
                            hour2.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour2.setVisibility(View.VISIBLE);
                            hour2.setBackgroundColor(colors[alternateColors]);

                            break;
                        case 10:
                            TextView hour3 = view.findViewById(R.id.tue3);
                            hour3.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour3.setVisibility(View.VISIBLE);
                            hour3.setBackgroundColor(colors[alternateColors]);

                            TextView hour4 = view.findViewById(R.id.tue4);
                            hour4.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour4.setVisibility(View.VISIBLE);
                            hour4.setBackgroundColor(colors[alternateColors]);
                            break;

                        // Cells tue6 and tue7, skipping tue5 as every day does.
                        case 13:
                            TextView hour5 = view.findViewById(R.id.tue6);
                            hour5.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour5.setVisibility(View.VISIBLE);
                            hour5.setBackgroundColor(colors[alternateColors]);

                            TextView hour6 = view.findViewById(R.id.tue7);
                            hour6.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour6.setVisibility(View.VISIBLE);
                            hour6.setBackgroundColor(colors[alternateColors]);
                            break;

                        case 15:
                            TextView hour7 = view.findViewById(R.id.tue8);
                            hour7.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour7.setVisibility(View.VISIBLE);
                            hour7.setBackgroundColor(colors[alternateColors]);

                            TextView hour8 = view.findViewById(R.id.tue9);
                            hour8.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour8.setVisibility(View.VISIBLE);
                            hour8.setBackgroundColor(colors[alternateColors]);
                            break;
                        }
                        // Ends the Tuesday branch. The inner switch has no default, so an
                        // unmatched hour simply leaves Tuesday untouched.
                        break;

                // The Wednesday branch has the same four start hours and the same cell numbers,
                // with wed ids.
                case "WED":
                    switch(current.getStartH())
                    {
                        case 8:
                            TextView hour1 = view.findViewById(R.id.wed1);
                            hour1.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour1.setVisibility(View.VISIBLE);
                            // Both cells of a slot share the one index, so a course never shows
                            // two colours within a slot.
                            hour1.setBackgroundColor(colors[alternateColors]);

                            TextView hour2 = view.findViewById(R.id.wed2);
                            hour2.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour2.setVisibility(View.VISIBLE);
                            hour2.setBackgroundColor(colors[alternateColors]);
                            break;

                        case 10:
                            TextView hour3 = view.findViewById(R.id.wed3);
                            hour3.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour3.setVisibility(View.VISIBLE);
                            hour3.setBackgroundColor(colors[alternateColors]);

                            TextView hour4 = view.findViewById(R.id.wed4);
                            hour4.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour4.setVisibility(View.VISIBLE);
                            hour4.setBackgroundColor(colors[alternateColors]);
                            break;

                        // A 13 o'clock start goes to wed6 and wed7.
                        case 13:
                            TextView hour5 = view.findViewById(R.id.wed6);
                            hour5.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour5.setVisibility(View.VISIBLE);
                            hour5.setBackgroundColor(colors[alternateColors]);

                            TextView hour6 = view.findViewById(R.id.wed7);
                            hour6.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour6.setVisibility(View.VISIBLE);
                            hour6.setBackgroundColor(colors[alternateColors]);
                            break;

                        // Cells wed8 and wed9; a later Wednesday course at 15 would overwrite
                        // both.
                        case 15:
                            TextView hour7 = view.findViewById(R.id.wed8);
                            hour7.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour7.setVisibility(View.VISIBLE);
                            hour7.setBackgroundColor(colors[alternateColors]);

                            TextView hour8 = view.findViewById(R.id.wed9);
                            hour8.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour8.setVisibility(View.VISIBLE);
                            hour8.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    break;

                // The Thursday branch uses thu ids and the same pairs: 8 to cells 1-2, 10 to 3-4,
                // 13 to 6-7 and 15 to 8-9.
                case "THU":
                    switch(current.getStartH())
                    {
                        case 8:
                            TextView hour1 = view.findViewById(R.id.thu1);
                            hour1.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour1.setVisibility(View.VISIBLE);
                            hour1.setBackgroundColor(colors[alternateColors]);

                            TextView hour2 = view.findViewById(R.id.thu2);
                            hour2.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour2.setVisibility(View.VISIBLE);
                            hour2.setBackgroundColor(colors[alternateColors]);
                            break;

                        case 10:
                            TextView hour3 = view.findViewById(R.id.thu3);
                            hour3.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour3.setVisibility(View.VISIBLE);
                            hour3.setBackgroundColor(colors[alternateColors]);

                            TextView hour4 = view.findViewById(R.id.thu4);
                            hour4.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour4.setVisibility(View.VISIBLE);
                            hour4.setBackgroundColor(colors[alternateColors]);
                            break;

                        case 13:
                            TextView hour5 = view.findViewById(R.id.thu6);
                            hour5.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour5.setVisibility(View.VISIBLE);
                            hour5.setBackgroundColor(colors[alternateColors]);

                            TextView hour6 = view.findViewById(R.id.thu7);
                            hour6.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour6.setVisibility(View.VISIBLE);
                            hour6.setBackgroundColor(colors[alternateColors]);
                            break;

                        case 15:
                            TextView hour7 = view.findViewById(R.id.thu8);
                            hour7.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour7.setVisibility(View.VISIBLE);
                            hour7.setBackgroundColor(colors[alternateColors]);

                            TextView hour8 = view.findViewById(R.id.thu9);
                            hour8.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour8.setVisibility(View.VISIBLE);
                            hour8.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    // Leaving out this break would send Thursday courses on into the Friday case.
                    break;

                // Friday is the last day handled. There is no default case, so a day code outside
                // MON to FRI ends the iteration without drawing.
                case "FRI":
                    switch(current.getStartH())
                    {
                        case 8:
                            TextView hour1 = view.findViewById(R.id.fri1);
                            hour1.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour1.setVisibility(View.VISIBLE);
                            hour1.setBackgroundColor(colors[alternateColors]);

                            TextView hour2 = view.findViewById(R.id.fri2);
                            hour2.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour2.setVisibility(View.VISIBLE);
                            hour2.setBackgroundColor(colors[alternateColors]);
                            break;

                        case 10:
                            TextView hour3 = view.findViewById(R.id.fri3);
                            hour3.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour3.setVisibility(View.VISIBLE);
                            hour3.setBackgroundColor(colors[alternateColors]);

                            TextView hour4 = view.findViewById(R.id.fri4);
                            hour4.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour4.setVisibility(View.VISIBLE);
                            hour4.setBackgroundColor(colors[alternateColors]);
                            break;

                        case 13:
                            TextView hour5 = view.findViewById(R.id.fri6);
                            hour5.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour5.setVisibility(View.VISIBLE);
                            hour5.setBackgroundColor(colors[alternateColors]);

                            TextView hour6 = view.findViewById(R.id.fri7);
                            hour6.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour6.setVisibility(View.VISIBLE);
                            hour6.setBackgroundColor(colors[alternateColors]);
                            break;

                        // The 15 o'clock pair fri8 and fri9 is the last slot in the grid that any
                        // course can reach.
                        case 15:
                            TextView hour7 = view.findViewById(R.id.fri8);
                            hour7.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour7.setVisibility(View.VISIBLE);
                            hour7.setBackgroundColor(colors[alternateColors]);

                            TextView hour8 = view.findViewById(R.id.fri9);
                            hour8.setText(current.getCourseName().toUpperCase() + "\n" + current.getCourseCode() + "\n" + current.getPlace());
                            hour8.setVisibility(View.VISIBLE);
                            hour8.setBackgroundColor(colors[alternateColors]);
                            break;
                    }
                    // FRI is the last case, so this break has nothing after it to fall into, but
                    // it keeps the branches uniform.
                    break;
            }
        }
    }
}
