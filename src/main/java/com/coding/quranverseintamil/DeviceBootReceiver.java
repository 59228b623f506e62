package com.coding.quranverseintamil;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Re-creates the verse and reminder alarms after boot, since AlarmManager alarms do not survive a
 * restart.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

	DataBaseHelper myDbHelper;
	
	String time = "";
	GregorianCalendar dateAndTime = new GregorianCalendar();

	@Override
	public void onReceive(Context context, Intent intent) {

		myDbHelper = new DataBaseHelper(context);
				
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {

			Intent alarmIntent = new Intent(context, AlarmReceiver.class);
			// AlarmReceiver acts only when this extra is present.
			alarmIntent.putExtra("IntentFrom", "DeviceBoot");
			// Request code 0 here and 1 for the reminder below.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
					alarmIntent, 0);
			AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			// daily alarm just before midnight to pick a new verse
			GregorianCalendar gc = new GregorianCalendar();
			// Set to 23:59:59 today and not moved forward. If that time has passed, the first
			// trigger is in the past and AlarmManager fires it right away.
			gc.set(Calendar.HOUR_OF_DAY, 23);
			gc.set(Calendar.MINUTE, 59);
			gc.set(Calendar.SECOND, 59);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, gc.getTimeInMillis(),
					AlarmManager.INTERVAL_DAY, pendingIntent);

			Intent reminderAlarmIntent = new Intent(context,
					ReminderAlarmReceiver.class);
			reminderAlarmIntent.putExtra("IntentFrom", "DeviceBoot");

			PendingIntent reminderPendingIntent = PendingIntent.getBroadcast(
					context, 1, reminderAlarmIntent, 0);
						
			
			try {
				myDbHelper.openDataBase();
			} catch (SQLException sqle) {
				throw sqle;
			}

			Cursor reminderCursor = myDbHelper.getReminderTime();

			// Only the first stored reminder time is used.
			if (reminderCursor.getCount() > 0) {

				reminderCursor.moveToFirst();
				time = reminderCursor.getString(reminderCursor
						.getColumnIndex("time"));

				// The time is stored as "hh:mm AM/PM". For example, "07:30 PM" gives 7 % 12 = 7,
				// plus 12 = 19:30. "12:15 AM" gives 0:15, and "12:05 PM" gives 0 + 12 = 12:05.
				int hourOfDay = Integer.parseInt(time.substring(0, 2)) % 12; // Hour
																		// of
																		// day
				int minute = Integer.parseInt(time.substring(3, 5)); // Minute
																		// of
																		// hour
				String ampm = time.substring(time.length()-2);

				if ("PM".equals(ampm)) {
					hourOfDay += 12;
				}

				System.out.println("hourOfDay -- " + hourOfDay + " -- minute -- "
						+ minute);

				// Calendar object of today's date
				GregorianCalendar todayDate = new GregorianCalendar();

				// setting time as per alarmmanager
				dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
				dateAndTime.set(Calendar.MINUTE, minute);
				dateAndTime.set(Calendar.SECOND, 0);

				// check AlarmManagers time with current date-time
				if (dateAndTime.compareTo(todayDate) <= 0) {
					// Date and Time Set by AlarmManager
					// is less than current date and time
					// Add One Day to AlarmManagers Date
					dateAndTime.add(Calendar.DATE, 1);
				}

				// The start was moved a day ahead when it was not later than now, so the first
				// reminder does not fire immediately.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
						dateAndTime.getTimeInMillis(),
						AlarmManager.INTERVAL_DAY, reminderPendingIntent);
			} else {
				
				
				// Calender object for time set by AlarmManager
				GregorianCalendar dateAndTime = new GregorianCalendar();

				// Calendar object of today's date
				GregorianCalendar todayDate = new GregorianCalendar();

				// setting time as per alarmmanager
				dateAndTime.set(Calendar.HOUR_OF_DAY, 6);
				// With no stored time, the reminder defaults to 06:00 daily.
				dateAndTime.set(Calendar.MINUTE, 0);
				dateAndTime.set(Calendar.SECOND, 0);

				// check AlarmManagers time with current date-time
				if (dateAndTime.compareTo(todayDate) <= 0) {
					// Date and Time Set by AlarmManager
					// is less than current date and time
					// Add One Day to AlarmManagers Date
					dateAndTime.add(Calendar.DATE, 1);
				}

				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
						dateAndTime.getTimeInMillis(),
						AlarmManager.INTERVAL_DAY, reminderPendingIntent);
			}
			reminderCursor.close();

			myDbHelper.close();
		}
	}

}
