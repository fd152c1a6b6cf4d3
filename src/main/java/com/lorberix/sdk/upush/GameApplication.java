/*
 * Registers the push bridge once at process start, before any activity.
 */
package com.lorberix.sdk.upush;

import android.app.Application;

public class GameApplication extends Application{
	@Override
	public void onCreate() {
		super.onCreate();
		UPushBrdge.getInstance().register(this);
	}
}
