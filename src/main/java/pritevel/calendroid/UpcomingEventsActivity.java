/*
 * Lists upcoming user and academic events in one sorted list, with two check boxes choosing which
 * kinds appear. The box states are kept in the "settings" preferences and restored in onCreate.
 * onStart and both box listeners rebuild the shared list from EventList, sort it and tell the
 * adapter. Tapping an event that is not academic opens AddEventActivity to change it.
 */
package pritevel.calendroid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

public class UpcomingEventsActivity extends AppCompatActivity {
    private ListView upcomingList;
    private ArrayList<Event> upcomingEvents;
    private EventAdapter adapter;

    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    private CheckBox userEventsBox;
    private CheckBox academicEventsBox;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upcoming_events);
        upcomingList=(ListView)findViewById(R.id.upcomingEventsList);
        int listBackgroundColor= Color.parseColor("#ffad42");
        upcomingList.setBackgroundColor(listBackgroundColor);
        upcomingEvents=new ArrayList<Event>();

        preferences=getSharedPreferences("settings",MODE_PRIVATE);
        editor=preferences.edit();

        userEventsBox=(CheckBox)findViewById(R.id.myEventsBox);
        academicEventsBox=(CheckBox)findViewById(R.id.academicEventsBox);

        // Both kinds are shown by default when nothing has been stored yet.
        boolean userEventsOn=preferences.getBoolean("userEventsOn",true);
        boolean academicEventsOn=preferences.getBoolean("academicEventsOn", true);

        // Set before the listeners exist, so restoring the saved states neither writes preferences
        // nor loads events.
        userEventsBox.setChecked(userEventsOn);
        academicEventsBox.setChecked(academicEventsOn);

        // The list is filled in onStart. The listeners clear and refill this same list object
        // before notifyDataSetChanged, rather than handing the adapter a new list.
        adapter=new EventAdapter(getApplicationContext(),upcomingEvents);

        upcomingList.setAdapter(adapter);

        userEventsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Rebuilds from scratch rather than adding or removing only user events. The
                // checked kind is loaded first, the other kind is added if its box is checked, and
                // the whole list is sorted again by Event's own ordering. With both boxes
                // unchecked the list ends up empty.
                upcomingEvents.clear();
                if (isChecked){
                    ArrayList<Event> userEvents=EventList.getUpcomingEvents(getApplicationContext(),Event.EVENT_TYPE_USER_EVENTS);
                    upcomingEvents.addAll(userEvents);
                    editor.putBoolean("userEventsOn",true);
                }
                else {
                    editor.putBoolean("userEventsOn",false);
                }
                editor.apply();
                if (academicEventsBox.isChecked())
                    upcomingEvents.addAll(EventList.getUpcomingEvents(getApplicationContext(),Event.EVENT_TYPE_ACADEMIC));
                Collections.sort(upcomingEvents);
                adapter.notifyDataSetChanged();
            }
        });

        // Mirrors the user events listener with the two kinds swapped, so either box change leads
        // to the same sorted content.
        academicEventsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                upcomingEvents.clear();
                if (isChecked){
                    ArrayList<Event> academicEvents=EventList.getUpcomingEvents(getApplicationContext(),Event.EVENT_TYPE_ACADEMIC);
                    upcomingEvents.addAll(academicEvents);
                    editor.putBoolean("academicEventsOn",true);
                }
                else {
                    editor.putBoolean("academicEventsOn",false);
                }
                editor.apply();
                if (userEventsBox.isChecked())
                    upcomingEvents.addAll(EventList.getUpcomingEvents(getApplicationContext(),Event.EVENT_TYPE_USER_EVENTS));
                Collections.sort(upcomingEvents);
                adapter.notifyDataSetChanged();
            }
        });

        upcomingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Event clickedEvent=adapter.getItem(position);
                // academic events cannot be edited
                if (clickedEvent.getTypeOfEvent()!=Event.EVENT_TYPE_ACADEMIC) {
                    Intent changeIntent = new Intent(getApplicationContext(), AddEventActivity.class);
                    // The event goes along as a Parcelable extra together with the "CHANGE" aim
                    // string.
                    changeIntent.putExtra("EVENT_TO_BE_CHANGED", clickedEvent);
                    changeIntent.putExtra("AIM_OF_ADDEVENT_ACTIVITY", "CHANGE");
                    startActivity(changeIntent);
                }
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refilled on each start, so coming back from the change screen shows the stored events.
        upcomingEvents.clear();
        // Reads the boxes rather than preferences; they hold the same states because every box
        // change is written to preferences.
        if (userEventsBox.isChecked())
            upcomingEvents.addAll(EventList.getUpcomingEvents(getApplicationContext(),Event.EVENT_TYPE_USER_EVENTS));
        if (academicEventsBox.isChecked())
            upcomingEvents.addAll(EventList.getUpcomingEvents(getApplicationContext(),Event.EVENT_TYPE_ACADEMIC));

        // Sorting after both additions interleaves user and academic events in one order instead
        // of leaving them in two blocks.
        Collections.sort(upcomingEvents);
        adapter.notifyDataSetChanged();
    }

}
