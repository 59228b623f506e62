/*
 * Robolectric tests for the screens driven through each page's JavaScript bridge: random and
 * previous verses on the main page, the nightly pick, favourites and sharing, the reminder time
 * page, and the favourites list and viewer. Tests call the objects the activities register as
 * AndroidFunction, then check the URLs sent back to the page along with database columns, toasts,
 * dialogs, the clipboard and started intents. fromPage runs a bridge call on its own thread, as a
 * page would, and then drains the main thread.
 */
package com.coding.quranverseintamil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	Application app;
	DataBaseHelper helper;

	@Before
	public void copyDatabase() throws Exception {
		app = RuntimeEnvironment.getApplication();
		helper = new DataBaseHelper(app);
		// Creates the database before each test; every test reads or changes it through helper,
		// opening and closing it around each use.
		helper.createDataBase();
	}

	/** A column of a verse, read from the database. */
	private String verseColumn(String quranLine, String column) {
		helper.openDataBase();
		Cursor c = helper.getVerse(quranLine);
		c.moveToFirst();
		// Reads by column name, so any column of the row that getVerse returns works; the line
		// must exist.
		String value = c.getString(c.getColumnIndex(column));
		helper.close();
		return value;
	}

	private String verseOf(String quranLine) {
		return verseColumn(quranLine, "verse");
	}

	private static WebView webView(android.app.Activity activity, int id) {
		return (WebView) activity.findViewById(id);
	}

	private static Object androidFunction(WebView webView) {
		// Callers cast the result to their own activity's interface type.
		return shadowOf(webView).getJavascriptInterface("AndroidFunction");
	}

	/** Calls a bridge method as the page does, on a thread of its own, then runs the main thread's queue. */
	private static void fromPage(Runnable call) throws Exception {
		// A one-element array lets the lambda hand back a throwable, since captured locals must be
		// effectively final.
		final Throwable[] thrown = new Throwable[1];
		Thread bridge = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		bridge.start();
		// Joining waits until the call has finished; a throwable from the other thread is rethrown
		// here so that it fails the test.
		bridge.join();
		if (thrown[0] != null) {
			throw new AssertionError(thrown[0]);
		}
		// Idle so any work the call left for the main thread has run before the test checks
		// results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A verse with a quote, a backslash and a line break. */
	private static final String QUOTED = "said \"peace\" \\ and\nwent";
	/**
	 * QUOTED written as a double-quoted JavaScript string: each quote becomes backslash-quote, the
	 * backslash becomes two backslashes, and the line break becomes backslash-n.
	 */
	private static final String QUOTED_IN_SCRIPT = "\"said \\\"peace\\\" \\\\ and\\nwent\"";

	private static String clipboardText(Context context) {
		// Assumes a primary clip is set; returns the text of its first item.
		return ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString();
	}

	@Test
	public void randomVerseAtMostTenThenDisabled() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView page = webView(main, R.id.mainWebView);
		MainActivity.MyJavaScriptInterface js = (MainActivity.MyJavaScriptInterface) androidFunction(page);

		// The first pick is called directly; checkForPrev is false once a pick exists and true at
		// today's verse.
		js.selectRandomVerse();
		assertEquals(verseOf(main.quranLine), main.verse);
		assertEquals("javascript:checkForPrev(false)", shadowOf(page).getLastLoadedUrl());
		// Picks 2 to 10 go through the bridge thread; after the tenth, the page gets the limit
		// toast and disableRandom(true).
		for (int i = 2; i <= 10; i++) {
			fromPage(js::selectRandomVerse);
		}
		assertEquals("insha Allah, next verses will be available tomorrow", ShadowToast.getTextOfLatestToast());
		assertEquals("javascript:disableRandom(true)", shadowOf(page).getLastLoadedUrl());
		String tenth = main.quranLine;
		// An eleventh pick changes nothing: the list stays at ten entries and the current line is
		// still the tenth.
		js.selectRandomVerse();
		assertEquals(10, main.verseList.size());
		assertEquals(tenth, main.quranLine);
	}

	@Test
	public void nightlyPickReachesEveryVerse() {
		helper.openDataBase();
		int count = helper.getAllVerse().getCount();
		helper.close();
		Set<String> picked = new HashSet<String>();
		Intent nightly = new Intent(app, AlarmReceiver.class).putExtra("IntentFrom", "MainActivity");
		// At most 400 runs, ending once every quranLine in the table has been today's verse at
		// least once.
		for (int i = 0; i < 400 && picked.size() < count; i++) {
			// Calling onReceive directly finishes each pick before today() reads it.
			new AlarmReceiver().onReceive(app, nightly);
			picked.add(ReceiversTest.today(app)[1]);
		}
		assertEquals(count, picked.size());
	}

	@Test
	public void previousStepsBackThroughRandomPicks() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		WebView page = webView(main, R.id.mainWebView);
		MainActivity.MyJavaScriptInterface js = (MainActivity.MyJavaScriptInterface) androidFunction(page);
		// Today's verse is the start of the history that Previous walks back to.
		String todayLine = main.quranLine;

		js.selectRandomVerse();
		String firstPick = main.quranLine;
		js.selectRandomVerse();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				new File(app.getApplicationInfo().dataDir, "databases/Android_Database").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		// Rewrites the first pick's text after it was picked; Previous must then show the new
		// text, escaped for the script.
		db.execSQL("UPDATE quran_verse SET verse = ? WHERE quranLine = ?", new Object[] { QUOTED, firstPick });
		db.close();

		js.viewPreviousVerses();
		assertEquals(firstPick, main.quranLine);
		assertEquals("javascript:callFromActivity(" + QUOTED_IN_SCRIPT + ",\"" + firstPick + "\",\"0\")",
				shadowOf(page).getLastLoadedUrl());
		js.viewPreviousVerses();
		assertEquals(todayLine, main.quranLine);
		// Back at today's verse the flag is true again, as on first load.
		assertEquals("javascript:checkForPrev(true)", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void favouriteAndShareOnTheMainScreen() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MainActivity.MyJavaScriptInterface js = (MainActivity.MyJavaScriptInterface) androidFunction(
				webView(main, R.id.mainWebView));

		// Adding and then removing set the current line's isFavourite column to "1" and then "0".
		js.addAsFavourite();
		assertEquals("1", verseColumn(main.quranLine, "isFavourite"));
		js.removeAsFavourite();
		assertEquals("0", verseColumn(main.quranLine, "isFavourite"));

		ComponentName app = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
		ShadowPackageManager packageManager = shadowOf(main.getPackageManager());
		// One activity that accepts plain-text ACTION_SEND, so the share chooser lists exactly one
		// entry.
		packageManager.addActivityIfNotPresent(app);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		packageManager.addIntentFilterForActivity(app, filter);

		// Share puts "verse - [quranLine] " followed by more text on the clipboard and shows the
		// chooser.
		fromPage(js::share);
		String text = clipboardText(main);
		assertTrue(text.startsWith(main.verse + " - [" + main.quranLine + "] "));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Share using...", shadowOf(dialog).getTitle().toString());
		assertEquals(1, shadowOf(dialog).getItems().length);
		// Picking the entry shows a toast about text sharing and sends the clipboard text to that
		// package with ACTION_SEND.
		shadowOf(dialog).clickOnItem(0);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Facebook doesn't support text share."));
		Intent sent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.facebook.katana", sent.getPackage());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void reminderPageStoresChosenTimeAndTurnsOff() throws Exception {
		ReminderActivity reminder = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		WebView page = webView(reminder, R.id.reminderWebView);
		// With no stored time, the page is first told an empty time and "off".
		assertEquals(Arrays.asList("javascript:callFromActivity(\"\",\"off\")"), StartTest.pageFinished(page));
		ReminderActivity.MyJavaScriptInterface js = (ReminderActivity.MyJavaScriptInterface) androidFunction(page);

		// a time already past today, then, switched off and on, one later today
		for (int[] time : new int[][] { { 0, 0 }, { 23, 59 } }) {
			// Each round switches off, then on from the bridge thread, which opens a time picker
			// that is set and confirmed with OK.
			js.setReminderParams("off");
			fromPage(() -> js.setReminderParams("on"));
			TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
			picker.updateTime(time[0], time[1]);
			picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
		}
		helper.openDataBase();
		Cursor c = helper.getReminderTime();
		c.moveToFirst();
		// Stored as "hh:mm a", so 23:59 becomes "11:59 PM"; the first row holds the last chosen
		// time.
		assertEquals("11:59 PM", c.getString(0));
		helper.close();
		assertEquals("javascript:setTimeText(\"11:59 PM\")", shadowOf(page).getLastLoadedUrl());
		// The reminder alarm moves to 23:59:00, at most a day from now.
		long first = StartTest.alarmTime(StartTest.alarms(), ReminderAlarmReceiver.class, 23, 59, 0);
		assertTrue(first - System.currentTimeMillis() <= AlarmManager.INTERVAL_DAY);

		ReminderActivity again = Robolectric.buildActivity(ReminderActivity.class).setup().get();
		WebView againPage = webView(again, R.id.reminderWebView);
		// A new reminder screen reads back the stored time and "on".
		assertEquals(Arrays.asList("javascript:callFromActivity(\"11:59 PM\",\"on\")"),
				StartTest.pageFinished(againPage));

		((ReminderActivity.MyJavaScriptInterface) androidFunction(againPage)).setReminderParams("off");
		// Switching off deletes the stored time, blanks the page's time text and puts the reminder
		// alarm back at 6:00:00.
		helper.openDataBase();
		assertEquals(0, helper.getReminderTime().getCount());
		helper.close();
		assertEquals("javascript:setTimeText(\"\")", shadowOf(againPage).getLastLoadedUrl());
		StartTest.alarmTime(StartTest.alarms(), ReminderAlarmReceiver.class, 6, 0, 0);
	}

	@Test
	public void favouritesListShowsRowsAndOpensViewer() {
		helper.openDataBase();
		helper.setAsFavourite("2:153");
		helper.setAsFavourite("14:7");
		helper.close();

		FavouritesListActivity list = Robolectric.buildActivity(FavouritesListActivity.class).setup().get();
		assertEquals("file:///android_asset/www/header.html",
				shadowOf(webView(list, R.id.headerWebView)).getLastLoadedUrl());
		ListView listView = (ListView) list.findViewById(android.R.id.list);
		// Two favourites give two rows.
		assertEquals(2, listView.getAdapter().getCount());
		View row = listView.getAdapter().getView(1, null, listView);
		// Row text is the first 20 characters plus "...", so the verse at 14:7 must be at least 20
		// characters long.
		assertEquals(verseOf("14:7").substring(0, 20) + "...",
				((TextView) row.findViewById(R.id.verse)).getText().toString());
		assertEquals("[14:7]", ((TextView) row.findViewById(R.id.quranLine)).getText().toString());

		// Clicking row 1 opens the viewer with every favourite as "quranLine|verse" in list order,
		// plus the clicked position.
		listView.performItemClick(row, 1, 1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(FavouritesActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Arrays.asList("2:153|" + verseOf("2:153"), "14:7|" + verseOf("14:7")),
				intent.getSerializableExtra("results"));
		assertEquals(1, intent.getIntExtra("itemPosition", -1));
	}

	@Test
	public void favouriteViewerMovesSharesAndRemoves() throws Exception {
		helper.openDataBase();
		helper.setAsFavourite("2:153");
		helper.setAsFavourite("14:7");
		helper.close();
		// The first entry carries QUOTED instead of the database text, so the page call shows that
		// the viewer takes its text from the intent extra.
		ArrayList<String> results = new ArrayList<String>(
				Arrays.asList("2:153|" + QUOTED, "14:7|" + verseOf("14:7")));
		Intent intent = new Intent(app, FavouritesActivity.class).putExtra("results", results)
				.putExtra("itemPosition", 0);
		FavouritesActivity viewer = Robolectric.buildActivity(FavouritesActivity.class, intent).setup().get();
		WebView page = webView(viewer, R.id.mainWebView);
		assertEquals("file:///android_asset/www/favourites.html", shadowOf(page).getLastLoadedUrl());
		final List<String> sent = new ArrayList<String>();
		// A WebView subclass replaces the activity's webView field during page finish so that both
		// calls sent are recorded; the real view is then put back.
		viewer.webView = new WebView(viewer) {
			@Override
			public void loadUrl(String url) {
				sent.add(url);
			}
		};
		shadowOf(page).getWebViewClient().onPageFinished(page, "file:///android_asset/www/favourites.html");
		viewer.webView = page;
		assertEquals("2:153", viewer.quranLine);
		// checkForPrevNext flags first and last position: entry 0 of 2 gives (true,false), entry 1
		// of 2 gives (false,true), and a lone entry gives (true,true).
		assertEquals(Arrays.asList("javascript:callFromActivity(" + QUOTED_IN_SCRIPT + ",\"2:153\",\"1\")",
				"javascript:checkForPrevNext(true,false)"), sent);
		FavouritesActivity.MyJavaScriptInterface js = (FavouritesActivity.MyJavaScriptInterface) androidFunction(page);

		// Next moves to 14:7 along with its verse text.
		js.viewNextVerses();
		assertEquals("14:7", viewer.quranLine);
		assertEquals(verseOf("14:7"), viewer.verse);
		assertEquals("javascript:checkForPrevNext(false,true)", shadowOf(page).getLastLoadedUrl());

		fromPage(js::share);
		// Unlike the main screen, the viewer copies exactly "verse - [quranLine]" with nothing
		// after it.
		assertEquals(viewer.verse + " - [14:7]", clipboardText(viewer));
		assertEquals("Share using...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// Removing the current favourite clears its column and shows the remaining one; removing
		// the last one finishes the viewer.
		js.removeAsFavourite();
		assertEquals("0", verseColumn("14:7", "isFavourite"));
		assertEquals("2:153", viewer.quranLine);
		assertEquals("javascript:checkForPrevNext(true,true)", shadowOf(page).getLastLoadedUrl());
		assertFalse(viewer.isFinishing());

		js.removeAsFavourite();
		assertEquals("0", verseColumn("2:153", "isFavourite"));
		assertTrue(viewer.isFinishing());
	}
}
