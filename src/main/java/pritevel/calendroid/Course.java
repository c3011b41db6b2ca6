/*
 * Models a weekly lecture slot (name, code, weekday, start and end time, place) that can cross
 * Android components as a Parcelable and be saved in the app's private file courses.txt.
 * appendCourseToText writes one space-separated line per course, getMyCourses parses those lines
 * back, and removeCourseFromMyCourses reloads them, drops the entry matched through equals and
 * rewrites the file. Catalog data comes from raw resources named after the lowercased subject:
 * getCourseCodesfromRaw lists the codes in one, and getCourseFromRaw builds a Course for each line
 * of one code. Failures are shown to the user as toasts instead of being thrown, and the raw
 * readers return null on failure.
 */
package pritevel.calendroid;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class Course implements Parcelable {
    private String courseName;
    private String courseCode;
    /**
     * Three-letter upper-case weekday code; the time methods recognise MON through SAT only.
     */
    private String dayOfWeek;
    /**
     * Hours are 24-hour values, since the time methods pass them to Calendar.HOUR_OF_DAY.
     */
    private int startH;
    private int startM;
    private int endH;
    private int endM;
    private String place;

    /**
     * Lets Android rebuild a Course from a Parcel through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Course createFromParcel(Parcel in) {
            return new Course(in);
        }

        @Override
        public Course[] newArray(int size) {
            return new Course[size];
        }
    };


    public Course(String courseName, String courseCode, String dayOfWeek, int startH, int startM, int endH, int endM, String place) {
        this.courseName = courseName;
        this.courseCode = courseCode;
        this.dayOfWeek = dayOfWeek;
        this.startH = startH;
        this.startM = startM;
        this.endH = endH;
        this.endM = endM;
        this.place = place;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (three strings, four ints, one
     * string); changing either order without the other scrambles the fields.
     */
    public Course(Parcel in) {
        this.courseName = in.readString();
        this.courseCode = in.readString();
        this.dayOfWeek = in.readString();
        this.startH = in.readInt();
        this.startM = in.readInt();
        this.endH = in.readInt();
        this.endM = in.readInt();
        this.place = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.courseName);
        dest.writeString(this.courseCode);
        dest.writeString(this.dayOfWeek);
        dest.writeInt(this.startH);
        dest.writeInt(this.startM);
        dest.writeInt(this.endH);
        dest.writeInt(this.endM);
        dest.writeString(this.place);
    }

    /**
     * Starts from the current date and time and moves to the given weekday within the current
     * week, as the default locale defines that week, then sets the start time. A code other than
     * MON through SAT, SUN included, leaves today's date; a null code throws NullPointerException
     * in the switch.
     */
    public long getStartTimeInMillis() {
        Calendar calStart = Calendar.getInstance();
        switch (dayOfWeek) {
            case "MON":
                calStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;
            case "TUE":
                calStart.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                break;
            case "WED":
                calStart.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                break;
            case "THU":
                calStart.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                break;
            case "FRI":
                calStart.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                break;
            case "SAT":
                calStart.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                break;

        }
        // Seconds are zeroed so two calls give the same minute boundary, e.g. startH 9 and startM
        // 5 give 09:05:00 on that day.
        calStart.set(Calendar.HOUR_OF_DAY, startH);
        calStart.set(Calendar.MINUTE, startM);
        calStart.set(Calendar.SECOND, 0);
        return calStart.getTimeInMillis();
    }

    /**
     * Resolves the weekday the same way as getStartTimeInMillis but uses the end time, so both
     * values fall on the same day whenever both are called in the same week.
     */
    public long getEndTimeInMillis() {
        Calendar calEnd = Calendar.getInstance();
        switch (dayOfWeek) {
            case "MON":
                calEnd.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                break;
            case "TUE":
                calEnd.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY);
                break;
            case "WED":
                calEnd.set(Calendar.DAY_OF_WEEK, Calendar.WEDNESDAY);
                break;
            case "THU":
                calEnd.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
                break;
            case "FRI":
                calEnd.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);
                break;
            case "SAT":
                calEnd.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);
                break;

        }
        calEnd.set(Calendar.HOUR_OF_DAY, endH);
        calEnd.set(Calendar.MINUTE, endM);
        calEnd.set(Calendar.SECOND, 0);
        return calEnd.getTimeInMillis();
    }

    /**
     * This method writes the course into a text file.
     */
    public void appendCourseToText(Context context) {

        // getMyCourses splits on this same single space, so each field must itself contain no
        // space to be read back in the same position.
        String splitter = " ";

        //starting time of the course
        String courseStartTime;
        // Hours and minutes below 10 get a leading zero so each time is the fixed-width form HH.MM
        // that getMyCourses reads with substring(0,2) and substring(3,5); e.g. 9 and 5 give
        // "09.05".
        if(startH < 10) courseStartTime = "0" + this.startH;
        else courseStartTime = "" + startH;
        courseStartTime += ".";
        if(startM < 10) courseStartTime += "0" + this.startM;
        else courseStartTime += startM;

        //ending time of the course
        String courseEndTime;
        if(endH < 10) courseEndTime = "0" + this.endH;
        else courseEndTime = "" + endH;
        courseEndTime += ".";
        if(endM < 10) courseEndTime += "0" + this.endM;
        else courseEndTime += endM;

        // A full line looks like name, code, day, start, end, place, e.g. with end 10:50 the time
        // part reads "09.05 10.50".
        String courseLine = courseName + splitter + courseCode + splitter +
                dayOfWeek + splitter + courseStartTime + splitter + courseEndTime + splitter + place + "\n";

        try {
            // MODE_APPEND creates the file if it is missing and adds to its end, so earlier
            // courses are kept.
            FileOutputStream fos = context.openFileOutput("courses.txt", Context.MODE_APPEND);
            PrintWriter printWriter = new PrintWriter(fos);
            BufferedWriter bufferedWriter = new BufferedWriter(printWriter);
            bufferedWriter.append(courseLine);
            // Closing the outer writer flushes the buffered line and closes the streams beneath
            // it.
            bufferedWriter.close();
        }catch(IOException e) {
            Toast.makeText(context, e.getMessage().toString(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * This method removes the course from the text file.
     */
    public void removeCourseFromMyCourses(Context context) {
        // Reads the file fresh, so the object searched for must match a stored line field for
        // field through equals.
        ArrayList<Course> myCourses = Course.getMyCourses(context);
        int indexOfCourse = myCourses.indexOf(this);
        myCourses.remove(indexOfCourse);
        File courseFile = new File(context.getFilesDir(), "courses.txt");
        // The file is deleted and rebuilt from the remaining courses, so a line that getMyCourses
        // skipped as malformed is dropped. If a rewrite fails partway, the courses not yet
        // appended are lost.
        courseFile.delete();
        for(Course course : myCourses) course.appendCourseToText(context);
    }

    /**
     * This method returns all courses inside courses.txt as a list;
     * each element in the list will be a course.
     */
    public static ArrayList<Course> getMyCourses(Context context) {
        // Never returns null. A missing file ends reading with a toast; a malformed line is
        // skipped with a toast and the lines after it are still read.
        ArrayList<Course> myCourses = new ArrayList<Course>();

        try{
            InputStream inputStream = context.getApplicationContext().openFileInput("courses.txt");
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String splitter = " ";

            String line;

            // Each line is parsed on its own, and its exception is caught inside the loop, so one
            // bad line does not stop the rest.
            while((line = bufferedReader.readLine()) != null) {
                try {
                    String[] splittedLine = line.split(splitter);

                    String nameOfCourse = splittedLine[0];
                    String code = splittedLine[1];
                    String dayOfWeek = splittedLine[2];
                    // Times are taken by fixed positions, e.g. "09.05" gives startH 9 and startM
                    // 5; a shorter token throws and the line is skipped.
                    int startH = Integer.parseInt(splittedLine[3].substring(0, 2));
                    int startM = Integer.parseInt(splittedLine[3].substring(3,5));
                    int endH = Integer.parseInt(splittedLine[4].substring(0, 2));
                    int endM = Integer.parseInt(splittedLine[4].substring(3,5));
                    // Tokens after the sixth are ignored, so only the first word of a place is
                    // kept.
                    String place = splittedLine[5];

                    Course currentCourse = new Course(nameOfCourse, code, dayOfWeek, startH, startM, endH, endM, place);
                    myCourses.add(currentCourse);
                } catch (Exception e) {
                    Toast.makeText(context, "Couldn't parse the course line: " + line, Toast.LENGTH_LONG).show();
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
            Toast.makeText(context, "You are currently not taking any courses", Toast.LENGTH_LONG).show();
        }
        return myCourses;
    }

    /**
     * Two courses are equal only when all eight fields match; removeCourseFromMyCourses relies on
     * this through indexOf.
     */
    @Override
    public boolean equals(Object o) {
        Course secondC = (Course)o;
        return (this.courseName.equals(secondC.getCourseName())) && (this.courseCode.equals(secondC.getCourseCode()))
                && (this.dayOfWeek.equals(secondC.getDayOfWeek())) && (this.startH == secondC.getStartH()
                && (this.startM == secondC.getStartM()) && (this.endH == secondC.getEndH()) && (this.endM == secondC.getEndM())
                && this.place.equals(secondC.getPlace()));
    }


    /**
     * Returns the course codes listed in the raw file of the given course name.
     * @param courseName the subject, such as "CS".
     * @param context context of the activity this method is called.
     */
    public static String[] getCourseCodesfromRaw(String courseName, Context context) {
        ArrayList<String> courseCodes = new ArrayList<String>();
        String[] courseCodesArr = null;

        // An English locale keeps lowercasing of resource names independent of the device
        // language, e.g. "CS" always becomes "cs".
        String fileName = courseName.toLowerCase(new Locale("en"));
        InputStream inputStream;
        BufferedReader br;

        try{
            // getIdentifier returns 0 when no raw resource has this name, and openRawResource then
            // throws, which the outer catch turns into the "no course" toast.
            inputStream = context.getResources().openRawResource(context.getResources().getIdentifier(fileName,"raw", context.getPackageName()));
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            br = new BufferedReader(streamReader);

            String currentCourseCode = "";
            String prevCourseCode = "-9898798495";
            String line;
            try{
                while ((line = br.readLine()) != null) {
                    // The code is the first space-separated token of each raw line.
                    currentCourseCode = line.split(" ")[0];
                    if(!currentCourseCode.equals(prevCourseCode)) {
                        courseCodes.add(currentCourseCode);
                    }
                    prevCourseCode = currentCourseCode;
                }
                br.close();

            }catch(Exception e) {
                Toast.makeText(context, "Error after reading course code: " + prevCourseCode + " " + e.getMessage(), Toast.LENGTH_LONG).show();
                return courseCodesArr;
            }

        }catch(Exception e) {
            Toast.makeText(context, courseName + " has no course this semester.", Toast.LENGTH_SHORT).show();
            return courseCodesArr;
        }

        // Copies the collected codes into an array in file order.
        courseCodesArr = new String[courseCodes.size()];
        for(int i=0;i<courseCodesArr.length; i++) {
            courseCodesArr[i] = courseCodes.get(i);
        }

        return courseCodesArr;
    }


    /**
     * This method creates a list of Courses with the given course name and code.
     * @return The list of courses.
     */

    public static  ArrayList<Course> getCourseFromRaw(String courseName, String courseCode, Context context) throws IOException {
        String fileName = courseName.toLowerCase(new Locale("en"));
        InputStream inputStream;
        BufferedReader br;
        ArrayList<Course> courseList = new ArrayList<Course>();

        try{
            inputStream = context.getResources().openRawResource(context.getResources().getIdentifier(fileName,"raw", context.getPackageName()));
            InputStreamReader streamReader = new InputStreamReader(inputStream);
            br = new BufferedReader(streamReader);


            String line;
            Course currentCourse;

            try{
                while ((line = br.readLine()) != null) {
                    // Every line is checked, so a code with several weekly slots yields one Course
                    // for each.
                    if(isCourseEqual(courseCode, line)) {
                        // Raw lines carry code, day, start, end and place at token positions 0 to
                        // 4, one position earlier than courses.txt lines, which also start with
                        // the name.
                        String[] splittedLine = line.split(" ");

                        String dayOfWeek = splittedLine[1];
                        int startH = Integer.parseInt(splittedLine[2].substring(0, 2));
                        int startM = Integer.parseInt(splittedLine[2].substring(3,5));
                        int endH = Integer.parseInt(splittedLine[3].substring(0, 2));
                        int endM = Integer.parseInt(splittedLine[3].substring(3,5));
                        String place = splittedLine[4];


                        currentCourse = new Course(courseName, courseCode, dayOfWeek, startH, startM, endH, endM, place);
                        courseList.add(currentCourse);
                    }
                }
                br.close();

            }catch(Exception e) {
                // The reader is closed here as well because the close after the loop is skipped
                // when parsing throws; a failure of this close propagates as the IOException this
                // method declares.
                br.close();
                Toast.makeText(context, "Exception while parsing the course, raw file corrupted.", Toast.LENGTH_LONG).show();
                return null;
            }
        }catch(Exception e) {
            Toast.makeText(context, "There is no raw file for course: " + courseName + courseCode + e.getMessage(), Toast.LENGTH_LONG).show();
            return null;
        }
        return courseList;
    }

    /**
     * Returns the String representation of courses with lecture times.
     * @return The String representation of courses with lecture times.
     */
    @Override
    public String toString() {
        String str = "";
        str += "Day: " + dayOfWeek + " Start time: " + startH + "." + startM + " End time: " + endH + "." + endM 
                + " Place: " + place;

        return str;
    }

    /**
     * Matches only when courseCode equals the first seven characters of the line, so a code of any
     * other length never matches; a line shorter than seven characters throws, which
     * getCourseFromRaw reports as a corrupted file.
     */
    private static boolean isCourseEqual(String courseCode, String lineOfCourse) {
        String lineCode = lineOfCourse.substring(0,7);

        return courseCode.equals(lineCode);

    }

    public int getStartH() {
        return startH;
    }

    public String getCourseName() {
        return courseName;
    }

    public void setCourseName(String courseName) {
        this.courseName = courseName;
    }

    public String getCourseCode() {
        return courseCode;
    }

    public void setCourseCode(String courseCode) {
        this.courseCode = courseCode;
    }

    public String getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(String dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setStartH(int startH) {
        this.startH = startH;
    }

    public int getStartM() {
        return startM;
    }

    public void setStartM(int startM) {
        this.startM = startM;
    }

    public int getEndH() {
        return endH;
    }

    public void setEndH(int endH) {
        this.endH = endH;
    }

    public int getEndM() {
        return endM;
    }

    public void setEndM(int endM) {
        this.endM = endM;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }
}
