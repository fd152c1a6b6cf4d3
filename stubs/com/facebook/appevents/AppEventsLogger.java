// Stand-in for the Facebook SDK's AppEventsLogger (stubs/): the analytics service is not rebuilt;
// events are written to android.util.Log with the tag "AppEventsLogger".
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {

    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "purchase amount=" + purchaseAmount.toPlainString()
                + " currency=" + currency.getCurrencyCode());
    }
}
