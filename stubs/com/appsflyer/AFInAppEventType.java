// Stand-in for AppsFlyer's AFInAppEventType (stubs/): in-app event names.
package com.appsflyer;

public final class AFInAppEventType {

    public static final String PURCHASE = "in_app_purchase";

    private AFInAppEventType() {
    }
}
