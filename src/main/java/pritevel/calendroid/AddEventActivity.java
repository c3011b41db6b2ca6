/*
 * Shows a form for creating a user event or editing an existing one, chosen by the intent extra
 * "AIM_OF_ADDEVENT_ACTIVITY": "ADD" reads a "DATE" extra, and any other value edits the parcelable
 * "EVENT_TO_BE_CHANGED". onCreate sets up the views and fills them from the current time or from
 * the edited event. The add button's listener does the work: it checks the times and text, builds
 * an Event, then saves it and schedules its notification and silence alarm through
 * NotificationSetter and Silencer. findSpinnerPosition and the switch inside the click handler
 * convert between the notify-before spinner positions and minutes, in opposite directions.
 */
package pritevel.calendroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddEventActivity extends AppCompatActivity {

    EditText eventName, place;
    NumberPicker startHPicker, startMPicker, endHPicker, endMPicker;
    Switch notificationSwitch;
    Spinner notifyBeforeSpinner;
    TextView emptyText;
    RadioGroup repeatGroup;
    Switch silentModeSwitch;
    Button addButton;

    /**
     * Day the event belongs to, taken from the "DATE" extra when adding or from the edited event
     * when changing. The click handler uses it both to load that day's events and to build the new
     * Event.
     */
    String date;

    Silencer silencer; // Sets and cancels silence alarms
    NotificationSetter notificationSetter; // Sets and cancels event notifications

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_event);

        Intent intent = getIntent();
        Calendar cal = new GregorianCalendar();

        // Reading the clock here gives the pickers a starting value of "now" for a new event; an
        // edited event later overwrites these values.
        cal.setTimeInMillis(System.currentTimeMillis());
        // Current time in hour and minute
        final int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        final int currentMinute = cal.get(Calendar.MINUTE);

        silencer = new Silencer(getApplicationContext());
        notificationSetter = new NotificationSetter(getApplicationContext());

        // Are we adding a new event or changing an existing event?
        final String aim = intent.getStringExtra("AIM_OF_ADDEVENT_ACTIVITY");

        // Only read in the non-"ADD" path and in the notification listener when aim is "CHANGE",
        // so it may be absent when adding.
        final Event eventToBeChanged = intent.getParcelableExtra("EVENT_TO_BE_CHANGED");

        eventName = (EditText) findViewById(R.id.eventNameEdit);
        place = (EditText) findViewById(R.id.placeEdit);
        startHPicker = (NumberPicker) findViewById(R.id.startHPicker);
        startMPicker = (NumberPicker) findViewById(R.id.startMPicker);
        endHPicker = (NumberPicker) findViewById(R.id.endHPicker);
        endMPicker = (NumberPicker) findViewById(R.id.endMPicker);
        repeatGroup = (RadioGroup) findViewById(R.id.radioGroup);
        notificationSwitch = (Switch) findViewById(R.id.notificationSwitch);
        silentModeSwitch = (Switch) findViewById(R.id.silentModeSwitch);
        addButton = (Button) findViewById(R.id.addButton);
        emptyText = (TextView) findViewById(R.id.addEventEmpty);
        notifyBeforeSpinner = (Spinner) findViewById(R.id.notifyBeforeSpinner);

        // The order of these labels must match the position-to-minutes switch in the click handler
        // and findSpinnerPosition, e.g. position 2 is "1 hour" and means 60 minutes.
        String options[] = {"15 min.", "30 min.", "1 hour", "2 hours", "6 hours", "12 hours", "1 day"};
        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter(this,
                android.R.layout.simple_spinner_item, options);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        notifyBeforeSpinner.setAdapter(adapter);

        // Format hour and minute pickers
        startHPicker.setMaxValue(23); startHPicker.setValue(currentHour);
        // Only maximums are set, so each picker runs from its default minimum of 0, giving hours 0
        // to 23 and minutes 0 to 59.
        startMPicker.setMaxValue(59); startMPicker.setValue(currentMinute);
        endHPicker.setMaxValue(23); endHPicker.setValue(currentHour);
        endMPicker.setMaxValue(59); endMPicker.setValue(currentMinute);

        // The spinner and its helper text start hidden in add mode because the notification switch
        // starts unchecked; the switch listener shows them again.
        if(aim.equals("ADD")) {
            date = intent.getStringExtra("DATE");

            // Hide it at first because notification switch is off
            notifyBeforeSpinner.setVisibility(View.GONE);
            emptyText.setVisibility(View.GONE);
        }
        else { // We are changing an existing event, so fill the details
            // Reusing the edited event's initialization date keeps the changed event on the same
            // day, since this form offers no date field.
            date = eventToBeChanged.getInitializationDate();

            eventName.setText(eventToBeChanged.getName());
            place.setText(eventToBeChanged.getPlace());
            startHPicker.setValue(eventToBeChanged.getStartH()); startMPicker.setValue(eventToBeChanged.getStartM());
            endHPicker.setValue(eventToBeChanged.getEndH()); endMPicker.setValue(eventToBeChanged.getEndM());

            // Any type other than one-time and weekly is shown as monthly.
            if(eventToBeChanged.getTypeOfEvent() == Event.EVENT_TYPE_ONE_TIME)
                repeatGroup.check(R.id.oneTimeRadio);
            else if(eventToBeChanged.getTypeOfEvent() == Event.EVENT_TYPE_WEEKLY)
                repeatGroup.check(R.id.weeklyRadio);
            else
                repeatGroup.check(R.id.monthlyRadio);

            // These switches are set before their listeners are attached further down, so filling
            // in an existing event shows no toasts.
            notificationSwitch.setChecked(eventToBeChanged.isNotificationOn());
            silentModeSwitch.setChecked(eventToBeChanged.isSilentModeOn());

            // When the edited event has notifications on, its stored minute count is turned back
            // into a spinner position, e.g. 120 becomes position 3 ("2 hours").
            if(eventToBeChanged.isNotificationOn())
                notifyBeforeSpinner.setSelection(findSpinnerPosition(eventToBeChanged));
            else {
                // Hide it at first because notification switch is off
                notifyBeforeSpinner.setVisibility(View.GONE);
                emptyText.setVisibility(View.GONE);
            }

            addButton.setText("Change");
        }

        // Set listeners of notification switch
        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    Toast.makeText(getApplicationContext(), "Notifications for event on", Toast.LENGTH_SHORT).show();
                    notifyBeforeSpinner.setVisibility(View.VISIBLE);
                    // Turning notifications back on while editing restores the spinner to the
                    // edited event's own lead time, not to whatever was left selected.
                    if(aim.equals("CHANGE"))
                        notifyBeforeSpinner.setSelection(findSpinnerPosition(eventToBeChanged));

                    emptyText.setVisibility(View.VISIBLE);
                }
                else {
                    Toast.makeText(getApplicationContext(), "Notifications for event off", Toast.LENGTH_SHORT).show();
                    notifyBeforeSpinner.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                }
            }
        });

        // Set listeners of silent mode switch
        silentModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    Toast.makeText(getApplicationContext(), "Phone will be put to silent mode at event start", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(getApplicationContext(), "Phone won't be put to silent mode at event start", Toast.LENGTH_SHORT).show();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Events for the day are loaded on every click, so the overlap check sees the
                // stored events as they are at that moment.
                ArrayList<Event> eventsAtDay = EventList.getEventsAtDay(getApplicationContext(), date, Event.EVENT_TYPE_USER_EVENTS);

                String name = eventName.getText().toString();
                String eventPlace = place.getText().toString();

                int startH = startHPicker.getValue(), startM = startMPicker.getValue();
                int endH = endHPicker.getValue(), endM = endMPicker.getValue();
                // Stays 0 unless the notification switch is checked; an event without
                // notifications is built with a lead time of 0.
                int notifyBefore = 0;

                // Times are compared as minutes since midnight, e.g. 9:30 is 570; an end equal to
                // the start is also rejected, so every event lasts at least one minute and cannot
                // cross midnight.
                if(60 * endH + endM <= 60 * startH + startM)
                    Toast.makeText(getApplicationContext(), "End time can't be before start time", Toast.LENGTH_LONG).show();
                else {
                    int typeOfEvent = Event.EVENT_TYPE_ONE_TIME;

                    boolean notificationOn = false, silentModeOn = false;

                    // If no radio button is checked, the event stays one-time.
                    switch (repeatGroup.getCheckedRadioButtonId()) {
                        case R.id.oneTimeRadio:
                            typeOfEvent = Event.EVENT_TYPE_ONE_TIME;
                            break;
                        case R.id.weeklyRadio:
                            typeOfEvent = Event.EVENT_TYPE_WEEKLY;
                            break;
                        case R.id.monthlyRadio:
                            typeOfEvent = Event.EVENT_TYPE_MONTHLY;
                            break;
                    }

                    // Spinner positions 0 to 6 become 15, 30, 60, 120, 360, 720 and 1440 minutes,
                    // matching the label order in options.
                    if (notificationSwitch.isChecked()) {
                        notificationOn = true;
                        int notifyBeforePos = notifyBeforeSpinner.getSelectedItemPosition();

                        switch(notifyBeforePos) {
                            case 0:
                                notifyBefore = 15; break;
                            case 1:
                                notifyBefore = 30; break;
                            case 2:
                                notifyBefore = 60; break;
                            case 3:
                                notifyBefore = 120; break;
                            case 4:
                                notifyBefore = 360; break;
                            case 5:
                                notifyBefore = 720; break;
                            case 6:
                                notifyBefore = 1440; break;
                        }
                    }

                    if (silentModeSwitch.isChecked())
                        silentModeOn = true;

                    // Names and places that contain "*" are refused before any Event is built, and
                    // empty ones after that, so only non-empty text without "*" reaches storage.
                    if(name.contains("*") || eventPlace.contains("*"))
                        Toast.makeText(getApplicationContext(), "Event name or place can not contain \"*\"", Toast.LENGTH_LONG).show();
                    else if(name.equals("")|| eventPlace.equals(""))
                        Toast.makeText(getApplicationContext(), "Event name or place can not be empty", Toast.LENGTH_LONG).show();
                    else {
                        if(aim.equals("ADD")) {
                            Event newEvent = new Event(name, date, eventPlace,
                                    startH, startM, endH, endM, typeOfEvent, notificationOn, silentModeOn, notifyBefore);

                            // Only new events go through the overlap check; once the event is
                            // saved and its alarms are set, the activity closes, but on a clash it
                            // stays open so the user can adjust the times.
                            if(!hasAnotherEvent(newEvent, eventsAtDay)) { // If there is no another event at that time interval
                                newEvent.appendEventToText(getApplicationContext());

                                // If necessary, set notification and silence times
                                if (newEvent.isNotificationOn())
                                    notificationSetter.setNotification(newEvent);
                                if (newEvent.isSilentModeOn())
                                    silencer.setNextSilenceAlarm(newEvent);

                                Toast.makeText(getApplicationContext(), "Event Added", Toast.LENGTH_SHORT).show();

                                // Close activity if everything was successful
                                finish();
                            } else Toast.makeText(getApplicationContext(), "There are already an event at given time range", Toast.LENGTH_LONG).show();
                        } else { // Then we are changing an existing event, no need to check for its existing version
                            Event newEvent = new Event(name, date,
                                    eventPlace, startH, startM, endH, endM, typeOfEvent, notificationOn, silentModeOn, notifyBefore);

                            // If the rebuilt event equals the original, nothing is cancelled or
                            // rewritten and the form stays open.
                            if(eventToBeChanged.equals(newEvent))
                                Toast.makeText(getApplicationContext(), "You didn't make any changes", Toast.LENGTH_LONG).show();
                            else {
                                // Before changing anything, first cancel the former notification and silence alarm
                                if(eventToBeChanged.isNotificationOn())
                                    notificationSetter.cancelNotification(eventToBeChanged);
                                // The old notification and silence alarm are cancelled using the
                                // old event's values, and new ones are set from the new values.
                                // This way a changed start time or a switched-off option leaves no
                                // alarm at the old time.
                                if(newEvent.isNotificationOn()) // If the event is still eligible for notification, then set it again according to new time
                                    notificationSetter.setNotification(newEvent);
                                if(eventToBeChanged.isSilentModeOn())
                                    silencer.cancelSilenceAlarm(eventToBeChanged);
                                if(newEvent.isSilentModeOn())
                                    silencer.setNextSilenceAlarm(newEvent);

                                // Now replaced with the version with the new values
                                eventToBeChanged.replaceEventWithNewVersion(newEvent, getApplicationContext());

                                // The stored event is replaced only after the alarms have been
                                // updated, and the activity then closes.
                                Toast.makeText(getApplicationContext(), "Event Succesfully Changed", Toast.LENGTH_LONG).show();

                                // Close activity if everything was successful
                                finish();
                            }
                        }
                    }
                }
            }
        });
    }

    // According to given start and end times of the event, check for other events at given list
    private boolean hasAnotherEvent(Event event, ArrayList<Event> events) {
        // Starts false and is only ever set to true inside the loop, so one clash with any listed
        // event decides the result; the loop keeps going but cannot reset it.
        boolean hasAnotherEvent = false;
        if(events.size() == 0) // If there is no event in the list
            hasAnotherEvent = false;
        else {
            // Both events are turned into minutes since midnight, the same scale the click handler
            // uses to check start and end.
            int eventStartTime = 60 * event.getStartH() + event.getStartM();
            int eventEndTime = 60 * event.getEndH() + event.getEndM();

            for(int i = 0; i < events.size(); i++) {
                int existingEventStartT = 60 * events.get(i).getStartH() + events.get(i).getStartM();
                int existingEventEndT = 60 * events.get(i).getEndH() + events.get(i).getEndM();

                // The first three checks catch the new event lying inside an existing one or
                // having its start or end fall inside it. The bounds are inclusive, e.g. existing
                // 600 to 660 and new 630 to 690 clash because 630 falls within 600 to 660.
                if(eventStartTime >= existingEventStartT && eventEndTime <= existingEventEndT)
                    hasAnotherEvent = true;

                if(eventStartTime >= existingEventStartT && eventStartTime <= existingEventEndT)
                    hasAnotherEvent = true;

                if(eventEndTime >= existingEventStartT && eventEndTime <= existingEventEndT)
                    hasAnotherEvent = true;

                // This catches the new event fully enclosing an existing one, where neither of its
                // own endpoints lies inside, e.g. new 540 to 720 around existing 600 to 660.
                if(existingEventStartT >= eventStartTime && existingEventEndT <= eventEndTime)
                    hasAnotherEvent = true;
            }
        }
        return hasAnotherEvent;
    }

    /**
     * Inverse of the minutes switch in the click handler, e.g. 360 gives position 4 ("6 hours").
     */
    private int findSpinnerPosition(Event event) {
        int position = 0; // By default, it is 0

        // Any lead time not in the list, including the 0 stored when notifications were off, falls
        // through to position 0, the "15 min." entry.
        switch(event.getNotifyBefore()) {
            case 15:
                position = 0; break;
            case 30:
                position = 1; break;
            case 60:
                position = 2; break;
            case 120:
                position = 3; break;
            case 360:
                position = 4; break;
            case 720:
                position = 5; break;
            case 1440:
                position = 6; break;
        }
        return position;
    }
}
