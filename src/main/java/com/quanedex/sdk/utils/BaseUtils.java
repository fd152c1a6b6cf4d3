/*
 * Stateless static Android helpers used across the SDK: resource lookup by name, string and e-mail
 * checks, a network check, time formatting and opening a URL.
 */
package com.quanedex.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Patterns;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BaseUtils {

	/**
	 * Looks a resource of the app up by name, so the SDK needs no generated R class.
	 */
	public static int getResourceId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static boolean isNullOrEmpty(String value) {
		// A string of spaces counts as not empty.
		return value == null || value.length() == 0;
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// Returns false when there is no connectivity service, no active network, or the active
		// network is not connected.
		return info != null && info.isConnected();
	}

	/**
	 * Google Play is installed when the Play Store's package is.
	 */
	public static boolean isGooglePlayInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isValidEmail(CharSequence email) {
		// A null input returns false instead of throwing.
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	public static int generateViewId() {
		// View.generateViewId needs API level 17 or higher.
		return View.generateViewId();
	}

	/**
	 * Formats a time in milliseconds as "yyyy-MM-dd HH:mm:ss".
	 */
	public static String getTime(long millis) {
		// Uses the device's default time zone. Locale.US keeps the digits ASCII whatever the
		// user's locale is.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	public static void openWebPage(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets a context that is not an activity, such as the application or a service,
		// start the viewer.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
