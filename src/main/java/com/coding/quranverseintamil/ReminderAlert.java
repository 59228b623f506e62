package com.coding.quranverseintamil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The daily reminder dialog shown by DialogMessageActivity: today's verse, with a button that
 * opens the app and one that only closes.
 */
public class ReminderAlert extends DialogFragment {

	/** Today's verse and its [quranLine], read from the database. */
	static String todayVerse(Context context) {
		String verse = "", quranLine = "";
		DataBaseHelper myDbHelper = new DataBaseHelper(context);
		try {
			myDbHelper.openDataBase();
		} catch (SQLException sqle) {
			throw sqle;
		}
		Cursor todayVersecursor = myDbHelper.getTodayVerseToDisplay();
		// Only the first row is used. With no row both parts stay empty and the result is " []".
		if (todayVersecursor.getCount() > 0) {
			todayVersecursor.moveToFirst();
			verse = todayVersecursor.getString(todayVersecursor
					.getColumnIndex("verse"));
			quranLine = todayVersecursor.getString(todayVersecursor
					.getColumnIndex("quranLine"));
		}
		// The strings are already copied out of the cursor, so closing the database here is safe
		// for the return value.
		myDbHelper.close();
		// Example: verse "X" on line "2:153" gives "X [2:153]".
		return verse + " [" + quranLine + "]";
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(todayVerse(getActivity()))
				.setPositiveButton("Open", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Goes through SplashActivity, which forwards to MainActivity and
						// finishes.
						startActivity(new Intent(getActivity(), SplashActivity.class));
					}
				}).setNegativeButton("Close", null).create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// no empty window stays behind the dialog
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

}
