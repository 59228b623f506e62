/*
 * Puts a line of text on the home-screen widget whenever this provider gets a broadcast. A
 * TEXT_CHANGED broadcast supplies the verse directly; any other broadcast reads today's verse and
 * its Quran reference from the database. The text is then pushed to the last widget id registered
 * for this provider, and tapping it opens the splash screen.
 */
package com.coding.quranverseintamil;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.widget.RemoteViews;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/*
This view will display on the HomeScreen
This will be used to reflect any changes in the verse to display, like used by user or reminder
 */
public class VerseAppWidgetProvider extends AppWidgetProvider {
  DateFormat df = new SimpleDateFormat("hh:mm:ss");
  DataBaseHelper myDbHelper;

  public static final String ACTION_TEXT_CHANGED =
		  "com.example.widgetexample.TEXT_CHANGED";
	
  @Override
  public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    ComponentName thisWidget = new ComponentName(context, 
        VerseAppWidgetProvider.class);
    int[] appWidgetIds = AppWidgetManager.getInstance(context)
    	      .getAppWidgetIds(thisWidget);
    
    String verse = "";
    String quranLine = "";
    
    // A text-changed broadcast carries only the verse in "NewString", so quranLine stays empty and
    // the widget shows, for example, "verse []".
    if (intent.getAction().equals(ACTION_TEXT_CHANGED)) {
    	verse = intent.getStringExtra("NewString");
    }
    else {
    	myDbHelper = new DataBaseHelper(context);
    	 // A failure to open the database is rethrown, so this broadcast ends without updating the
    	 // widget.
    	 try {
    		myDbHelper.openDataBase();
    	 } catch(SQLException sqle){
    		throw sqle;
    	 }
    	  
    	 Cursor todayVersecursor =  myDbHelper.getTodayVerseToDisplay();
    	 // On an empty cursor both strings stay empty and the widget shows " []".
    	 if(todayVersecursor.getCount() > 0) {
   		  todayVersecursor.moveToFirst(); 	    		  
   		  verse = todayVersecursor.getString(todayVersecursor.getColumnIndex("verse"));
   		  quranLine = todayVersecursor.getString(todayVersecursor.getColumnIndex("quranLine"));
   	 	}
    	 todayVersecursor.close();
    	 myDbHelper.close();	        
    }
    int len = appWidgetIds.length;
    // Only the last id in the array is updated; with no widget placed, nothing happens.
    if (len >= 1) {
    	//Update the last widget available
    	int appWidgetId = appWidgetIds[len-1];
    	updateWidget(context, appWidgetManager, appWidgetId, verse + " [" +quranLine +"]");
    }
    
  }

  private void updateWidget(Context context, AppWidgetManager appWidgetManager,
                            int appWidgetId, String text) {
  
	  Intent launchActivity = new Intent(context, SplashActivity.class);
	  PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchActivity, 0);
	  
	  RemoteViews updateViews = new RemoteViews(context.getPackageName(),R.layout.widget1);
	  
	  // The same label both shows the text and takes the tap that launches the splash screen.
	  updateViews.setOnClickPendingIntent(R.id.widget1label, pendingIntent);
	  updateViews.setTextViewText(R.id.widget1label, text);

    appWidgetManager.updateAppWidget(appWidgetId, updateViews);
  }
}
