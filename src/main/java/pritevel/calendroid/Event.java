/*
 * Models one calendar entry with a start and end time of day, a first date, a recurrence type, and
 * two per-event switches for notifying and silencing. getNextAlarmDate turns the first date and
 * start time into the next moment to act on, stepping weekly or monthly events forward past now.
 * getRemainingTime, compareTo and the alarm helpers build on that method. Each event is stored as
 * one '*'-separated line in the app's events.txt: appendEventToText adds a line, while replace and
 * remove read the user events list, edit it, delete the file and append every event back in order.
 * Parcelable support carries an event between Android components, and equals decides which stored
 * record matches this instance.
 */
package pritevel.calendroid;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

public class Event implements Comparable, Parcelable
{
	private String name, initializationDate, place;//initDate is the date which this class was initialized.
	private boolean notificationOn, silentModeOn;
	private int startH, startM, endH, endM, notifyBefore, typeOfEvent; // h: hour, m: minut, "before" in minut
	private String notification;
	/**
	 * Midnight of the constructor's date string, parsed as dd/MM/yyyy in the default time zone, or
	 * null when that string does not parse; hour and minute are applied later in getNextAlarmDate.
	 */
	private Date firstAlarmDate; 

	/**
	 * Field separator for the lines in events.txt; name and place are written as they are, so they
	 * must not contain it.
	 */
	public static final String EVENT_TEXT_SPLITTER = "*";
	
	public static final int EVENT_TYPE_USER_EVENTS = 0;
	public static final int EVENT_TYPE_ONE_TIME = 1;
	public static final int EVENT_TYPE_WEEKLY = 2;
	public static final int EVENT_TYPE_MONTHLY = 3;
	public static final int EVENT_TYPE_ACADEMIC = 4;
	public static final int EVENT_TYPE_EXAM = 5;
	
	/**
	 * Values for getNextAlarmDate's argument: silencing gives the start time itself, and
	 * notification gives the start time minus notifyBefore minutes.
	 */
	public static final int ALARM_PURPOSE_SILENCING = 6;				
	public static final int ALARM_PURPOSE_NOTIFICATION = 7;					// For getNextAlarmDate() function

	public Event(String name, String date, String place, int startH,
			int startM, int endH, int endM, int typeOfEvent,
			boolean notification, boolean silent, int notifyBefore)
	{
		this.name = name;
		this.initializationDate = date;
		this.place = place;
		this.startH = startH;
		this.startM = startM;
		this.endH = endH;
		this.endM = endM;
		// Built once from the constructor arguments; later setName or setPlace calls leave this
		// text unchanged.
		this.notification = this.name + " is starting in " + notifyBefore + " minutes at " + this.place;
		this.typeOfEvent = typeOfEvent;
		setNotificationOn(notification);
		setSilentModeOn(silent);
		this.notifyBefore = notifyBefore;
		SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date tempDate;
		try 
		{
			// Any parse failure is caught below and leaves firstAlarmDate null.
			tempDate = myFormat.parse(date);
		}
		catch (Exception e) 
		{
			tempDate = null;
		}
		this.firstAlarmDate = tempDate;
	}

	/**
	 * Milliseconds from now until the next start, taken from the silencing alarm; negative once a
	 * non-weekly, non-monthly event has started, which getRemainingTime turns into an empty
	 * string.
	 */
	public long getRemainingTimeInMillis()
	{
		Calendar cal = GregorianCalendar.getInstance();
		long currentTime = cal.getTimeInMillis();			//ms
		
		cal.setTime(getNextAlarmDate(Event.ALARM_PURPOSE_SILENCING));					//Get date info for the next Silencer alarm
		// The alarm date already carries startH:startM; setting them again and zeroing the seconds
		// keeps the result on the start minute.
		cal.set(Calendar.HOUR_OF_DAY, this.startH);			//Set this Event's start hour
		cal.set(Calendar.MINUTE, this.startM);				//Set this Event's start minute
		cal.set(Calendar.SECOND, 0);						//Set seconds to 0

		long nextEventTime = cal.getTimeInMillis();			//The ms value when the next Event starts
		return (nextEventTime - currentTime);
	}
	
	///////
	// PARCEBLEABLE IMPLEMENTATION
	///////
	public int describeContents() 
	{
		return 0;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later value. The notification text is restored as stored, not rebuilt.
	 */
	public Event(Parcel in)
	{
		this.name = in.readString();
		this.initializationDate = in.readString();
		this.place = in.readString();
		this.startH = in.readInt();
		this.startM = in.readInt();
		this.endH = in.readInt();
		this.endM = in.readInt();
		this.typeOfEvent = in.readInt();
		this.notification = in.readString();
		// Booleans travel as ints, 1 for true and 0 for false.
		this.notificationOn = (in.readInt() == 0 ? false : true);
		this.silentModeOn = (in.readInt() == 0 ? false : true);
		// The date travels as epoch milliseconds.
		this.firstAlarmDate = new Date(in.readLong());
		this.notifyBefore = in.readInt();
	}
	
	public void writeToParcel(Parcel dest, int flag) 
	{
		dest.writeString(this.name);
		dest.writeString(this.initializationDate);
		dest.writeString(this.place);
		dest.writeInt(this.startH);
		dest.writeInt(this.startM);
		dest.writeInt(this.endH);
		dest.writeInt(this.endM);
		dest.writeInt(this.typeOfEvent);
		dest.writeString(this.notification);
		dest.writeInt(this.notificationOn ? 1 : 0);
		dest.writeInt(this.silentModeOn ? 1 : 0);
		dest.writeLong(this.firstAlarmDate.getTime());
		dest.writeInt(this.notifyBefore);
	}
	
	/**
	 * Lets Android rebuild Event objects and arrays from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator CREATOR = 	new Parcelable.Creator()
		{
			public Event createFromParcel(Parcel in)
			{
				return new Event(in);
			}
			public Event[] newArray(int size)
			{
				return (new Event[size]);
			}
		};
	
	///////
	// END OF PARCEBLEABLE IMPLEMENTATION
	///////
		
	/**
	 * Calculates the day/ days/ hours/ minutes/ seconds remaining for the Event to start
	 * 
	 * @return A string, showing the remaining time
	 */
	public String getRemainingTime()
	{
		String remainingTime = "";
		// Splits the time into whole days, then the hours, minutes and seconds left within each
		// larger unit; 90,061,000 ms gives 1 day, 1 hour, 1 minute and 1 second.
		long remainingMillis = getRemainingTimeInMillis();
		
		int days = 0, hours = 0, minutes = 0, seconds = 0;
		if (remainingMillis > 0)
		{
			days = (int)TimeUnit.MILLISECONDS.toDays(remainingMillis);
			hours = (int) TimeUnit.MILLISECONDS.toHours(remainingMillis % TimeUnit.DAYS.toMillis(1));
			minutes = (int) TimeUnit.MILLISECONDS.toMinutes(remainingMillis % TimeUnit.HOURS.toMillis(1));
			seconds = (int) TimeUnit.MILLISECONDS.toSeconds(remainingMillis % TimeUnit.MINUTES.toMillis(1));
		}
		
		// Seconds are shown only when no larger unit is, and each listed unit keeps its trailing
		// ', ', so the example above prints '1 days, 1 hours, 1 minutes, '. Zero, negative or
		// sub-second time yields an empty string.
		boolean onlySecs = true;
		
		if (days > 0)
		{
			remainingTime += days + " days, ";
			onlySecs = false;
		}
		if (hours > 0)
		{
			remainingTime += hours + " hours, ";
			onlySecs = false;
		}
		if (minutes > 0)
		{
			remainingTime += minutes + " minutes, ";
			onlySecs = false;
		}
		if (onlySecs && seconds > 0)
		{
			remainingTime += seconds + " seconds";
		}
		
		return remainingTime;
	}

	
	/**
	 * Builds the first date at startH:startM:00 and moves it back notifyBefore minutes for
	 * notification alarms. Only for weekly and monthly events does it then advance the time until
	 * it is not before now; every other type returns the first occurrence even if that is past.
	 * Start 09:00 with notifyBefore 15 gives 08:45.
	 */
	public Date getNextAlarmDate(int alarmPurpose)
	{
		Calendar cal = GregorianCalendar.getInstance();

		long currentTime = cal.getTimeInMillis();		//(ms)
		cal.setTime(this.firstAlarmDate);				//Set date info from this class's firstAlarmDate
		cal.set(Calendar.HOUR_OF_DAY, this.startH);		//Set this Event's start hour
		cal.set(Calendar.MINUTE, this.startM);			//Set this Event's start minute
		cal.set(Calendar.SECOND, 0);					//Set seconds to 0
		
		long alarmTime = cal.getTimeInMillis();			// ms
		
		if (alarmPurpose == ALARM_PURPOSE_NOTIFICATION)
		{
			// Minutes to milliseconds: a 15-minute lead subtracts 900,000 ms.
			alarmTime -= 1000 * 60 * this.notifyBefore;
		}
		
		if (this.typeOfEvent == Event.EVENT_TYPE_WEEKLY)
		{
			cal.setTimeInMillis(alarmTime);
			while (alarmTime < currentTime)
			{
				// Steps in calendar weeks, which keep the time of day across clock changes, until
				// the alarm is no longer before now.
				cal.add(Calendar.DATE, 7);						// +7 days
				alarmTime = cal.getTimeInMillis();
			}
		}
		else if (this.typeOfEvent == Event.EVENT_TYPE_MONTHLY)
		{
			// Loads the possibly offset time, so the notifyBefore shift is kept on every monthly
			// step. A day that a month lacks, such as the 31st, falls on that month's last day.
			cal.setTimeInMillis(alarmTime);
			int alarmMonth = cal.get(Calendar.MONTH);
			int alarmDay = cal.get(Calendar.DAY_OF_MONTH);
			while (alarmTime < currentTime)
			{
				// Moving to day 1 before changing the month stops a day such as the 31st rolling
				// over into the following month when the new month is shorter.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				if (alarmMonth < Calendar.DECEMBER)
				{
					cal.set(Calendar.MONTH, ++alarmMonth);
				}	
				else if (alarmMonth == Calendar.DECEMBER)
				{
					cal.set(Calendar.MONTH, Calendar.JANUARY);
					cal.set(Calendar.YEAR, cal.get(Calendar.YEAR)+1);
					alarmMonth = Calendar.JANUARY; 
				}
				// alarmDay keeps the original day, so a clipped month does not shrink later ones:
				// day 31 becomes 28 in a 28-day February and 31 again in March.
				cal.set(Calendar.DAY_OF_MONTH, Math.min(alarmDay, cal.getActualMaximum(Calendar.DAY_OF_MONTH)));
				alarmTime = cal.getTimeInMillis();
			}
		}
		// Reloads the final millis so the returned Date equals alarmTime for every type, including
		// the notification offset on non-repeating events.
		cal.setTimeInMillis(alarmTime);
		return cal.getTime();
	}
	
	/**
	 * Zero-pads each part to two digits and returns 'HH.MM-HH.MM', then padding spaces and 'name
	 * at place'; 9:05 to 10:30 gives '09.05-10.30'.
	 */
	public String dailyViewString()
	{
		String startHString;
		if (this.startH < 10)
		{
			startHString = "0" + this.startH;
		}
		else
		{
			startHString = "" + this.startH;
		}

		String startMString;
		if (this.startM < 10)
		{
			startMString = "0" + this.startM;
		}
		else
		{
			startMString = "" + this.startM;
		}

		String endHString;
		if (this.endH < 10)
		{
			endHString = "0" + this.endH;
		}
		else
		{
			endHString = "" + this.endH;
		}
		
		String endMString;
		if (this.endM < 10)
		{
			endMString = "0" + this.endM;
		}
		else
		{
			endMString = "" + this.endM;
		}
		
		String result = startHString + "." + startMString + "-" + endHString + "." + endMString;
		
		result += "                     " + this.name + " at " + this.place;
		return result;
	}
	
	/**
	 * 
	 * @param o
	 * @return -1 if this object's remaining time is smaller than that of o, 1 if bigger, 0 if same
	 */
	public int compareTo(Object o)
	{	
		// The event with the sooner next start sorts first. Both starts are compared as times, so
		// the clock read in between does not tell equal starts apart. o must be an Event, or the
		// cast throws ClassCastException.
		Event event2 = (Event)o;
		
		long nextStart1 = getNextAlarmDate(ALARM_PURPOSE_SILENCING).getTime();
		long nextStart2 = event2.getNextAlarmDate(ALARM_PURPOSE_SILENCING).getTime();
		
		return (nextStart1 == nextStart2) ? 0 : (nextStart1 < nextStart2) ? -1 : 1;
	}
	
	/**
	 * 
	 * @return Event start time in HH.MM format
	 */
	public String getStartTime()
	{
		// Same two-digit padding as dailyViewString; 9 hours 5 minutes gives '09.05'.
		String eventStartTime = "";
		if (this.getStartH() < 10)
		{
			eventStartTime = "0" + this.getStartH();
		}
		else
		{
			eventStartTime = this.getStartH() + "";
		}
		eventStartTime += ".";
		if (this.getStartM() < 10)
		{
			eventStartTime += "0" + this.getStartM();
		}
		else
		{
			eventStartTime += this.getStartM();
		}
		
		return eventStartTime;
	}
	
	/**
	 * 
	 * @return Event end time in HH.MM format
	 */
	public String getEndTime()
	{
		// End counterpart of getStartTime; 17:00 gives '17.00'.
		String eventEndTime = "";
		if (this.getEndH() < 10)
		{
			eventEndTime = "0" + this.getEndH();
		}
		else
		{
			eventEndTime = this.getEndH() + "";
		}
		eventEndTime += ".";
		if (this.getEndM() < 10)
		{
			eventEndTime += "0" + this.getEndM();
		}
		else
		{
			eventEndTime += this.getEndM();
		}
		
		return eventEndTime;
	}
	
	/**
	 * Replaces this event with its newer version
	 * @param afterChange
	 * @param context
	 */
	public void replaceEventWithNewVersion(Event afterChange, Context context)
	{	
		// The stored record is found by equals, so this must still hold the field values it was
		// saved with; if none matches, indexOf gives -1 and remove throws
		// IndexOutOfBoundsException.
		ArrayList<Event> events = EventList.getEventsFromText(context, EVENT_TYPE_USER_EVENTS);		
		
		//Replace eventBeforeChange with eventAfterChange
		int indexOfEvent = events.indexOf(this);
		events.remove(indexOfEvent);															
		events.add(indexOfEvent, afterChange);
		
		// openFileOutput writes into getFilesDir, so this is the same events.txt. Deleting it and
		// appending each listed event rewrites the file with the edited list in its original
		// order; records absent from the returned list are not written back.
		File eventFile = new File(context.getFilesDir(), "events.txt");
		eventFile.delete();																	//Delete events.txt
		
		for(Event e : events)																//Add events
		{
			e.appendEventToText(context);
		}
	}
	
	public void appendEventToText(Context context)
	{
		// Writes one line as initDate*HH.MM*HH.MM*name*place*type*notify*silence*notifyBefore; a
		// weekly 9:05–10:30 event with notifications on, silencing off and a 15-minute lead ends
		// in '09.05*10.30*Lecture*Hall*2*1*0*15'.
		String fileName = "events.txt";
		String initDate   = this.getInitializationDate();
		String enterName  = this.getName();
		String enterPlace = this.getPlace();
		String startHourAndMinute, endHourAndMinute;
		if (this.getStartH() < 10)
		{
			startHourAndMinute = "0" + this.getStartH();
		}
		else
		{
			startHourAndMinute = this.getStartH() + "";
		}
		startHourAndMinute += ".";
		if (this.getStartM() < 10)
		{
			startHourAndMinute += "0" + this.getStartM();
		}
		else
		{
			startHourAndMinute += this.getStartM();
		}
		
		if (this.getEndH() < 10)
		{
			endHourAndMinute = "0" + this.getEndH();
		}
		else
		{
			endHourAndMinute = this.getEndH() + "";
		}
		endHourAndMinute += ".";
		if (this.getEndM() < 10)
		{
			endHourAndMinute += "0" + this.getEndM();
		}
		else
		{
			endHourAndMinute += this.getEndM();
		}
		String notifyOn  = (this.isNotificationOn() == true ? "1" : "0");
		String silenceOn = (this.isSilentModeOn() == true ? "1" : "0");

		try
		{
			// MODE_APPEND adds to the end of events.txt, creating the file if missing.
			FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_APPEND);
			PrintWriter pw = new PrintWriter(fos);
			BufferedWriter bufferedWriter = new BufferedWriter(pw);
			String eventLine = initDate + EVENT_TEXT_SPLITTER + startHourAndMinute 
							  + EVENT_TEXT_SPLITTER + endHourAndMinute + EVENT_TEXT_SPLITTER + enterName
							  + EVENT_TEXT_SPLITTER + enterPlace + EVENT_TEXT_SPLITTER + this.getTypeOfEvent()
							  + EVENT_TEXT_SPLITTER + notifyOn + EVENT_TEXT_SPLITTER  + silenceOn +
							  EVENT_TEXT_SPLITTER + this.notifyBefore + "\n";

			bufferedWriter.append(eventLine);
			// Closing the BufferedWriter flushes the line through the PrintWriter to the file
			// stream; without it the line could stay buffered.
			bufferedWriter.close();
		}
		catch(IOException ioe)
		{
			// Failures reach the user as a long Toast; nothing is thrown to the caller.
			Toast.makeText(context, ioe.getMessage().toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	public void removeEventFromFile(Context context)
	{
		String fileName = "events.txt";
		// Same read-edit-rewrite cycle as replaceEventWithNewVersion, with the same need for this
		// to equal a stored record.
		ArrayList<Event> events = EventList.getEventsFromText(context, EVENT_TYPE_USER_EVENTS);		
		
		//Remove this event
		int indexOfEvent = events.indexOf(this);
		events.remove(indexOfEvent);															
		
		File eventFile = new File(context.getFilesDir(), fileName);
		eventFile.delete();																	//Delete events.txt
		
		for(Event e : events)																//Add events
		{
			e.appendEventToText(context);
		}
	}
	
	public boolean equals(Object o) 
	{
		// Matches on every field written to events.txt, leaving out the notification text and
		// firstAlarmDate; this is how indexOf finds the stored record. o must be a non-null Event.
		Event secondEvent = (Event)o;		
		return (	(this.initializationDate.equals(secondEvent.getInitializationDate()))
				&&	(this.startH             == 		(secondEvent.getStartH()))
				&&	(this.startM             == 		(secondEvent.getStartM()))
				&&	(this.endH               == 		(secondEvent.getEndH()))
				&&	(this.endM               == 		(secondEvent.getEndM()))
				&&	(this.name.equals(secondEvent.getName()))
				&&	(this.place.equals(secondEvent.getPlace()))
				&&	(this.typeOfEvent        == 		(secondEvent.getTypeOfEvent()))
				&&	(this.isNotificationOn() == 		(secondEvent.isNotificationOn()))
				&&	(this.isSilentModeOn()   == 		(secondEvent.isSilentModeOn()))
				&&	(this.notifyBefore       == secondEvent.notifyBefore)
				);
	}
	
	@Override
	public String toString()
	{
		String type = this.getTypeAsString();

		return "Name: " + this.getName() + "Created at " + initializationDate + 
			" Place: " + this.getPlace() + "Start time: " + this.getStartH() + ":" + this.getStartM() + 
			" End time: " + this.getEndH() + ":" + this.getEndM() + "Notification: " + (this.notificationOn ? "On" : "Off")
			+ "Silent Mode " + (this.silentModeOn ? "On" : "Off") + " TypeOfEvent: " + type + " Notify before(min): " + this.notifyBefore;
	}
	
	/**
	 * 
	 * @return Event's initialization date. eg: 06/05/2014 --> 20140506
	 */
	public int getInitializationDateAsInteger()
	{
		// Fixed positions require exactly dd/MM/yyyy. year*10000 + month*100 + day orders
		// numerically as the dates do; for example, day 6 of month 5 adds 506 to year*10000.
		int date1  = Integer.parseInt(this.initializationDate.substring(0, 2));
		int month1 = Integer.parseInt(this.initializationDate.substring(3, 5));
		int year1  = Integer.parseInt(this.initializationDate.substring(6, 10));

		int realDate = year1 * 10000 + month1 * 100 + date1;

		return realDate;
	}
	
	/**
	 * 
	 * @return A string describing the event's typeOfEvent constant. Check Event class for constants.
	 */
	public String getTypeAsString()
	{
		String type;
		// Types without a case here, such as EVENT_TYPE_USER_EVENTS and EVENT_TYPE_EXAM, come out
		// as 'unknown'.
		switch(this.getTypeOfEvent())
		{
			case Event.EVENT_TYPE_ONE_TIME: type = "one-time"; break;
			case Event.EVENT_TYPE_WEEKLY: type = "weekly"; break;
			case Event.EVENT_TYPE_MONTHLY: type = "monthly"; break;
			case Event.EVENT_TYPE_ACADEMIC: type = "academic"; break;
			default: type = "unknown"; break;
		}
		return type;
	}
	
	/**
	 * 
	 * @return 1 if first event's initDate is bigger, -1 if smaller, else 0 
	 */
	private int compareInitializationDate(Event event2)
	{
		// Comparing the yyyymmdd integers compares the dates.
		int realDate1 = this.getInitializationDateAsInteger();
		int realDate2 = event2.getInitializationDateAsInteger();


		int timeResult = (realDate1 < realDate2) ? -1 : (realDate1 > realDate2) ? 1 : 0;

		return timeResult;
	}

	private int compareStartTime(Event event2)
	{
		int timeResult = 0;

		// Orders by hour, and by minute only when hours are equal; 9:50 against 10:05 gives -1.
		if (this.startH < event2.getStartH())
		{
			timeResult = -1;
		}
		else if (this.startH > event2.getStartH())
		{
			timeResult = 1;
		}

		else if (this.startM < event2.getStartM())
		{
			timeResult = -1;
		}
		else if (this.startM > event2.getStartM())
		{
			timeResult = 1;
		}

		return timeResult;
	}

	public String getName() { return this.name; }
	public void setName(String name) { this.name = name;}

	public String getInitializationDate() { return this.initializationDate;}

	public String getPlace() { return this.place; }
	public void setPlace(String place) { this.place = place;}

	public int getStartH() { return this.startH; }
	public void setStartH(int startH) { this.startH = startH;}

	public int getStartM() { return this.startM;}
	public void setStartM(int startM) { this.startM = startM;}

	public int getEndH() { return this.endH;}
	public void setEndH(int endH) { this.endH = endH;}

	public int getEndM() { return this.endM;}
	public void setEndM(int endM) { this.endM = endM;}

	public String getNotification() { return this.notification;}

	public int getTypeOfEvent() { return this.typeOfEvent;}
	public void setTypeOfEvent(int n) { this.typeOfEvent = n;}

	public boolean isNotificationOn() { return this.notificationOn; }
	public void setNotificationOn(boolean notify) { this.notificationOn = notify;}

	public boolean isSilentModeOn() { return this.silentModeOn;}
	public void setSilentModeOn(boolean silent) { this.silentModeOn = silent;}

	public int getNotifyBefore() { return this.notifyBefore; }

	public Date getFirstAlarmDate() { return this.firstAlarmDate; }
	public void setFirstAlarmDate(Date newDate) { this.firstAlarmDate = newDate; } 
	}
