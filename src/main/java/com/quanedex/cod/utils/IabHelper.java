/*
 * Setup must come first: startSetup binds the service and, once the service reports v3 in-app
 * support, stores it in mService. After that, queryInventoryAsync, launchPurchaseFlow and
 * consumeAsync each take one shared busy flag through startAsync, and each is refused while
 * another holds it. Queries and consumes run on a new thread with the service captured at start,
 * and report back through deliver. A purchase keeps the flag until the hosting activity passes its
 * result to handleActivityResult. dispose unbinds the service and drops pending results.
 */
package com.quanedex.cod.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Google Play in-app billing (API v3) for one screen: binds the Play Store's billing service, lists the
 * owned purchases, runs the purchase screen and consumes purchases. Purchases are not verified here: the
 * public key is kept and the purchase is checked by the server it is sent to. Results reach the listeners
 * on the main thread.
 */
public class IabHelper {
	/**
	 * Package-visible so IabResult can compare against it. The other codes are used only inside
	 * this class to build results.
	 */
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static final String TAG = "IabHelper";
	/**
	 * The bind intent is limited to the Play Store package, so only that package's service can
	 * answer the bind.
	 */
	private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	private static final String VENDING_PACKAGE = "com.android.vending";
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPublicKey;
	/**
	 * Posts results to the main thread, whichever thread produced them.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	/**
	 * Volatile because worker threads and service callbacks read it. Null means not set up,
	 * disconnected or disposed.
	 */
	private volatile IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private OnIabSetupFinishedListener mSetupListener;
	private volatile boolean mDisposed = false;
	/**
	 * Guarded by the synchronized startAsync and flagEndAsync. It is true while one operation
	 * runs, so at most one runs at a time.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	/**
	 * Together with mPurchaseListener, identifies the one purchase flow whose result
	 * handleActivityResult will accept.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is used so the service binding is not tied to the calling
		// activity. ctx is the fallback when that context is null.
		Context app = ctx.getApplicationContext();
		mContext = app != null ? app : ctx;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		// Refused at once, on the calling thread, after dispose or when a connection already
		// exists. A second call never rebinds.
		if (mDisposed || mServiceConn != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
					mDisposed ? "IAB helper was disposed." : "IAB helper is already set up."));
			return;
		}
		logDebug("Starting in-app billing setup.");
		mSetupListener = listener;
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A connection that arrives after dispose is ignored, which leaves mService null.
				if (mDisposed) return;
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(binder);
				if (mService == null) {
					finishSetup(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
					return;
				}
				try {
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						// mService is cleared on failure, so startAsync refuses every later
						// operation.
						mService = null;
						finishSetup(response, "Billing v3 not supported for in-app items.");
						return;
					}
				} catch (RemoteException e) {
					mService = null;
					finishSetup(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Remote exception while setting up in-app billing.");
					return;
				}
				finishSetup(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// After a disconnect, new operations are refused until the system reconnects. The
				// reconnect runs the support check again, but finishSetup then only logs, because
				// the setup listener was already cleared.
				mService = null;
			}
		};
		Intent intent = new Intent(BIND_ACTION);
		intent.setPackage(VENDING_PACKAGE);
		boolean bound;
		try {
			// A false return and a SecurityException are both reported at once as billing
			// unavailable, with no connection callback to follow.
			bound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			bound = false;
		}
		if (!bound) finishSetup(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
	}

	public void queryInventoryAsync(boolean querySkuDetails, QueryInventoryFinishedListener listener) {
		queryInventoryAsync(listener, null);
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener, List<String> moreSkus) {
		IabResult refused = startAsync("refresh inventory");
		if (refused != null) {
			listener.onQueryInventoryFinished(refused, null);
			return;
		}
		// The service is captured now, so a later dispose or disconnect that nulls mService cannot
		// affect the worker thread.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Inventory inventory = new Inventory();
				final IabResult result = queryPurchases(service, inventory);
				deliver(new Runnable() {
					@Override
					public void run() {
						// The inventory is passed on only on success. After a failure, any pages
						// already filled are dropped and the listener gets null.
						listener.onQueryInventoryFinished(result, result.isSuccess() ? inventory : null);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
		// Failures before the purchase screen opens are reported synchronously, on the caller's
		// thread.
		IabResult refused = startAsync("launchPurchaseFlow");
		if (refused != null) {
			listener.onIabPurchaseFinished(refused, null);
			return;
		}
		logDebug("Constructing buy intent for " + sku);
		IabResult failure;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = getResponseCode(buyIntentBundle);
			PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK ? buyIntentBundle.<PendingIntent>getParcelable(RESPONSE_BUY_INTENT) : null;
			// A non-OK response of USER_CANCELED is reported as a cancel, and any other non-OK
			// response as "Unable to buy item" with its code. An OK response without a pending
			// intent becomes an ERROR result.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				failure = new IabResult(response, response == BILLING_RESPONSE_RESULT_USER_CANCELED ? "User canceled." : "Unable to buy item.");
			} else if (pendingIntent == null) {
				failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "No buy intent for item.");
			} else {
				// Stored before launching so handleActivityResult can match the result. The busy
				// flag stays set until then.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (IntentSender.SendIntentException e) {
			// The listener was stored just before the launch failed, so it is cleared to stop
			// handleActivityResult from calling it again later.
			mPurchaseListener = null;
			failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to send intent.");
		} catch (RemoteException e) {
			failure = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while starting purchase flow.");
		}
		logDebug("Purchase flow failed: " + failure);
		// Every failure path frees the busy flag before reporting, so the caller can try again.
		flagEndAsync();
		listener.onIabPurchaseFinished(failure, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for any other request code, or when no purchase is pending, so the
		// activity can handle the result itself.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// The listener is cleared and the flag freed first. A repeated result is then ignored, and
		// the listener may start another operation.
		mPurchaseListener = null;
		flagEndAsync();
		// A missing intent counts as response OK here, and the branches below decide by resultCode
		// and data. For example, RESULT_OK with RESPONSE_CODE 7 gives "Problem purchasing item."
		// with code 7, while RESULT_OK with no data gives the null-data error.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
		Purchase purchase = null;
		IabResult result;
		if (resultCode == Activity.RESULT_CANCELED || response == BILLING_RESPONSE_RESULT_USER_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		} else if (data == null) {
			result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Null data in IAB activity result.");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR, "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			// The signature may be null, and it is stored on the Purchase as it is.
			String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			if (purchaseData == null) {
				result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "IAB returned null purchase data.");
			} else {
				try {
					// Malformed purchase JSON gives an ERROR result with a null purchase.
					purchase = new Purchase(purchaseData, signature);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
				} catch (JSONException e) {
					result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data.");
				}
			}
		}
		logDebug("Purchase finished: " + result + ", purchase: " + purchase);
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		IabResult refused = startAsync("consume");
		if (refused != null) {
			listener.onConsumeFinished(purchase, refused);
			return;
		}
		// Captured for the same reason as in queryInventoryAsync.
		final IInAppBillingService service = mService;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IabResult result = consume(service, purchase);
				deliver(new Runnable() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Public, so callers can also clear the flag. deliver and the purchase paths call it too.
	 */
	public synchronized void flagEndAsync() {
		if (mAsyncInProgress) logDebug("Ending async operation: " + mAsyncOperation);
		mAsyncInProgress = false;
		mAsyncOperation = "";
	}

	public void dispose() {
		logDebug("Disposing.");
		// Set first so pending deliveries and late service connections are dropped. deliver still
		// frees the busy flag.
		mDisposed = true;
		if (mServiceConn != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
				logDebug("Billing service was not bound.");
			}
		}
		mServiceConn = null;
		mService = null;
		mSetupListener = null;
		mPurchaseListener = null;
	}

	private void finishSetup(int response, String message) {
		// The listener is taken and cleared, so each setup reports at most once.
		OnIabSetupFinishedListener listener = mSetupListener;
		mSetupListener = null;
		IabResult result = new IabResult(response, message);
		logDebug("Setup finished: " + result);
		if (listener != null) listener.onIabSetupFinished(result);
	}

	/** Starts an operation; answers a failed result when it cannot start, else null. */
	private synchronized IabResult startAsync(String operation) {
		// Operations after dispose, before setup finishes or after a disconnect get
		// BILLING_UNAVAILABLE. While another operation runs, they get DEVELOPER_ERROR naming both
		// operations.
		if (mDisposed || mService == null) {
			return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "IAB helper is not set up. Can't perform operation: " + operation);
		}
		if (mAsyncInProgress) {
			return new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR,
					"Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		}
		mAsyncInProgress = true;
		mAsyncOperation = operation;
		logDebug("Starting async operation: " + operation);
		return null;
	}

	private IabResult queryPurchases(IInAppBillingService service, Inventory inventory) {
		String continueToken = null;
		try {
			do {
				// Owned purchases arrive in pages. A non-empty continuation token asks for the
				// next page, and the loop ends when the token is null or empty.
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
				int response = getResponseCode(owned);
				// Any page with a non-OK code fails the whole query with that code.
				if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error refreshing inventory (querying owned items).");
				ArrayList<String> skus = owned.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
				ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				if (skus == null || purchases == null || signatures == null) {
					return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Owned items answer lacks its lists.");
				}
				for (int i = 0; i < purchases.size(); i++) {
					// Entries are matched by index, so a purchase with no signature at its index
					// gets null. addPurchase keys by sku, so a later purchase of the same sku
					// replaces the earlier one.
					inventory.addPurchase(new Purchase(purchases.get(i), i < signatures.size() ? signatures.get(i) : null));
				}
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing JSON response while refreshing inventory.");
		}
		logDebug("Inventory refreshed: " + inventory.getAllOwnedSkus());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	private IabResult consume(IInAppBillingService service, Purchase purchase) {
		String token = purchase.getToken();
		// Without a purchase token the service is not called, and the result is DEVELOPER_ERROR.
		if (TextUtils.isEmpty(token)) {
			return new IabResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, "Can't consume " + purchase.getSku() + ". No token.");
		}
		try {
			logDebug("Consuming sku " + purchase.getSku() + ", token " + token);
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			// A non-OK code from the service is passed through as the result's code.
			if (response != BILLING_RESPONSE_RESULT_OK) return new IabResult(response, "Error consuming sku " + purchase.getSku());
			return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming sku " + purchase.getSku());
		}
	}

	/** Ends the operation and hands its result to the main thread, unless the helper was disposed meanwhile. */
	private void deliver(final Runnable report) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs before the report, so the listener can start a new operation from inside
				// its callback.
				flagEndAsync();
				if (!mDisposed) report.run();
			}
		});
	}

	private int getResponseCode(Bundle bundle) {
		// A null bundle is an error, and a missing RESPONSE_CODE counts as OK. The code may be an
		// Integer or a Long, so any Number is accepted: Long 0 gives OK. Any other type is an
		// error.
		if (bundle == null) return BILLING_RESPONSE_RESULT_ERROR;
		Object code = bundle.get(RESPONSE_CODE);
		if (code == null) return BILLING_RESPONSE_RESULT_OK;
		if (code instanceof Number) return ((Number) code).intValue();
		return BILLING_RESPONSE_RESULT_ERROR;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d(TAG, msg);
	}
}
