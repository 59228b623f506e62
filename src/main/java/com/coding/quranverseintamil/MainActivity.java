/*
 * Shows one verse at a time in a local HTML page and answers that page's calls through a
 * JavaScript bridge. The fields `verse`, `quranLine` and `isFavourite` hold the verse on screen.
 * They are filled from the database and pushed into the page with `callFromActivity`. Random picks
 * push the current reference onto `verseList`, and "previous" pops it back, allowing up to ten
 * picks. `onCreate` schedules two daily alarms, but only when `createDataBase` reports a fresh
 * creation. `onRestart` re-reads the current verse so its favourite flag matches the database.
 */
package com.coding.quranverseintamil;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {

	DataBaseHelper myDbHelper;
	WebView webView;
	/**
	 * `verse`, `quranLine` and `isFavourite` are written by the bridge methods on the bridge
	 * thread and read later by posted UI runnables, by `shareSub` and by `onRestart`.
	 */
	String verse = "";
	String quranLine = "";
	int isFavourite = 0;
	/**
	 * Stack of references shown before the current one: `selectRandomVerse` pushes and
	 * `viewPreviousVerses` pops.
	 */
	List<String> verseList = new ArrayList<String>();
	int verseListSize = 0;

	/**
	 * Registered on the page as `AndroidFunction`. Its methods run off the UI thread, so all
	 * `WebView` and dialog work is posted with `runOnUiThread`.
	 */
	public class MyJavaScriptInterface {

		Context mContext;

		/** Instantiate the interface and set the context */
		MyJavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void share() {
			// `shareSub` builds an `AlertDialog`, which has to be created on the UI thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					shareSub();
				}
			});
		}

		@JavascriptInterface
		public void selectRandomVerse() {
			try {
				myDbHelper.openDataBase();

			} catch (SQLException sqle) {
				throw sqle;
			}

			Cursor allVerseCursor = myDbHelper.getAllVerse();

			// With an empty verse table nothing is picked and the history is untouched.
			if (allVerseCursor.getCount() > 0) {

				// The reference on screen is pushed before it is replaced. On the first pick this
				// is today's verse, or `""` if `onCreate` found none.
				if (verseList.size() < 10) {
					verseList.add(quranLine);
					Random r = new Random();
					// Gives an id from 1 to count inclusive.
					int randomVerseId = r.nextInt(allVerseCursor.getCount()) + 1;// range
																						// r.nextInt(high
																						// - low) + low;

					Cursor randVersecursor = myDbHelper
							.getRandomVerse(randomVerseId);

					if (randVersecursor.getCount() > 0) {
						randVersecursor.moveToFirst();
						verse = randVersecursor.getString(randVersecursor
								.getColumnIndex("verse"));
						quranLine = randVersecursor.getString(randVersecursor
								.getColumnIndex("quranLine"));
						isFavourite = randVersecursor.getInt(randVersecursor
								.getColumnIndex("isFavourite"));

						// The runnable reads the fields when it runs, not when it is posted.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Values are quoted as JavaScript strings, so quotes, backslashes
								// and line breaks in a verse keep the call whole.
								webView.loadUrl("javascript:callFromActivity("
										+ JSONObject.quote(verse)
										+ ","
										+ JSONObject.quote(quranLine)
										+ ",\""
										+ isFavourite + "\")");
								// for previous button
								webView.loadUrl("javascript:checkForPrev(false)");
							}
						});
					}
					randVersecursor.close();
				}

				// Checked after the push, so the tenth pick still shows its verse before the toast
				// and `disableRandom`. Trace: size 9 becomes 10, the verse is shown, then the
				// toast appears; later calls skip the pick but repeat the toast.
				if (verseList.size() == 10) {
					showToast("insha Allah, next verses will be available tomorrow");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:disableRandom(true)");
						}
					});
				}
			}
			allVerseCursor.close();
			myDbHelper.close();
		}

		@JavascriptInterface
		public void viewPreviousVerses() {
			System.out.println("verseList Size --- " + verseList.size());
			// With an empty history this does nothing and the database is not opened.
			if (verseList.size() > 0) {
				// The last pushed reference becomes current; its text and favourite flag are
				// re-read so a flag changed since then is shown correctly.
				quranLine = verseList.get(verseList.size() - 1);
				try {
					myDbHelper.openDataBase();
				} catch (SQLException sqle) {
					throw sqle;
				}
				Cursor verseCursor = myDbHelper.getVerse(quranLine);
				if (verseCursor.getCount() > 0) {
					verseCursor.moveToFirst();
					verse = verseCursor.getString(verseCursor
							.getColumnIndex("verse"));
					isFavourite = verseCursor.getInt(verseCursor
							.getColumnIndex("isFavourite"));
					// remove from the verse List
					verseList.remove(verseList.size() - 1);

					// run on UI thread
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("javascript:callFromActivity("
									+ JSONObject.quote(verse) + "," + JSONObject.quote(quranLine) + ",\""
									+ isFavourite + "\")");
							// for previous button
							if (verseList.size() == 0) {
								webView.loadUrl("javascript:checkForPrev(true)");
							}

						}
					});

				}
				verseCursor.close();
				myDbHelper.close();
			}
		}

		@JavascriptInterface
		public void navigateToAboutUsPage() {
			Intent intent = new Intent(getApplicationContext(),
					AboutUsActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void navigateToReminderPage() {
			Intent intent = new Intent(getApplicationContext(),
					ReminderActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void navigateToFavouritesListPage() {
			Intent intent = new Intent(getApplicationContext(),
					FavouritesListActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void addAsFavourite() {
			try {
				myDbHelper.openDataBase();
			} catch (SQLException sqle) {
				throw sqle;
			}
			// Marks whatever reference is current, i.e. the verse last pushed to the page.
			myDbHelper.setAsFavourite(quranLine);
			myDbHelper.close();
		}

		@JavascriptInterface
		public void removeAsFavourite() {
			try {
				myDbHelper.openDataBase();
			} catch (SQLException sqle) {
				throw sqle;
			}
			myDbHelper.removeAsFavourite(quranLine);
			myDbHelper.close();
		}

		@JavascriptInterface
		public void showToast(final String toast) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Toasts must be shown on the UI thread, hence the post.
					Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
				}
			});
		}

	}

	@JavascriptInterface
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		myDbHelper = new DataBaseHelper(this);
		try {
			// create the DB if not exists
			boolean isCreated = myDbHelper.createDataBase();
			if (isCreated) {
				// set repeat alarm on the first creation
				AlarmManager manager = (AlarmManager) getSystemService(ALARM_SERVICE);

				// --- set daily alarm for displaying random verse ---//
				GregorianCalendar todayDate = new GregorianCalendar();
				// Today at 23:59:59; with `INTERVAL_DAY` the broadcast repeats daily from there.
				GregorianCalendar calendar = new GregorianCalendar();
				calendar.set(Calendar.HOUR_OF_DAY, 23);
				calendar.set(Calendar.MINUTE, 59);
				calendar.set(Calendar.SECOND, 59);

				Intent alarmIntent = new Intent(this, AlarmReceiver.class);
				alarmIntent.putExtra("IntentFrom", "MainActivity");
				// Request code 0 keeps this `PendingIntent` apart from the reminder one, which
				// uses code 1.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
						0, alarmIntent, 0);
				manager.setRepeating(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
						pendingIntent);

				// set reminder alarm
				GregorianCalendar dateAndTime = new GregorianCalendar();

				// Default reminder at 06:00:00; e.g. at 07:30 it has passed and moves to tomorrow
				// 06:00, while at 05:00 it stays today.
				dateAndTime.set(Calendar.HOUR_OF_DAY, 6);
				dateAndTime.set(Calendar.MINUTE, 0);
				dateAndTime.set(Calendar.SECOND, 0);

				// Now check to see if it's passed already
				if (dateAndTime.compareTo(todayDate) <= 0) {
					// means the reminder time has passed. so move to next day
					dateAndTime.add(Calendar.DATE, 1);
				}

				Intent reminderAlarmIntent = new Intent(this,
						ReminderAlarmReceiver.class);
				reminderAlarmIntent
						.putExtra("IntentFrom", "MainActivity");
				PendingIntent reminderPendingIntent = PendingIntent
						.getBroadcast(this, 1, reminderAlarmIntent, 0);
				// `ReminderActivity` builds its `PendingIntent` for the same receiver with request
				// code 1. Because extras don't count in matching, its alarms replace this one.
				manager.setRepeating(AlarmManager.RTC_WAKEUP,
						dateAndTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
						reminderPendingIntent);

			}
		} catch (IOException e) {
			// A failed creation becomes an `Error`, ending startup.
			throw new Error("Unable to create database");
		}
		try {
			myDbHelper.openDataBase();
		} catch (SQLException e) {
			throw e;
		}

		// If no row comes back, the fields keep `""` and 0, and those are what the page receives.
		Cursor todayVersecursor = myDbHelper.getTodayVerseToDisplay();
		if (todayVersecursor.getCount() > 0) {
			todayVersecursor.moveToFirst();
			verse = todayVersecursor.getString(todayVersecursor
					.getColumnIndex("verse"));
			quranLine = todayVersecursor.getString(todayVersecursor
					.getColumnIndex("quranLine"));
			isFavourite = todayVersecursor.getInt(todayVersecursor
					.getColumnIndex("isFavourite"));
		}

		// closing DB connection
		myDbHelper.close();

		// for web view
		webView = findViewById(R.id.mainWebView);
		MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(
				this);
		// `AndroidFunction` is the name the page's scripts use to reach the bridge.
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
				// The client is set before loading, so the values are pushed only after the page,
				// and its `callFromActivity`, exists.
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(final WebView webView, String url) {

						// `JSONObject.quote` turns each value into a JavaScript string literal;
						// `isFavourite` is sent as a quoted number, e.g. `"0"`.
						webView.loadUrl("javascript:callFromActivity(" + JSONObject.quote(verse)
								+ "," + JSONObject.quote(quranLine) + ",\"" + isFavourite
								+ "\")");
						// for previous button
						webView.loadUrl("javascript:checkForPrev(true)");
					}

				});
				webView.loadUrl("file:///android_asset/www/index.html");
			}
		});

	}

	/**
	 * Builds a plain-text send intent, copies the same text to the clipboard, lists every app that
	 * can take the intent by label, and sends the intent to the app the user picks.
	 */
	private void shareSub() {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "text");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Quran Verse in Tamil");
		// Same `EXTRA_TEXT` key as above, so this value replaces `"text"`.
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, verse + " - ["
				+ quranLine + "] "
				+ "\n Shared via https://play.google.com/store/apps/details?id=com.coding.quranverseintamil");
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("verse", verse + " - ["
				+ quranLine + "] "
				+ "\n Shared via https://play.google.com/store/apps/details?id=com.coding.quranverseintamil");
		clipboard.setPrimaryClip(clip);

		// Targeted share
		final List<ResolveInfo> activities = getPackageManager()
				.queryIntentActivities(sharingIntent, 0);
		List<String> appNames = new ArrayList<String>();
		for (ResolveInfo info : activities) {
			appNames.add(info.loadLabel(getPackageManager()).toString());
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share using...");
		builder.setItems(appNames.toArray(new CharSequence[appNames.size()]),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						ResolveInfo info = activities.get(item);
						// For package names containing these substrings, a toast points the user
						// to the clipboard copy; the send intent is still started afterwards.
						if (info.activityInfo.packageName.contains("facebook")) {
							Toast.makeText(
									getApplicationContext(),
									"Facebook doesn't support text share. "
											+ "Verse is copied in clipboard. "
											+ "Please paste and share",
									Toast.LENGTH_SHORT).show();
						} else if (info.activityInfo.packageName
								.contains("twitter")) {
							Toast.makeText(
									getApplicationContext(),
									"Twitter doesn't support text share. "
											+ "Verse is copied in clipboard. "
											+ "Please paste and share",
									Toast.LENGTH_SHORT).show();
						}

						// Targets only the chosen app instead of showing the system chooser.
						sharingIntent.setPackage(info.activityInfo.packageName);
						startActivity(sharingIntent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Runs on the UI thread, so the page is updated directly. The current reference is kept and
	 * its row re-read, so a favourite toggled in another screen shows its new state.
	 */
	@JavascriptInterface
	@Override
	protected void onRestart() {
		super.onRestart();
		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		Cursor verseCursor = myDbHelper.getVerse(quranLine);
		if (verseCursor.getCount() > 0) {
			verseCursor.moveToFirst();
			verse = verseCursor
					.getString(verseCursor.getColumnIndex("verse"));
			isFavourite = verseCursor.getInt(verseCursor
					.getColumnIndex("isFavourite"));
			webView.loadUrl("javascript:callFromActivity(" + JSONObject.quote(verse) + ","
					+ JSONObject.quote(quranLine) + ",\"" + isFavourite + "\")");
		}
		verseCursor.close();
		myDbHelper.close();
	}
}
