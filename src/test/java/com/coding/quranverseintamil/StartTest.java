/*
 * Robolectric test of the cold start: the launcher hop to MainActivity, the database copied from
 * assets, the two daily alarms, and the first calls sent to the page. The static helpers are
 * shared with the other test classes: pageFinished replays a page load and records what the
 * activity sends, alarms lists the scheduled alarms, and alarmTime checks one receiver's daily
 * alarm.
 */
package com.coding.quranverseintamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensMainActivityWhichShowsTodaysVerse() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Splash must have finished after starting MainActivity.
		assertTrue(splash.isFinishing());

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

		// the database was copied from the asset
		Context context = RuntimeEnvironment.getApplication();
		File db = new File(context.getApplicationInfo().dataDir, "databases/Android_Database");
		assertTrue(db.exists());

		// the nightly verse alarm and the 6:00 reminder
		List<ScheduledAlarm> alarms = alarms();
		// Exactly two alarms: the nightly one at 23:59:59 and the reminder at 6:00:00.
		assertEquals(2, alarms.size());
		alarmTime(alarms, AlarmReceiver.class, 23, 59, 59);
		alarmTime(alarms, ReminderAlarmReceiver.class, 6, 0, 0);

		// today's verse, read from the asset itself
		String[] today = todayVerseInAsset(context);
		WebView webView = (WebView) main.findViewById(R.id.mainWebView);
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
		// The expected text is built without escaping, so it matches only while the asset's verse
		// holds no quote, backslash or line break.
		assertEquals(List.of("javascript:callFromActivity(\"" + today[0] + "\",\"" + today[1] + "\",\"0\")",
				"javascript:checkForPrev(true)"), pageFinished(webView));
	}

	/** Plays the page's load; returns the calls that the activity sends to the page. */
	static List<String> pageFinished(WebView webView) {
		final List<String> urls = new ArrayList<String>();
		// Its loadUrl records the URL instead of loading anything.
		WebView page = new WebView(webView.getContext()) {
			@Override
			public void loadUrl(String url) {
				urls.add(url);
			}
		};
		// Replays the real client's page finish with the last loaded URL; only calls made on the
		// view passed in are recorded, not calls on an activity's own field.
		shadowOf(webView).getWebViewClient().onPageFinished(page, shadowOf(webView).getLastLoadedUrl());
		return urls;
	}

	static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/** Checks the daily alarm of a receiver at the given time of day; returns its first trigger. */
	static long alarmTime(List<ScheduledAlarm> alarms, Class<?> receiver, int hour, int minute, int second) {
		for (ScheduledAlarm alarm : alarms) {
			// Matches alarms by the receiver class their PendingIntent targets, and only the first
			// match is checked.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(receiver.getName())) {
				// Calendar.getInstance uses the default time zone, so hour, minute and second are
				// checked in local time.
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(alarm.getTriggerAtMs());
				assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
				assertEquals(minute, c.get(Calendar.MINUTE));
				assertEquals(second, c.get(Calendar.SECOND));
				// The alarm must repeat daily.
				assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
				return alarm.getTriggerAtMs();
			}
		}
		throw new AssertionError("no alarm for " + receiver.getSimpleName());
	}

	/**
	 * Reads the asset copy rather than the app's database, so the expectation does not depend on
	 * the app's own reads.
	 */
	private static String[] todayVerseInAsset(Context context) throws Exception {
		// SQLiteDatabase opens files by path, so the asset stream is first written to a cache
		// file.
		File copy = new File(context.getCacheDir(), "asset.db");
		try (InputStream in = context.getAssets().open("Android_Database");
				FileOutputStream out = new FileOutputStream(copy)) {
			in.transferTo(out);
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try (Cursor c = db.rawQuery("SELECT verse, quranLine FROM quran_verse WHERE isTodayVerse = 1", null)) {
			c.moveToFirst();
			return new String[] { c.getString(0), c.getString(1) };
		} finally {
			db.close();
		}
	}
}
