/*
 * Downloads web pages with Jsoup and turns their tables into text files in the app's private
 * storage. It writes academic calendar rows as star-separated event lines, food menu tables into
 * two menu files, and course offering tables into one fixed-column file per subject code. Tables
 * and cells are chosen by position, so a change in page layout moves or breaks what is read. Jsoup
 * fetches block the calling thread, and Android rejects network I/O on its main thread;
 * parseSemester sends its error toast through the main looper.
 */
package pritevel.calendroid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HtmlParser {
    /**
     * Field separator for every written event line. EventList splits on an escaped asterisk, so
     * changing this breaks reading.
     */
    public final static String SPLITTER = "*";
    /**
     * Used for private-file I/O and for toasts.
     */
    private Context context;

    public HtmlParser(Context context) {
       this.context = context;
    }

    /**
     * An instance method, not a program entry point. It parses the first four calendar tables in
     * order. Each call fetches the page again and appends to the same file, so a second run adds
     * every line again.
     */
    public void main(String[] args) throws Exception {
        parseSemester(0);
        parseSemester(1);
        parseSemester(2);
        parseSemester(3);
    }

    /**
     * Deleting both menu files first and then appending means each run replaces their content.
     * Tables 3 and 4 are picked by position; a page with fewer tables throws out of this method.
     */
    public void updateFoodMenu() throws Exception{
        // Parse food menu
        int timeOutLimit = 2 * 60 * 1000;
        String url = "http://kafemud.bilkent.edu.tr/monu_eng.html";
        Document doc = Jsoup.connect(url).timeout(timeOutLimit).get();

        String fixFoodMenuFileName = "fixFoodMenu.txt";
        String alternativeFoodMenuFileName = "alternativeFoodMenu.txt";

        File dir = context.getFilesDir();
        File file = new File(dir, fixFoodMenuFileName);
        // The delete result is not checked; a missing file simply leaves nothing to delete.
        file.delete();

        File file2 = new File(dir, alternativeFoodMenuFileName);
        file2.delete();

        Elements tables = doc.select("table");

        // These placeholders are written until the first three-cell row supplies a real date.
        String date = "no date", food = "no food", nutrition = "no nutrition";

        FileOutputStream fos = null;
        PrintWriter pw = null;
        BufferedWriter bufferedWriter = null;
        try {
            fos = context.openFileOutput(fixFoodMenuFileName, Context.MODE_APPEND);
            pw = new PrintWriter(fos);
            bufferedWriter = new BufferedWriter(pw);
        } catch (IOException e) {
            throw e;
        }

        Element table = tables.get(3);
        Elements rows = table.select("tr");
        // Each line is date*food*nutrition. Food and nutrition are inner HTML, so they may contain
        // markup. A two-cell row reuses the last date, so a day spread over three rows, only the
        // first with a date cell, gives three lines with that date. Rows of other sizes repeat the
        // previous line's values.
        for (int i = 1; i < rows.size(); i++) { //first row is the col names so skip it.
            Element row = rows.get(i);
            Elements cols = row.select("td");
            String menuString;

            if(cols.size() == 3){
                date = cols.get(0).text();
                food = cols.get(1).html();
                nutrition = cols.get(2).html();
            }else if(cols.size() == 2){
                food = cols.get(0).html();
                nutrition = cols.get(1).html();
            }

            menuString = date + "*" + food + "*" + nutrition;

            bufferedWriter.append(menuString);
            bufferedWriter.newLine();
        }

        // Closing flushes the buffered lines into the file.
        if(bufferedWriter != null){
            bufferedWriter.close();
        }

        try {
            fos = context.openFileOutput(alternativeFoodMenuFileName, Context.MODE_APPEND);
            pw = new PrintWriter(fos);
            bufferedWriter = new BufferedWriter(pw);
        } catch (IOException e) {
            throw e;
        }

        // Each row of this table needs at least two cells, read as date text and food HTML and
        // written as date*food.
        table = tables.get(4);
        rows = table.select("tr");
        for (int i = 1; i < rows.size(); i++) { //first row is the col names so skip it.
            Element row = rows.get(i);
            Elements cols = row.select("td");
            String menuString;

            date = cols.get(0).text();
            food = cols.get(1).html();

            menuString = date + "*" + food;

            bufferedWriter.append(menuString);
            bufferedWriter.newLine();
        }

        if(bufferedWriter != null){
            bufferedWriter.close();
        }

    }


    /**
     * Parses information for a bilkent semester
     * @param semester index of the table on the academic calendar page
     */
    private void parseSemester(int semester) {

        // Parse semester details
        try {
            // 2 * 60 * 1000 = 120000 ms, so the fetch waits up to two minutes.
            int timeOutLimit = 2 * 60 * 1000;
            String url = "http://w3.bilkent.edu.tr/bilkent/academic-calendar/";
            Document doc = Jsoup.connect(url).timeout(timeOutLimit).get();

            Elements tables = doc.select("table"); //select all <table>

            // A page with no tables writes nothing. A semester index past the last table throws,
            // and the catch below reports it.
            if(tables.size() != 0){
                Element table = tables.get(semester); //select the nth table

                Elements rows = table.select("tr");

                String fileName = "academicevents.txt";
                BufferedWriter bufferedWriter = null;
                // If opening fails, the writer stays null. Rows are still parsed, but the null
                // checks below write nothing.
                try {
                    FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_APPEND);
                    PrintWriter pw = new PrintWriter(fos);
                    bufferedWriter = new BufferedWriter(pw);
                } catch (IOException e) {
                    Toast.makeText(context, e.getMessage().toString(), Toast.LENGTH_LONG).show();
                }

                for(int i = 0; i < rows.size(); i++) {

                    Element row = rows.get(i);
                    Elements cols = row.select("td");
                    Element dateCol, descCol;
                    String[] dates = null;
                    String desc = "no desc";

                    // Rows without td cells, such as header rows, leave dates null and are
                    // skipped. Rows that have td cells need at least two of them.
                    if(cols.size() != 0){
                        dateCol = cols.get(0);
                        descCol = cols.get(1);

                        String dateText = dateCol.text();

                        // One part is a single day and gives one event. Two parts are a range and
                        // give a start event and an end event. Three or more parts write nothing.
                        dates = dateText.split("-");
                        desc = descCol.text();
                    }

                    if(dates != null){
                        if(dates.length == 1){
                            String startDate = dates[0];

                            // Index 0 reads the day from the first token. For the end part of a
                            // range, a leading space after "-" makes the first split token empty,
                            // which is why that call passes index 1.
                            String formattedStartDate = formatDate(startDate, 0);

                            // EventList reads "12.00" back as hour 12 and minute 0.
                            String startTime = "12.00"; //a dummy start time
                            String endTime = "12.01"; //a dummy end time
                            String place = "Bilkent"; //dummy place

                            int typeOfEvent = Event.EVENT_TYPE_ACADEMIC;
                            boolean notificationOn = false;
                            boolean silentModeOn = false;

                            // Nine fields, the last one notifyBefore (0), as EventList reads them.
                            String startEventLine = formattedStartDate + SPLITTER
                                    + startTime + SPLITTER + endTime
                                    + SPLITTER + desc + SPLITTER
                                            + place + SPLITTER + typeOfEvent + SPLITTER
                                            + (notificationOn ? 1:0) + SPLITTER + (silentModeOn ? 1:0) + SPLITTER + 0;

                            if(bufferedWriter != null){
                                bufferedWriter.append(startEventLine);
                                bufferedWriter.newLine();
                            }
                        }else if(dates.length == 2){
                            String startDate = dates[0];
                            String endDate = dates[1];

                            String formattedStartDate = formatDate(startDate, 0);
                            String formattedEndDate = formatDate(endDate, 1);

                            String startTime = "12.00"; //a dummy start time
                            String endTime = "12.01"; //a dummy end time
                            String place = "Bilkent"; //dummy place
                            int typeOfEvent = Event.EVENT_TYPE_ACADEMIC;
                            boolean notificationOn = false;
                            boolean silentModeOn = false;

                            // Both lines of a range share every field except the date and the
                            // "Start of"/"End of" prefix on the description.
                            String startEventLine = formattedStartDate + SPLITTER
                                    + startTime + SPLITTER + endTime
                                    + SPLITTER + "Start of " + desc + SPLITTER
                                    + place + SPLITTER + typeOfEvent + SPLITTER
                                    + (notificationOn ? 1:0) + SPLITTER + (silentModeOn ? 1:0) + SPLITTER + 0;
                            String endEventLine = formattedEndDate + SPLITTER
                                    + startTime + SPLITTER + endTime
                                    + SPLITTER + "End of " + desc + SPLITTER
                                    + place + SPLITTER + typeOfEvent + SPLITTER
                                    + (notificationOn ? 1:0) + SPLITTER + (silentModeOn ? 1:0) + SPLITTER + 0;

                            if(bufferedWriter != null) {
                                bufferedWriter.append(startEventLine);
                                bufferedWriter.newLine();
                                bufferedWriter.append(endEventLine);
                                bufferedWriter.newLine();
                            }
                        }
                    }
                }

                // Closing flushes everything appended for this semester.
                if(bufferedWriter != null){
                    bufferedWriter.close();
                }
            }

        } catch (final Exception e) {
            // Parsing runs off the main thread, so the toast is posted to the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // String.valueOf turns a null message into the text "null".
                    Toast.makeText(context, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Turns "day MonthName year" tokens, starting at index, into "dd/MM/" plus the year token
     * without its last character. For example, tokens 4, March and a year followed by a comma give
     * "04/03/" and the year without the comma. An unknown month gives "99". A failure returns
     * whatever was built so far, which is "" if the day is not a number.
     */
    private String formatDate(String date, int index) {
        String formattedDate = "";

        String[] dateTokens = date.split(" ");
        try {
            int day = Integer.parseInt(dateTokens[index]);

            // Single-digit days get a leading zero, so 4 becomes "04".
            if (day < 10) {
                formattedDate = "0" + day;
            } else {
                formattedDate = formattedDate + day;
            }

            formattedDate = formattedDate + "/";

            String monthName = dateTokens[index + 1];
            int month = -1;
            // Month names must be English and capitalized exactly as listed. They map to 0-based
            // indexes, which the next switch turns into "01" to "12".
            switch  (monthName) {
                case "August":
                    month = 7;
                    break;
                case "September":
                    month = 8;
                    break;
                case "October":
                    month = 9;
                    break;
                case "November":
                    month = 10;
                    break;
                case "December":
                    month = 11;
                    break;
                case "January":
                    month = 0;
                    break;
                case "February":
                    month = 1;
                    break;
                case "March":
                    month = 2;
                    break;
                case "April":
                    month = 3;
                    break;
                case "May":
                    month = 4;
                    break;
                case "June":
                    month = 5;
                    break;
                case "July":
                    month = 6;
                    break;
            }

            switch (month) {
                case 0:
                    formattedDate = formattedDate + "01";
                    break;
                case 1:
                    formattedDate = formattedDate + "02";
                    break;
                case 2:
                    formattedDate = formattedDate + "03";
                    break;
                case 3:
                    formattedDate = formattedDate + "04";
                    break;
                case 4:
                    formattedDate = formattedDate + "05";
                    break;
                case 5:
                    formattedDate = formattedDate + "06";
                    break;
                case 6:
                    formattedDate = formattedDate + "07";
                    break;
                case 7:
                    formattedDate = formattedDate + "08";
                    break;
                case 8:
                    formattedDate = formattedDate + "09";
                    break;
                case 9:
                    formattedDate = formattedDate + "10";
                    break;
                case 10:
                    formattedDate = formattedDate + "11";
                    break;
                case 11:
                    formattedDate = formattedDate + "12";
                    break;
                default:
                    formattedDate = formattedDate + "99";
                    break;
            }

            formattedDate = formattedDate + "/";
            formattedDate = formattedDate + dateTokens[index + 2];
            // Drops the final character of the year token, such as a trailing comma.
            formattedDate = formattedDate.substring(0, formattedDate.length() - 1);
        }catch (Exception e){
        }

        return formattedDate;
    }

    /**
     * Fetches the offerings page for each subject code and writes one file per subject. The
     * semester value is fixed in the query string. The first failure ends the loop silently, so
     * later subjects are not fetched.
     */
    private void createCourseResources() {
        String[] courseNames = {
                "ACC", "ADA", "AMER", "ARCH", "BF", "BIM", "BTE", "CAA", "CAD", "CHEM", "CI", "CINT",
                "CITE", "COMD", "CS", "CTE", "CTIS", "CTP", "DIR", "ECON", "EDEB", "EE", "EEE", "EEPS",
                "ELIT", "ELS", "EM", "EMBA", "ENG", "ETE", "ETS", "FA", "FRE", "FRP", "GE",
                "GER", "GIA", "GRA", "HART", "HCIV", "HIST", "HISTR", "HUM", "IAED", "IE", "IELTS", "IR",
                "ITA", "JAP", "LAUD", "LAW", "LNG", "MAN", "MATH", "MBA", "MBG", "ME", "MIAPP", "MSC",
                "MSG", "MSN", "MTE", "MUS", "MUSS", "NSC", "PE", "PHIL", "PHYS", "PNT", "POLS", "PREP",
                "PSYC", "RUS", "SFL", "SOC", "SPA", "TE", "TEFL", "THEA", "THM", "THR", "THS", "TOEFL",
                "TRIN", "TRK", "TTP", "TURK"
        };


        int timeOutLimit = 2 * 60 * 1000;
        Document doc;
        try {
            // Fetches run one after another, each allowed up to two minutes.
            for(int i = 0; i < courseNames.length; i++){
                String url = "https://stars.bilkent.edu.tr/homepage/print/plainOfferings.php?COURSE_CODE=" + courseNames[i]
                        + "&SEMESTER=20172";

                doc = Jsoup.connect(url).timeout(timeOutLimit).get();

                createCourseFile(courseNames[i], doc);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Writes the first table's rows, after the two header rows, to "<subject>.txt" in lower case.
     * The file is opened without append, so any earlier content is replaced. The course code is
     * the second space-separated token of the first cell. Cell 5 holds the schedule as triples of
     * day, time range and place.
     */
    private void createCourseFile(String courseName, Document doc) throws Exception {
        //Parse course details
        Elements tables = doc.select("table"); //select all <table>

        if(tables.size() != 0){
            Element table = tables.get(0); //select the first table.

            Elements rows = table.select("tr");

            String fileName = courseName.toLowerCase(new Locale("en")) + ".txt";
            File courseFile = new File(context.getFilesDir(), fileName);
            FileOutputStream fos = new FileOutputStream(courseFile);
            PrintWriter pw = new PrintWriter(fos);
            BufferedWriter bufferedWriter = new BufferedWriter(pw);

            for (int i = 2; i < rows.size(); i++) { //first two rows are the col names, so skip them.
                // Set once per row, so after one bad triple the rest of that row's triples are
                // skipped as well.
                boolean writeEnable = true;
                Element row = rows.get(i);
                Elements cols = row.select("td");
                String courseInfo, courseCode, schedule;
                String[] scheduleInfos;

                courseInfo = cols.get(0).text();
                String[] courseInfos = courseInfo.split(" ");
                courseCode = courseInfos[1];

                // Five- and six-character codes are zero-padded to seven, so "ABCD1" gives
                // "ABCD001" and "ABCD12" gives "ABCD012".
                if (courseCode.length() == 5) {
                    courseCode = courseCode.substring(0, 4) + "00" + courseCode.substring(4, 5);
                }else if(courseCode.length() == 6){
                    courseCode = courseCode.substring(0, 4) + "0" + courseCode.substring(4, 6);
                }
                
                schedule = cols.get(5).text();
                scheduleInfos = schedule.split(" ");

                String place;
                // Tokens left over beyond a multiple of three are ignored. For example, tokens
                // "Mon", "8.30-10.20" and "B101" give "MON 08.30 10.20 B101".
                for (int j = 0; j < scheduleInfos.length / 3; ++j) {
                    String day, time, startTime, endTime;
                    String[] times;

                    try {
                        day = scheduleInfos[3 * j + 0].toUpperCase(new Locale("en"));
                        time = scheduleInfos[3 * j + 1];
                        times = time.split("-");
                        place = scheduleInfos[3 * j + 2];
                        startTime = times[0];
                        // A time with no "-" has no times[1], so it throws and falls back to the
                        // placeholder values.
                        endTime = times[1];
                    } catch (Exception e) {
                        writeEnable = false;
                        day = "No day";
                        startTime = "00.00";
                        endTime = "00.01";
                        place = "No place";
                    }

                    // Only a four-character start time is padded to five. The end time is written
                    // as found.
                    if (startTime.length() == 4) {
                        startTime = "0" + startTime;
                    }

                    // This is the fixed-column layout that getCoursesFromText reads, with one line
                    // per schedule triple.
                    String courseLine = courseCode + ' ' + day + ' ' + startTime + ' ' + endTime + ' ' + place + "\n";

                    if (writeEnable) {
                        try {
                            bufferedWriter.append(courseLine);
                        } catch (Exception e) {
                        }
                    }
                }
            }

            // Reached only when every row parses. An exception from a row goes up to
            // createCourseResources.
            bufferedWriter.close();

        }

    }
}
