/*
 * Turns a fired alarm broadcast into a visible notification, taking its id, title and content from
 * the intent extras that TPushBridge.registerLocatNotification sets, and posting it through the
 * system NotificationManager.
 */
package com.lorberix.sdk.gpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Shows a local notification that TPushBridge scheduled, when its alarm fires.
 */
public class MessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android 8.0 a notification must name a channel, and creating a channel whose id
		// already exists adds no second channel, so every notification here shares the "local"
		// channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel("local", "Game", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, "local");
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentText(intent.getStringExtra("content"))
				.setAutoCancel(true);
		// The id extra is the alarm's request code, so a later notification with the same id
		// replaces the earlier one; a missing id falls back to 0.
		manager.notify(intent.getIntExtra("id", 0), builder.build());
	}
}
