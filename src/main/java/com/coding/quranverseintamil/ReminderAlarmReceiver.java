package com.coding.quranverseintamil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//Broadcast Receiver that will be called when alarm is generated
public class ReminderAlarmReceiver extends BroadcastReceiver {

 @Override
 public void onReceive(Context context, Intent intent) {
	 // Only broadcasts that carry an "IntentFrom" extra trigger the dialog and service; any other
	 // broadcast to this receiver is ignored, whatever the extra's value.
	 String intentFrom = intent.getStringExtra("IntentFrom");
	 if(intentFrom!=null) {
		//Call the activity that will display the alert dialog
		//Starting an activity from a receiver requires a new task
		Intent openDialogActivity = new Intent(context,DialogMessageActivity.class);
	    openDialogActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    context.startActivity(openDialogActivity);
	    
	    //Then start the reminder service
	    Intent i = new Intent(context, ReminderAlarmService.class);
	    // The dialog activity is started before the service, but both calls only queue work, so
	    // neither waits for the other.
	    context.startService(i);
	 }
 }
}
