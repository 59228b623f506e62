/*
 * Picks a random verse whenever a broadcast carrying the "IntentFrom" extra arrives, marks it as
 * today's verse in the database, then broadcasts its text so the widget can show it.
 */
package com.coding.quranverseintamil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;

import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {

	
	DataBaseHelper myDbHelper;

	@Override
	public void onReceive(Context context, Intent intent) {
		
		String intentExtra =  intent.getStringExtra("IntentFrom");
		
		// Broadcasts without the extra are ignored; DeviceBootReceiver sets it on the intent it
		// schedules for this receiver.
		if(intentExtra != null){
			
			myDbHelper = new DataBaseHelper(context);

			try {
				myDbHelper.openDataBase();
			} catch (SQLException sqle) {
				throw sqle;
			}

			Cursor verseCursor = myDbHelper.getAllVerse();

			if (verseCursor.getCount() > 0) {

				Random r = new Random();
				// nextInt gives 0 to count-1, so the +1 yields 1 to count; with 300 verses the id
				// lies between 1 and 300.
				int randomNum = r.nextInt(verseCursor.getCount()) + 1;

				// Clears the flag on every row before flagging this id, so only one verse is
				// today's.
				myDbHelper.updateTableWithTodayVerse(randomNum);

				Cursor todayVersecursor = myDbHelper.getTodayVerse(randomNum);

				if (todayVersecursor.getCount() > 0) {
					todayVersecursor.moveToFirst();
					String verse = todayVersecursor.getString(todayVersecursor.getColumnIndex("verse"));

					// let the widget show the new verse
					Intent updateWidget = new Intent(
							"com.example.widgetexample.TEXT_CHANGED");
					updateWidget.putExtra("NewString", verse);
					context.sendBroadcast(updateWidget);
				}
				todayVersecursor.close();

			}
			verseCursor.close();
			myDbHelper.close();
		}
	}

}
