// Stand-in for the Play Store's in-app billing service on the device (package com.android.vending,
// action com.android.vending.billing.InAppBillingService.BIND). It answers as an account that pays nothing:
// billing supported, nothing owned, every purchase cancelled by the user, consume OK.
// A test that plays a paid purchase subclasses it and overrides getPurchases or getBuyIntent.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingStandIn extends IInAppBillingService.Stub {
	protected static final int RESULT_OK = 0;
	protected static final int RESULT_USER_CANCELED = 1;
	protected static final String RESPONSE_CODE = "RESPONSE_CODE";
	protected static final String ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	protected static final String DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	protected static final String SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return RESULT_OK;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, RESULT_USER_CANCELED);
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle answer = new Bundle();
		answer.putInt(RESPONSE_CODE, RESULT_OK);
		answer.putStringArrayList(ITEM_LIST, new ArrayList<String>());
		answer.putStringArrayList(DATA_LIST, new ArrayList<String>());
		answer.putStringArrayList(SIGNATURE_LIST, new ArrayList<String>());
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return RESULT_OK;
	}
}
