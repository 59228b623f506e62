/*
 * Each start builds one notification from the text that ReminderAlert.todayVerse reads from the
 * database, posts it, and ends the service before returning.
 */
package com.coding.quranverseintamil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ReminderAlarmReceiver: posts today's verse as a notification that opens the app,
 * then stops itself.
 */
public class ReminderAlarmService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A tap opens SplashActivity, which forwards to MainActivity.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, SplashActivity.class), 0);
		Notification notification = new Notification.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(ReminderAlert.todayVerse(this))
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentIntent(pendingIntent).setAutoCancel(true).build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// The fixed id 1 makes each reminder replace one that is still showing.
		notificationManager.notify(1, notification);

		stopSelf();
		// Not sticky: the work is already done, so a killed process has no reason to restart the
		// service.
		return START_NOT_STICKY;
	}

}
