/*
 * Lets the user switch a daily reminder alarm on or off and pick its time from a local HTML page.
 * `onCreate` builds one `PendingIntent` for `ReminderAlarmReceiver` and reads any stored time.
 * After the page loads, it sends the page that time and `"on"` or `"off"`. The page calls
 * `setReminderParams`. `"on"` opens a time picker whose listener stores the time, schedules the
 * repeating alarm and updates the page. Any other value deletes the stored time and reschedules
 * the alarm at 06:00.
 */
package com.coding.quranverseintamil;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ReminderActivity extends Activity {
	DataBaseHelper myDbHelper;
	WebView webView;
	DateFormat fmtDateAndTime = DateFormat.getDateTimeInstance();
	/**
	 * Holds the last chosen reminder time and seeds the picker's starting hour and minute.
	 */
	GregorianCalendar dateAndTime = new GregorianCalendar();
	String time = "";
	String switchState = "";
	private Intent alarmIntent;
	/**
	 * Built once in `onCreate` and reused by every `setRepeating`, so each new schedule replaces
	 * the previous one.
	 */
	private PendingIntent pendingIntent;
	AlarmManager manager;
	/**
	 * Set to the activity when it is created.
	 */
	private static ReminderActivity reminderActivity;

	public class MyJavaScriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		MyJavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void setReminderParams(String switchState) {
			System.out.println("switchState --- " + switchState);
			// Only the exact string `"on"` opens the picker; any other value, including `null`,
			// switches the reminder off.
			if ("on".equals(switchState)) {
				setReminder(true);
			} else {
				setReminder(false);
			}

		}

		@JavascriptInterface
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Called on the UI thread when the user confirms a time in the picker.
	 */
	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			GregorianCalendar todayDate = new GregorianCalendar();
			System.out.println("hourOfDay -- " + hourOfDay + " -- minute -- "
					+ minute);
			// today again, in case an earlier pick moved the field to the next day
			dateAndTime.setTime(todayDate.getTime());
			dateAndTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
			dateAndTime.set(Calendar.MINUTE, minute);
			dateAndTime.set(Calendar.SECOND, 0);

			// store in DB
			SimpleDateFormat fd = new SimpleDateFormat("hh:mm a");

			// Stored before any shift to tomorrow; only hour and minute go into the string.
			setReminderTimeInDB(fd.format(dateAndTime.getTime()));
			// Now check to see if it's passed already
			if (dateAndTime.compareTo(todayDate) <= 0) {
				// means the reminder time has passed. so move to next day
				dateAndTime.add(Calendar.DATE, 1);
			}
			manager.setRepeating(AlarmManager.RTC_WAKEUP,
					dateAndTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					pendingIntent);

			// Formatted after the shift but identical to the stored text, since only the date
			// changed.
			setTimeText(fd.format(dateAndTime.getTime()));

		}
	};

	@JavascriptInterface
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reminder);
		reminderActivity = this;

		manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		myDbHelper = new DataBaseHelper(this);

		// set reminder alarm
		alarmIntent = new Intent(ReminderActivity.this,
				ReminderAlarmReceiver.class);
		alarmIntent.putExtra("IntentFrom",
				"ReminderActivity");
		// Request code 1 with `ReminderAlarmReceiver` matches the reminder alarm set in
		// `MainActivity`, so scheduling here replaces it.
		pendingIntent = PendingIntent.getBroadcast(ReminderActivity.this, 1,
				alarmIntent, 0);

		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		Cursor reminderCursor = myDbHelper.getReminderTime();
		// A stored time row means the reminder is on; no row means off with empty text.
		if (reminderCursor.getCount() > 0) {
			reminderCursor.moveToFirst();
			time = reminderCursor.getString(reminderCursor
					.getColumnIndex("time"));
			switchState = "on";
		} else {
			time = "";
			switchState = "off";
		}
		reminderCursor.close();

		myDbHelper.close();

		webView = findViewById(R.id.reminderWebView);
		MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(
				this);
		webView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webView.setWebChromeClient(new WebChromeClient());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			webSettings.setAllowFileAccessFromFileURLs(true);
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(final WebView webView, String url) {
						// Values go between double quotes without escaping; `"on"`/`"off"` and the
						// `hh:mm a` text written by `onTimeSet` contain no quotes.
						webView.loadUrl("javascript:callFromActivity(\"" + time
								+ "\",\"" + switchState + "\")");
					}
				});
				webView.loadUrl("file:///android_asset/www/reminder.html");
			}
		});

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void setReminder(boolean isOn) {
		if (isOn) {
			// The picker starts at dateAndTime's current hour and minute, i.e. the last chosen
			// time or the time the activity was created; the page calls this on a bridge thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The last argument `false` selects a 12-hour picker, matching the stored
					// format.
					new TimePickerDialog(ReminderActivity.this, timeSetListener,
							dateAndTime.get(Calendar.HOUR_OF_DAY),
							dateAndTime.get(Calendar.MINUTE), false).show();
				}
			});
		} else {
			// Switching off clears the stored time and the page text, then reschedules the same
			// alarm at the 06:00 default.
			removeReminderTimeInDB();
			time = "";
			setTimeText(time);

			// Local variables shadow the fields, so the field `dateAndTime` keeps seeding the
			// picker.
			GregorianCalendar dateAndTime = new GregorianCalendar();
			GregorianCalendar todayDate = new GregorianCalendar();

			dateAndTime.set(Calendar.HOUR_OF_DAY, 6);
			dateAndTime.set(Calendar.MINUTE, 0);
			dateAndTime.set(Calendar.SECOND, 0);

			// Now check to see if it's passed already
			if (dateAndTime.compareTo(todayDate) <= 0) {
				// means the reminder time has passed. so move to next day
				dateAndTime.add(Calendar.DATE, 1);
			}
			manager.setRepeating(AlarmManager.RTC_WAKEUP,
					dateAndTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
					pendingIntent);
		}

	}

	private void setReminderTimeInDB(String time) {
		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		myDbHelper.setReminder(time);
		myDbHelper.close();
	}

	private void removeReminderTimeInDB() {
		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		myDbHelper.removeReminderTimeInDB();
		myDbHelper.close();
	}

	public void setTimeText(final String value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// May be called from the bridge thread, so the `WebView` update is posted to the
				// UI thread.
				webView.loadUrl("javascript:setTimeText(\"" + value + "\")");
			}
		});
	}

	public static ReminderActivity getInstance() {
		return reminderActivity;
	}
}
