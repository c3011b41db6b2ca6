/*
 * Lists the user events of one date, received in the "DATE" extra, in sorted order, and lets the
 * user change or delete an event or add a new one. The list is rebuilt in onStart, so it is
 * rebuilt each time the activity returns to the foreground, for example after AddEventActivity
 * closes. Tapping an event opens a dialog. Change hands the event to AddEventActivity in CHANGE
 * mode. Delete cancels the event's notification and silence alarm, removes it from the file, and
 * restarts this activity so the list is redrawn.
 */
package pritevel.calendroid;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

public class DailyEventActivity extends AppCompatActivity {

    /**
     * Shown as the single list row when the date has no events.
     */
    private final String NO_EVENT = "You have no events at this day";
    /**
     * Set in onStart and read later by the add button's listener.
     */
    String date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_event);


    }

    @Override
    protected void onStart() {
        super.onStart();

        ListView eventListView = (ListView) findViewById(R.id.eventListView);
        final Button addNewEventBtn = (Button) findViewById(R.id.addNewEventBtn);
        TextView dateView = (TextView) findViewById(R.id.dateView);

        date = getIntent().getStringExtra("DATE");
        dateView.setText(date);

        // Declared final so the click listener can read it; its order after sorting must match the
        // rows built below.
        final ArrayList<Event> eventsAtDate = EventList.getEventsAtDay(getApplicationContext(), date, Event.EVENT_TYPE_USER_EVENTS);
        // Uses Event's natural ordering, which Collections.sort requires Event to define.
        Collections.sort(eventsAtDate);

        String[] eventsArray;
        // An empty day still shows one placeholder row, so the list never appears blank.
        if(eventsAtDate.size() == 0) { // no events at this date
            eventsArray = new String[1];
            eventsArray[0] = NO_EVENT;
        } else {
            eventsArray = new String[eventsAtDate.size()];
            for(int i = 0; i < eventsArray.length; ++i) {
                // Row i is built from event i, so a clicked position indexes eventsAtDate
                // directly.
                eventsArray[i] = eventsAtDate.get(i).dailyViewString();
            }
        }

        ArrayAdapter<String> eventAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, android.R.id.text1, eventsArray);
        eventListView.setAdapter(eventAdapter);
        eventAdapter.notifyDataSetChanged();

        eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

                // A tap on the placeholder row does nothing, because there is no event behind it.
                if(eventsAtDate.size() == 0) { // there is no event for that day, just return

                } else { // provide change or delete

                    final Event clickedEvent = eventsAtDate.get(position);

                    String title = clickedEvent.getName() + " at " + clickedEvent.getPlace();

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DailyEventActivity.this);
                    dialogBuilder.setTitle(title);
                    dialogBuilder.setMessage("What do you want to do with the event");
                    // if Change clicked
                    dialogBuilder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent changeIntent = new Intent(getApplicationContext(), AddEventActivity.class);
                            // AddEventActivity receives the event itself along with the CHANGE
                            // mode flag.
                            changeIntent.putExtra("EVENT_TO_BE_CHANGED", clickedEvent);
                            changeIntent.putExtra("AIM_OF_ADDEVENT_ACTIVITY", "CHANGE");
                            startActivity(changeIntent);
                        }
                    });
                    // if Delete clicked
                    dialogBuilder.setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // if notification enabled, cancel the event's notification
                            if(clickedEvent.isNotificationOn()) {
                                NotificationSetter notificationSetter = new NotificationSetter(getApplicationContext());
                                notificationSetter.cancelNotification(clickedEvent);
                            }
                            // if silent mode enabled, cancel the event's silence alarm
                            if(clickedEvent.isSilentModeOn()) {
                                Silencer silencer = new Silencer(getApplicationContext());
                                silencer.cancelSilenceAlarm(clickedEvent);
                            }
                            clickedEvent.removeEventFromFile(getApplicationContext()); // delete from file
                            Toast.makeText(getApplicationContext(), "Event deleted", Toast.LENGTH_SHORT).show();
                            
                            // Restarting with the same intent keeps the "DATE" extra, so the new
                            // instance reloads the same day without the deleted event.
                            Intent refresh = getIntent();
                            finish();
                            startActivity(refresh);
                        }
                    });
                    dialogBuilder.show(); // show dialog
                }
            }
        });

        addNewEventBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // ADD mode carries only the date, so the new event starts on the day being shown.
                Intent addEventIntent = new Intent(getApplicationContext(), AddEventActivity.class);
                addEventIntent.putExtra("DATE", date);
                addEventIntent.putExtra("AIM_OF_ADDEVENT_ACTIVITY", "ADD");
                startActivity(addEventIntent);
            }
        });

    }
}
