/*
 * Lists the user's favourite verses and opens one of them in detail when tapped. Each favourite
 * row is read from the database into `results` as a `"quranLine|verse"` string. A custom
 * `ArrayAdapter` splits that string again to draw each row. A header `WebView` loads a local asset
 * page. `onRestart` reloads the same list object and notifies the adapter, so favourites changed
 * elsewhere show up when the user comes back.
 */
package com.coding.quranverseintamil;

import android.app.ActivityOptions;
import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class FavouritesListActivity extends ListActivity {

	/**
	 * Opened before each read and closed right after it; the same instance is reused in
	 * `onRestart`.
	 */
	DataBaseHelper myDbHelper;
	ListView listView;
	ArrayAdapter<String> adapter;
	/**
	 * Each entry is `"quranLine|verse"`. The adapter wraps this exact list object, so reloads must
	 * clear and refill it in place rather than replace it.
	 */
	private ArrayList<String> results = new ArrayList<String>();
	
	@JavascriptInterface
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favourites_list);
		myDbHelper = new DataBaseHelper(this);
		listView = findViewById(android.R.id.list);
		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		Cursor favCursor = myDbHelper.getAllFavourites();
		if (favCursor.moveToFirst()) {
			do {
				String quranLine = favCursor.getString(favCursor
						.getColumnIndex("quranLine"));
				String verse = favCursor.getString(favCursor
						.getColumnIndex("verse"));
				// `getView` splits at the first `"|"`, so everything before it is shown as the
				// reference and everything after it as the verse text.
				results.add(quranLine + "|" + verse);
			} while (favCursor.moveToNext());
		}
		// The strings are already copied into `results`, so the cursor and connection can be
		// closed before the UI is built.
		favCursor.close();
		myDbHelper.close();// closing DB connection

		// header
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final WebView webView = findViewById(R.id.headerWebView);
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(true);
				webView.setWebChromeClient(new WebChromeClient());
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					webSettings.setAllowUniversalAccessFromFileURLs(true);
					webSettings.setAllowFileAccessFromFileURLs(true);
				}
				webView.loadUrl("file:///android_asset/www/header.html");
			}
		});

		// closing header
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1,
				results) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = getLayoutInflater();
				// Each call inflates a fresh row from `list_single`; the row's text views are
				// filled from the item at `position`.
				View rowView = inflater.inflate(R.layout.list_single, null,
						true);

				rowView.setBackgroundColor(getResources().getColor(
						R.color.list_item_row));

				TextView verse = rowView.findViewById(R.id.verse);
				TextView quranLine = rowView
						.findViewById(R.id.quranLine);

				// Reads the row's value back through the list view, which returns the adapter's
				// item at that position, i.e. the entry in `results`.
				String itemValue = (String) listView
						.getItemAtPosition(position);

				// for verse
				String verseStr = itemValue.substring(itemValue.indexOf("|") + 1);
				// Shows at most 20 characters and always appends `"..."`; e.g. a 50-character
				// verse shows characters 0 to 19 plus `"..."`, and `"peace"` shows as
				// `"peace..."`.
				verse.setText(verseStr.substring(0, Math.min(20, verseStr.length())) + "...");

				// for quranLine
				String quranLineStr = itemValue.substring(0, itemValue.indexOf("|"));
				// Text before the first `"|"`, in brackets; e.g. `"2:255|..."` shows as
				// `"[2:255]"`.
				quranLine.setText("[" + quranLineStr + "]");

				verse.setTextColor(Color.WHITE);
				quranLine.setTextColor(Color.WHITE);

				return rowView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// an animation transition
				Intent favouritesIntent = new Intent(FavouritesListActivity.this,
						FavouritesActivity.class);
				// The whole list travels with the intent, and `itemPosition` says which entry was
				// tapped.
				favouritesIntent.putExtra("results",results);
				favouritesIntent.putExtra("itemPosition", position);
				// Custom slide-in/slide-out animation applied to the activity start.
				Bundle animationBundle = ActivityOptions.makeCustomAnimation(
						getApplicationContext(), R.anim.slide_in,
						R.anim.slide_out).toBundle();
				startActivity(favouritesIntent, animationBundle);
			}
		});
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Cleared in place because the adapter holds this list; without the clear, every restart
		// would append duplicate rows.
		results.clear();// clearing the old values
		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		Cursor favCursor = myDbHelper.getAllFavourites();
		if (favCursor.moveToFirst()) {
			do {
				String quranLine = favCursor.getString(favCursor
						.getColumnIndex("quranLine"));
				String verse = favCursor.getString(favCursor
						.getColumnIndex("verse"));
				results.add(quranLine + "|" + verse);
			} while (favCursor.moveToNext());
		}
		favCursor.close();
		myDbHelper.close();// closing DB connection
		// Redraws the list from the refilled `results`.
		adapter.notifyDataSetChanged();
	}
}
