package com.quanedex.sdk.utils;

import android.util.Log;

/**
 * Writes to the log only when the SDK's debug mode is on.
 */
public class Logger {
	private static final String TAG = "QuaneDexSDK";

	public static void v(boolean debugMode, String msg) {
		if (debugMode) Log.v(TAG, msg);
	}

	public static void i(boolean debugMode, String msg) {
		if (debugMode) Log.i(TAG, msg);
	}

	public static void e(boolean debugMode, String msg) {
		if (debugMode) Log.e(TAG, msg);
	}
}
