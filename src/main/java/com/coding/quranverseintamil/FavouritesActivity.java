/*
 * Lets the user page through favourite verses inside a WebView page from the app assets. The
 * caller passes the favourites as a list of strings plus the index to show first. That list, the
 * index, and the current verse and quranLine are shared between the page-load callback and the
 * JavaScript bridge. Every display pushes the verse through callFromActivity and the previous/next
 * visibility through checkForPrevNext. Unfavouriting removes the entry and reuses viewNextVerses
 * to show a neighbour, closing the activity when none remain.
 */
package com.coding.quranverseintamil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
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

import java.util.ArrayList;
import java.util.List;

public class FavouritesActivity extends Activity {

	WebView webView;

	/**
	 * Text and reference of the verse on screen; sharing and the favourite calls act on these.
	 */
	String verse = "", quranLine = "";

	/**
	 * Every entry here is a favourite, so the page is always told 1.
	 */
	int isFavourite = 1;

	DataBaseHelper myDbHelper;

	List<String> results = new ArrayList<String>();

	int itemPosition = 0;

	@Override
	@JavascriptInterface
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		myDbHelper = new DataBaseHelper(this);

		Intent intent = getIntent();

		results = (List<String>) intent.getSerializableExtra("results");

		itemPosition = intent.getIntExtra("itemPosition", -1);

		webView = findViewById(R.id.mainWebView);

		MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(
				this);
		// Page scripts reach the bridge methods below through the global name AndroidFunction.
		webView.addJavascriptInterface(myJavaScriptInterface,
				"AndroidFunction");

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebChromeClient(new WebChromeClient());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// let the local asset pages access other file URLs
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			webSettings.setAllowFileAccessFromFileURLs(true);
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				webView.setWebViewClient(new WebViewClient() {
					// Runs once the page has loaded, so the script functions it calls are defined
					// by then.
					@Override
					public void onPageFinished(WebView view, String url) {

						boolean isPrevHidden = false;
						boolean isNextHidden = false;

						// Example: with three entries, position 0 hides only previous, position 2
						// hides only next, and a single entry hides both.
						if (itemPosition <= 0) {
							isPrevHidden = true;
						}

						if (itemPosition >= results.size() - 1) {
							isNextHidden = true;
						}
						// entries are stored as "quranLine|verse"
						String itemValue = results.get(itemPosition);

						// indexOf finds the first bar, so a bar inside the verse text stays part
						// of the verse.
						verse = itemValue.substring(itemValue.indexOf("|") + 1);
						quranLine = itemValue.substring(0,
								itemValue.indexOf("|"));
						// pass the verse to the page
						webView.loadUrl("javascript:callFromActivity("
								+ JSONObject.quote(verse) + "," + JSONObject.quote(quranLine) + ",\""
								+ isFavourite + "\")");

						// The preceding call wraps the text with JSONObject.quote so quotes or
						// backslashes in a verse cannot break the script string; these booleans
						// are written as literal true/false.
						webView.loadUrl("javascript:checkForPrevNext("
								+ isPrevHidden + "," + isNextHidden + ")");
					}
				});

				webView.loadUrl("file:///android_asset/www/favourites.html");
			}
		});
	}

	/**
	 * Builds a plain-text send intent, copies the same text to the clipboard, and offers its own
	 * list of matching apps instead of the system chooser.
	 */
	private void shareSub() {
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "text");

		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Quran Verse in Tamil");
		// Replaces the earlier placeholder; the shared text reads "verse - [quranLine]".
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, verse + " - ["
				+ quranLine + "]");

		// Copied before the list is shown, so it is already there for apps that only get a toast
		// below.
		ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("verse", verse + " - ["
				+ quranLine + "]");
		clipboard.setPrimaryClip(clip);

		final List<ResolveInfo> activities = getPackageManager()
				.queryIntentActivities(sharingIntent, 0);
		List<String> appNames = new ArrayList<String>();

		// appNames keeps the order of activities, so the clicked index maps back to the same app.
		for (ResolveInfo info : activities) {
			appNames.add(info.loadLabel(getPackageManager()).toString());
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share using...");
		final CharSequence[] appsList = appNames.toArray(new CharSequence[appNames
				.size()]);

		builder.setItems(appsList, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {

				final ResolveInfo info = activities.get(item);
				// Matching package names get a toast pointing to the clipboard; the intent is
				// still started afterwards.
				if (info.activityInfo.packageName.contains("facebook")) {
					Toast.makeText(
							getApplicationContext(),
							"Facebook doesn't support text share. "
									+ "Verse is copied in clipboard. Please paste and share",
							Toast.LENGTH_SHORT).show();
				}else if (info.activityInfo.packageName.contains("twitter")) {
					Toast.makeText(
							getApplicationContext(),
							"Twitter doesn't support text share. "
									+ "Verse is copied in clipboard. Please paste and share",
							Toast.LENGTH_SHORT).show();
				}
				
				// Pinning the package starts the chosen app directly.
				sharingIntent.setPackage(info.activityInfo.packageName);
				startActivity(sharingIntent);
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Bridge exposed to the page; its annotated methods run on a WebView background thread, so the
	 * ones that touch views post their work to the UI thread.
	 */
	public class MyJavaScriptInterface {
		Context mContext;

		MyJavaScriptInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface // must be added for API 17 or higher
		public void share() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					shareSub();
				}
			});
		}

		@JavascriptInterface // must be added for API 17 or higher
		public void viewPreviousVerses() {

			// The index stays at 0 or above only because the page hides its previous control when
			// isPrevHidden was sent.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (results.size() > 0) {

						itemPosition = itemPosition - 1;

						String itemValue = results
								.get(itemPosition);

						boolean isPrevHidden = false;
						boolean isNextHidden = false;

						if (itemPosition <= 0) {
							isPrevHidden = true;
						}

						if (itemPosition >= results.size() - 1) {
							isNextHidden = true;
						}

						verse = itemValue.substring(
								itemValue.indexOf("|") + 1);
						quranLine = itemValue.substring(0,
								itemValue.indexOf("|"));
						isFavourite = 1;
						// pass the verse to the page
						webView.loadUrl("javascript:callFromActivity("
								+ JSONObject.quote(verse) + "," + JSONObject.quote(quranLine) + ",\""
								+ isFavourite + "\")");

						webView.loadUrl("javascript:checkForPrevNext("
								+ isPrevHidden + "," + isNextHidden + ")");
					}

				}
			});
		}

		@JavascriptInterface // must be added for API 17 or higher
		public void viewNextVerses() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (results.size() > 0) {

						itemPosition = itemPosition + 1;

						System.out.println("itemPosition in next verse --- " + itemPosition);

						String itemValue = results
								.get(itemPosition);

						boolean isPrevHidden = false;
						boolean isNextHidden = false;

						if (itemPosition <= 0) {
							isPrevHidden = true;
						}

						if (itemPosition >= results.size() - 1) {
							isNextHidden = true;
						}

						verse = itemValue.substring(
								itemValue.indexOf("|") + 1);
						quranLine = itemValue.substring(0,
								itemValue.indexOf("|"));
						isFavourite = 1;
						// pass the verse to the page
						webView.loadUrl("javascript:callFromActivity("
								+ JSONObject.quote(verse) + "," + JSONObject.quote(quranLine) + ",\""
								+ isFavourite + "\")");

						webView.loadUrl("javascript:checkForPrevNext("
								+ isPrevHidden + "," + isNextHidden + ")");

					} else {
						// Reached once the last favourite has been removed, closing the screen.
						finish();
					}

				}
			});
		}

		@JavascriptInterface // must be added for API 17 or higher
		public void showToast(String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}
		
		@JavascriptInterface // must be added for API 17 or higher
		public void addAsFavourite() {
			// Opens, updates and closes the database on each call; acts on the quranLine last
			// displayed and leaves results unchanged.
			try {
				myDbHelper.openDataBase();
			} catch (SQLException sqle) {
				throw sqle;
			}
			myDbHelper.setAsFavourite(quranLine);
			myDbHelper.close();
		}

		@JavascriptInterface // must be added for API 17 or higher
		public void removeAsFavourite() {
			try {
				myDbHelper.openDataBase();
			} catch (SQLException sqle) {
				throw sqle;
			}

			System.out.println("quranLine --- " + quranLine);

			boolean removed = myDbHelper.removeAsFavourite(quranLine);
			myDbHelper.close();

			System.out.println("itemPosition --- " + itemPosition);

			System.out.println("removed --- " + removed);

			// Example with three entries: removing index 1 leaves size 2, the index becomes 0 and
			// viewNextVerses shows index 1, the old third entry. Removing index 2 makes size equal
			// the index, so it becomes 0 and index 1, the new last entry, is shown. Removing the
			// only entry empties the list and the activity finishes.
			results.remove(itemPosition);

			// step back so that viewNextVerses shows the neighbouring entry
			if (results.size() > 0 && results.size() == itemPosition) {
				itemPosition = itemPosition - 2;
			} else {
				itemPosition = itemPosition - 1;
			}

			viewNextVerses();

		}
	}

}
