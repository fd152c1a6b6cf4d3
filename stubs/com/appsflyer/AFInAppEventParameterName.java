// Stand-in for AppsFlyer's AFInAppEventParameterName (stubs/): in-app event value keys.
package com.appsflyer;

public final class AFInAppEventParameterName {

    public static final String REVENUE = "revenue";
    public static final String CURRENCY = "currency";

    private AFInAppEventParameterName() {
    }
}
