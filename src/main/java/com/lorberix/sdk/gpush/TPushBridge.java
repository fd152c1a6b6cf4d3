/*
 * Keeps a process-wide singleton that queues local notification tasks as JSON strings and later
 * turns them into alarms aimed at MessageReceiver. init must run first, since register,
 * registerLocatNotification and clearLocalNotifications touch nothing that needs a context until
 * one is set. Tasks pile up through addLocalNotification until registerLocatNotification schedules
 * the whole queue and empties it, while clearLocalNotifications drops the queue and cancels
 * scheduled alarms by request code.
 */
package com.lorberix.sdk.gpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TPushBridge {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static TPushBridge instance = null;
	String accountId = "";
	String pushDeviceToken = "";
	private List<String> localNotificationList = new ArrayList<String>();

	public static TPushBridge getInstance(){
		if(instance == null){
			instance = new TPushBridge();
		} 
		return instance;
	}

	private TPushBridge(){

	}
	
	Context context;
	public void init(Context context){
		// Storing the application context keeps the singleton from holding on to an Activity.
		this.context = context.getApplicationContext();
	}

    public void register(String account) {
        if(context != null){
			// The account is kept only when init has run before.
			accountId = account;
        }
    }

    public void unRegister() {
        if(context != null){
        }
    }
    
    public void addLocalNotification(String jsonTask){
		// Strings are queued unparsed, so bad JSON shows up only when registerLocatNotification
		// parses it.
		this.localNotificationList.add(jsonTask);
	}
	/**
	 * Hands each queued task {"title", "content", "delay" in seconds} to the AlarmManager;
	 * MessageReceiver shows it when it fires.
	 */
	public void registerLocatNotification(){
		if(context != null){
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			int id = 0;  // request codes stay 0 upwards without gaps, as clearLocalNotifications expects
			for(int i = 0;i < localNotificationList.size();i++){
				try {
					// A task that fails to parse is skipped before id is advanced, so the
					// remaining request codes stay contiguous.
					JSONObject task = new JSONObject(localNotificationList.get(i));
					Intent intent = new Intent(context, MessageReceiver.class);
					intent.putExtra("id", id);
					intent.putExtra("title", task.optString("title"));
					intent.putExtra("content", task.optString("content"));
					// A missing delay reads as 0 and fires at once, and missing title or content
					// become empty strings; delay 90, for example, gives now plus 90,000 ms.
					alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + task.optLong("delay") * 1000,
							PendingIntent.getBroadcast(context, id++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Calling again without new tasks schedules nothing.
			localNotificationList.clear();
		}
	}

    public void clearLocalNotifications(){
    	// The queue is dropped even without a context, because only the cancelling needs one.
    	localNotificationList.clear();
        if(context != null){
			// Scheduled ones are cancelled by their request codes, 0 upwards, until none is left.
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			for(int i = 0;;i++){
				// With FLAG_NO_CREATE the call returns null instead of making a PendingIntent, so
				// the first request code with no match ends the loop.
				PendingIntent pending = PendingIntent.getBroadcast(context, i, new Intent(context, MessageReceiver.class),
						PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
				if(pending == null) break;
				alarmManager.cancel(pending);
				// Cancelling the PendingIntent as well makes a later FLAG_NO_CREATE lookup for
				// this code return null.
				pending.cancel();
			}
        }
    }
    
}
