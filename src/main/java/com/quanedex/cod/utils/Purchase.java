/*
 * Parses the purchase JSON once in the constructor into final fields. The exact string and the
 * signature are kept unchanged so they can be sent on or verified later.
 */
package com.quanedex.cod.utils;

import org.json.JSONException;
import org.json.JSONObject;

/** A Google Play in-app purchase: its JSON as Play sent it, parsed, and Play's signature of it. */
public class Purchase {
	private final String mOrderId;
	private final String mPackageName;
	private final String mSku;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mOriginalJson;
	private final String mSignature;

	Purchase(String json, String signature) throws JSONException {
		// Only malformed JSON throws. Missing keys become empty strings or 0 through the opt
		// getters.
		JSONObject o = new JSONObject(json);
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// Kept word for word, because a Play signature covers the exact string and not a
		// re-serialised copy.
		mOriginalJson = json;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	/**
	 * Package-private: IabHelper needs the token to consume the purchase.
	 */
	String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "Purchase(" + mPackageName + "): " + mOriginalJson;
	}
}
