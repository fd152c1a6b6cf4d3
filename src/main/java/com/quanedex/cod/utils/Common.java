package com.quanedex.cod.utils;

import android.content.Context;

public class Common {

	/**
	 * Looks a resource up by name in the given package.
	 */
	public static int getResourceId(Context context, String name, String type, String packageName) {
		return context.getResources().getIdentifier(name, type, packageName);
	}
}
