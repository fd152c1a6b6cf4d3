package com.lorberix.sdk.util;

import android.app.Activity;

/**
 * Keeps the Unity game's activity, on whose UI thread the bridge's answers run.
 */
public class Unity3dHelper {
	private static Activity activity;

	public static void init(Activity unityActivity) {
		activity = unityActivity;
	}

	public static void runOnUiThread(Runnable runnable) {
		activity.runOnUiThread(runnable);
	}
}
