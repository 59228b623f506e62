/*
 * Robolectric tests for the broadcast paths: the reminder receiver with its dialog and
 * notification, alarm scheduling on boot from the stored reminder time, the nightly verse change
 * seen through the widget, and the about page opened from the main page's JavaScript bridge.
 * Expected text comes from today(), which reads today's verse the same way the app does.
 * Broadcasts go through broadcast(), which idles the main looper so the receivers have run before
 * anything is checked.
 */
package com.coding.quranverseintamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	Application app;

	@Before
	public void copyDatabase() throws Exception {
		// Runs before each test so the database file exists before any helper, receiver or
		// activity opens it.
		app = RuntimeEnvironment.getApplication();
		new DataBaseHelper(app).createDataBase();
	}

	/** Today's verse and quranLine, as the app reads them. */
	static String[] today(Context context) {
		DataBaseHelper helper = new DataBaseHelper(context);
		helper.openDataBase();
		Cursor c = helper.getTodayVerseToDisplay();
		// Assumes a row exists; columns are read by position, verse first, then quranLine.
		c.moveToFirst();
		String[] verse = { c.getString(0), c.getString(1) };
		helper.close();
		return verse;
	}

	private void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before the
		// caller checks anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reminderShowsDialogAndNotificationWithTodaysVerse() {
		String[] today = today(app);
		ShadowApplication shadowApp = shadowOf(app);

		// Without the IntentFrom extra the receiver must start neither the dialog activity nor the
		// service.
		broadcast(new Intent(app, ReminderAlarmReceiver.class));
		assertNull(shadowApp.getNextStartedActivity());
		assertNull(shadowApp.getNextStartedService());

		// With IntentFrom set it starts both, and the captured intents are then used to drive each
		// one.
		broadcast(new Intent(app, ReminderAlarmReceiver.class).putExtra("IntentFrom", "MainActivity"));
		Intent dialogIntent = shadowApp.getNextStartedActivity();
		assertEquals(DialogMessageActivity.class.getName(), dialogIntent.getComponent().getClassName());
		Intent serviceIntent = shadowApp.getNextStartedService();
		assertEquals(ReminderAlarmService.class.getName(), serviceIntent.getComponent().getClassName());

		DialogMessageActivity activity = Robolectric.buildActivity(DialogMessageActivity.class, dialogIntent)
				.setup().get();
		// Idle so any dialog shown during setup exists before the latest one is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(today[0] + " [" + today[1] + "]", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// Open starts SplashActivity, and the dialog's host activity must be finishing afterwards.
		assertTrue(activity.isFinishing());

		// startCommand(0, 1) passes flags 0 and startId 1.
		ReminderAlarmService service = Robolectric.buildService(ReminderAlarmService.class, serviceIntent)
				.create().startCommand(0, 1).get();
		List<Notification> notifications = shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// Exactly one notification, carrying the dialog's text and a tap intent for
		// SplashActivity.
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals(today[0] + " [" + today[1] + "]", shadowOf(notification).getContentText().toString());
		assertEquals(SplashActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void bootSetsNightlyAlarmAndReminderAtStoredTimeOr6() {
		// With no stored reminder time, boot schedules the nightly alarm at 23:59:59 and the
		// reminder at 6:00:00.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		StartTest.alarmTime(StartTest.alarms(), AlarmReceiver.class, 23, 59, 59);
		assertNextOccurrence(StartTest.alarmTime(StartTest.alarms(), ReminderAlarmReceiver.class, 6, 0, 0));

		// the stored "hh:mm a" time; 12 o'clock counts as 0 before PM adds 12
		String[] stored = { "07:30 PM", "12:30 PM", "12:15 AM" };
		int[][] expected = { { 19, 30 }, { 12, 30 }, { 0, 15 } };
		// Each round replaces the stored time and reboots; "07:30 PM" gives 7 + 12 = 19:30, and
		// "12:15 AM" gives 0:15.
		for (int i = 0; i < stored.length; i++) {
			DataBaseHelper helper = new DataBaseHelper(app);
			helper.openDataBase();
			helper.removeReminderTimeInDB();
			helper.setReminder(stored[i]);
			helper.close();
			broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
			List<ScheduledAlarm> alarms = StartTest.alarms();
			// Still two alarms after every reboot, so rescheduling leaves no extra alarm behind.
			assertEquals(2, alarms.size());
			assertNextOccurrence(StartTest.alarmTime(alarms, ReminderAlarmReceiver.class,
					expected[i][0], expected[i][1], 0));
		}
	}

	/**
	 * The trigger must be after now and no more than a day away, which is the next occurrence of
	 * that clock time, so a time already past today falls tomorrow.
	 */
	private static void assertNextOccurrence(long trigger) {
		long now = new GregorianCalendar().getTimeInMillis();
		assertTrue(trigger > now && trigger <= now + AlarmManager.INTERVAL_DAY);
	}

	@Test
	public void nightlyVerseChangesTodaysVerseAndTheWidget() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// The widget gets the provider's layout; its label is found once and checked after each
		// change.
		int widgetId = widgets.createWidget(VerseAppWidgetProvider.class, R.layout.widget1);
		TextView label = (TextView) widgets.getViewFor(widgetId).findViewById(R.id.widget1label);

		String[] before = today(app);
		broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE, null, app, VerseAppWidgetProvider.class));
		// The update broadcast writes "verse [quranLine]" to the label.
		assertEquals(before[0] + " [" + before[1] + "]", label.getText().toString());

		// the pick is random: run the nightly alarm until another verse is picked
		Intent nightly = new Intent(app, AlarmReceiver.class).putExtra("IntentFrom", "MainActivity");
		// At most 100 nightly runs, stopping as soon as today's verse text differs from before.
		for (int i = 0; i < 100 && today(app)[0].equals(before[0]); i++) {
			broadcast(nightly);
		}
		String[] after = today(app);
		assertNotEquals(before[0], after[0]);
		// The label changed without another update broadcast, and it now shows an empty bracket
		// pair after the verse.
		assertEquals(after[0] + " []", label.getText().toString());

		// A click on the label opens SplashActivity.
		label.performClick();
		assertEquals(SplashActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aboutOpensAboutPage() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The main page's bridge object is registered as AndroidFunction, and its about method
		// must start AboutUsActivity.
		WebView mainView = (WebView) main.findViewById(R.id.mainWebView);
		((MainActivity.MyJavaScriptInterface) shadowOf(mainView).getJavascriptInterface("AndroidFunction"))
				.navigateToAboutUsPage();
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutUsActivity.class.getName(), intent.getComponent().getClassName());

		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
		WebView aboutView = (WebView) about.findViewById(R.id.mainWebView);
		// The about screen reuses the mainWebView id and loads the about page from assets.
		assertEquals("file:///android_asset/www/aboutus.html", shadowOf(aboutView).getLastLoadedUrl());
	}
}
