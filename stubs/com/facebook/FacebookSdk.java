// Stand-in for the Facebook SDK's FacebookSdk (stubs/): keeps the application context, from which
// the app id is read (the facebook_app_id string resource, or DEFAULT_APPLICATION_ID).
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    static final String DEFAULT_APPLICATION_ID = "standin-app-id";

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    static String getApplicationId() {
        if (applicationContext != null) {
            int id = applicationContext.getResources().getIdentifier("facebook_app_id", "string",
                    applicationContext.getPackageName());
            if (id != 0) {
                return applicationContext.getString(id);
            }
        }
        return DEFAULT_APPLICATION_ID;
    }
}
