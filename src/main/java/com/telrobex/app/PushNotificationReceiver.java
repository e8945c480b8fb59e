/*
 * Schedules local notifications as AlarmManager broadcasts back to a receiver subclass, and turns
 * each broadcast into either a call into the game or a status-bar notification. Subclasses supply
 * the icon and the activity that a tap opens. The receiver reads an "active" flag from shared
 * preferences to choose between the two paths; if the flag was never stored, the app is taken as
 * not active.
 */
package com.telrobex.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.telrobex.JniApp;

public abstract class PushNotificationReceiver extends BroadcastReceiver {
	
	public abstract Class<?> getActivityClass();
	public abstract int getIconId();
  public String getSharedPrefsStr() {
    return "tacoPushSharedPrefs";
  }

	public static PendingIntent createLocalNotificationIntent(Context context, Class<?> pushHandler,
															  String category, String bodyText,
															  String title, int id, int repeat) {

		// Putting the id in the action makes the pending intent for each id distinct, since extras
		// are not compared when intents are matched; the same id reuses and updates one pending
		// intent.
		String uniqueId = context.getPackageName() + "." + id;
    JniApp.log("createLocalNotificationIntent: " + uniqueId);

		Intent intent = new Intent(context, pushHandler);
    intent.setAction(uniqueId);
		intent.putExtra("category", category);
		intent.putExtra("bodyText", bodyText);
		intent.putExtra("title", title);
		intent.putExtra("id", id);
		intent.putExtra("repeat", repeat);
		
		// FLAG_UPDATE_CURRENT puts the new extras into an existing pending intent with the same
		// action.
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		return sender;
	}

  public static void cancelAllLocalNotifications(Context context) {
    NotificationManager noteManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Removes notifications already shown; alarms already scheduled stay.
    noteManager.cancelAll();
  }

	public static void cancelLocalNotification(Context context, Class<?> pushHandler, int id) {
    JniApp.log("EPNS: java cancelLocalNotification: " + id);

		// Empty extras are enough: AlarmManager matches the alarm by action and target class, so
		// this cancels the alarm for that id.
		PendingIntent sender = createLocalNotificationIntent(context, pushHandler, "", "", "", id, 0);
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
	
	public static void scheduleLocalNotification(Context context, Class<?> pushHandler, int secondsFromNow,
												String category, String bodyText,
												String title, int id, int repeat) {
		PendingIntent sender = createLocalNotificationIntent(context, pushHandler, category, bodyText, title, id, repeat);

		int repeatSeconds = 0;
		// 1 repeats daily, 2 weekly and 3 every 30 days (2592000 seconds); any other value
		// schedules a single alarm.
		switch (repeat) {
		case 1:
			repeatSeconds = 86400;
			break;
		case 2:
			repeatSeconds = 604800;
			break;
		case 3:
			repeatSeconds = 86400 * 30;
			break;
		}
		
		// Get the AlarmManager service
		long time = SystemClock.elapsedRealtime() + secondsFromNow * 1000L;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

		// Times are on the elapsed-since-boot clock, which keeps counting in sleep, and the WAKEUP
		// type wakes the device to deliver. Example: 60 seconds from now is elapsedRealtime() plus
		// 60000 ms, and repeat 1 fires again every 86400000 ms.
		if (repeatSeconds > 0) {
			JniApp.log("Queueing repeating alarm notification: " + time);
			am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, repeatSeconds * 1000L, sender);
		} else {
			JniApp.log("Queueing one shot alarm notification: " + time);
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, sender);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
    String category;
    String bodyText;
    String title;
    int id;

    // A broadcast without extras leaves the bundle null; the exception is logged and the broadcast
    // is dropped.
    try {
      Bundle bundle = intent.getExtras();
      category = bundle.getString("category");
      bodyText = bundle.getString("bodyText");
      title = bundle.getString("title");
      id = bundle.getInt("id");
    } catch(Exception e) {
      JniApp.warn("Exception in PushNotificationReceiver: " + e);
      return;
    }

    boolean appIsActive = false;

    // look up the active state from our shared prefs
    SharedPreferences settings = context.getSharedPreferences("tacoPushSharedPrefs", Context.MODE_PRIVATE);
    if(settings.contains("active")) {
      appIsActive = settings.getBoolean("active", false);
    }
		
		if (appIsActive) {
      JniApp.log("EPNS: local notification while app is active: [" + title + "-" + category + "-" + id + "]" + bodyText);
		  JniApp.onNotificationRecvdWhileActive(id, category, title, bodyText, true);
		} else {
      JniApp.log("EPNS: local notification while app is in the background: " + bodyText);
      JniApp.onNotificationRecvdInBackground(id, category, title, bodyText, true);
      NotificationCompat.Builder noteBuilder = new NotificationCompat.Builder(context)
          .setSmallIcon(getIconId())
          .setContentTitle(title)
          .setContentText(bodyText)
          .setTicker(bodyText)
          .setDefaults(Notification.DEFAULT_ALL) //Default behaviors
          .setAutoCancel(true);

      Intent resultIntent = new Intent(context, getActivityClass());
      // A tap opens the subclass's activity; request code 0 and no flags give every notification
      // the same pending intent for it.
      PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, 0);
      noteBuilder.setContentIntent(resultPendingIntent);

      NotificationManager noteManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
      // Posting with the alarm id replaces an earlier notification that has the same id.
      noteManager.notify(id, noteBuilder.build());
		}
	}
}
