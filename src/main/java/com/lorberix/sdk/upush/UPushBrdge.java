/*
 * Holds a process-wide push bridge whose only state is a device token, stored and read back
 * through its setter and getter; register and onActivityStart have empty bodies.
 */
package com.lorberix.sdk.upush;

import android.content.Context;

public class UPushBrdge {
	private String deviceToken = "";
	private static UPushBrdge instance = null;
	
	public static UPushBrdge getInstance() {
		if (instance == null) {
			instance = new UPushBrdge();
		}
		return instance;
	}

	private UPushBrdge() {
	}
	
	public void register(Context context){
	}
	public void onActivityStart(Context context){
	}
	public String getDeviceToken(){
		return deviceToken;
	}
	public void setDeviceToken(String deviceToken){
		this.deviceToken = deviceToken;
	}
}
