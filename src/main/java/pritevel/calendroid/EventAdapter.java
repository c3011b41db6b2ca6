/*
 * Feeds a list of Event objects to a list view as one upcoming_events_item row each, showing name,
 * place, type text and remaining time with alternating row colours. Two checkboxes per row switch
 * silencing and notifications. Each toggle takes the event's record out of events.txt and cancels
 * its old alarm through Silencer or NotificationSetter. It then updates the flag, schedules a new
 * alarm if checked and appends the record again.
 */
package pritevel.calendroid;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class EventAdapter extends BaseAdapter
{
	Context context;
	private LayoutInflater inflater;
	private ArrayList<Event> upcomingEvents;
	private Silencer silencer;
	private NotificationSetter notificationSetter;

	public EventAdapter(Context context, ArrayList<Event> data)
	{
		this.silencer = new Silencer(context);
		this.notificationSetter = new NotificationSetter(context);
		this.context = context;
		// The list is held, not copied; getView positions index straight into it.
		this.upcomingEvents = data;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() 
	{
		return this.upcomingEvents.size();
	}

	@Override
	public Event getItem(int position)
	{
		return this.upcomingEvents.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new row is inflated on every call; convertView is not reused.
		View vi = inflater.inflate(R.layout.upcoming_events_item, null);
		int backgroundColor;
		
		// Even positions get the first colour and odd ones the second, so neighbouring rows
		// differ.
		if (position % 2 == 0)
		{
			backgroundColor = Color.parseColor("#f57c00");
		}
		else
		{
			backgroundColor = Color.parseColor("#ffad42");
		}
		vi.setBackgroundColor(backgroundColor);
		
		final Event curEvent = this.getItem(position);

		TextView eventName            = (TextView)vi.findViewById(R.id.eventName);
		TextView eventPlace           = (TextView)vi.findViewById(R.id.eventPlace);
		TextView eventType            = (TextView)vi.findViewById(R.id.eventType);
		TextView eventRemainingTime   = (TextView)vi.findViewById(R.id.eventRemainingTime);
		
		CheckBox silencingBox         = (CheckBox)vi.findViewById(R.id.silencingBox);
		CheckBox notificationBox      = (CheckBox)vi.findViewById(R.id.notificationBox);
		
		// Academic rows keep the boxes' space but hide them, so they cannot be toggled.
		if(curEvent.getTypeOfEvent() == Event.EVENT_TYPE_ACADEMIC)
		{
			silencingBox.setVisibility(View.INVISIBLE);
			notificationBox.setVisibility(View.INVISIBLE);
		}
		
		eventName.setText(curEvent.getName());
		eventPlace.setText(curEvent.getPlace());
		eventType.setText(curEvent.getTypeAsString());
		eventRemainingTime.setText(curEvent.getRemainingTime());
		
		silencingBox.setChecked(curEvent.isSilentModeOn());
		notificationBox.setChecked(curEvent.isNotificationOn());

		// Listeners are attached after setChecked above, so filling in the initial state does not
		// fire them.
		silencingBox.setOnCheckedChangeListener( 
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Removal must come before setSilentModeOn, because the stored record is
						// found by equals, which compares silentModeOn; after the flip the record
						// would no longer match. The re-appended line lands at the end of
						// events.txt.
						curEvent.removeEventFromFile(context);								//Remove event
						// The old flag decides whether an alarm exists to cancel.
						if (curEvent.isSilentModeOn())										//Cancel the previous alarm if active
						{
							silencer.cancelSilenceAlarm(curEvent);
							Toast.makeText(context, "Silencing canceled for the event.", Toast.LENGTH_SHORT).show();
						}
						curEvent.setSilentModeOn(isChecked);								//Set the new checkbox state
						if (isChecked)
						{
							silencer.setNextSilenceAlarm(curEvent);								//Create a new alarm
							Toast.makeText(context, "Silencing activated for the event.", Toast.LENGTH_SHORT).show();
						}
						curEvent.appendEventToText(context);								//Re-add the event to file
					}
				}
		);
		
		notificationBox.setOnCheckedChangeListener( 
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// Same order as the silencing box, needed here because equals compares
						// notificationOn.
						curEvent.removeEventFromFile(context);								//Remove event
						if (curEvent.isNotificationOn())									//Cancel the previous alarm if active
						{
							notificationSetter.cancelNotification(curEvent);
							Toast.makeText(context, "Notifications canceled for the event.", Toast.LENGTH_SHORT).show();
						}
						curEvent.setNotificationOn(isChecked);								//Set the new checkbox state
						if (isChecked)
						{
							notificationSetter.setNotification(curEvent);							//Create a new alarm
							Toast.makeText(context, "Notifications activated for the event.", Toast.LENGTH_SHORT).show();
						}
						curEvent.appendEventToText(context);								//Re-add the event to file
					}
				}
		);
	
		return vi;
	}

}
