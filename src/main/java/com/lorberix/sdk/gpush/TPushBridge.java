package com.lorberix.sdk.gpush;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class TPushBridge {
	private static TPushBridge instance = null;
	String accountId = "";
	String pushDeviceToken = "";
	private List<String> localNotificationList = new ArrayList<String>();

	/**
	 * Lazily creates the single shared instance; all callers share its account and queue.
	 */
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
		// Keeps the application context so holding it does not pin an activity.
		this.context = context.getApplicationContext();
	}

    public void register(String account) {
        // Before init the context is null and the account is ignored.
        if(context != null){
			accountId = account;
        }
    }

    public void unRegister() {
        if(context != null){
        }
    }
    
    public void addLocalNotification(String jsonTask){
		this.localNotificationList.add(jsonTask);
	}
	public void registerLocatNotification(){
		if(context != null){
			for(int i = 0;i < localNotificationList.size();i++){
			}
			localNotificationList.clear();
		}
	}

    public void clearLocalNotifications(){
    	// Queued tasks are dropped even if init has not run.
    	localNotificationList.clear();
        if(context != null){
        }
    }
    
}
