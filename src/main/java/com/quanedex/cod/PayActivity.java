/*
 * Presents a purchase screen for one game order, with Google Play billing and an optional website
 * payment page. onCreate copies the order from the Intent into mPayParams. initData starts an
 * IabHelper whose setup queries inventory and sends each owned purchase to syncSalesOrder, which
 * posts it to the server and consumes it after the reply. The Google Pay button launches the
 * purchase flow with the order as a JSON developer payload, and onActivityResult must pass results
 * to the helper so mPurchaseFinishedListener runs. The website button needs mAccessId and
 * mAccessKey, which getWebAccessKey fills asynchronously, and opens an encrypted autologin URL.
 */
package com.quanedex.cod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.quanedex.cod.utils.IabHelper;
import com.quanedex.cod.utils.IabResult;
import com.quanedex.cod.utils.Inventory;
import com.quanedex.cod.utils.Purchase;
import com.quanedex.sdk.BindUserParams;
import com.quanedex.sdk.BindUserResult;
import com.quanedex.sdk.QuaneDexSDK;
import com.quanedex.sdk.PayParams;
import com.quanedex.sdk.SDKCallbackListener;
import com.quanedex.sdk.SDKCallbackListenerNullException;
import com.quanedex.sdk.utils.BaseUtils;
import com.quanedex.sdk.utils.CustomDialog;
import com.quanedex.sdk.utils.DesUtils;
import com.quanedex.sdk.utils.EncryptUtils;
import com.quanedex.sdk.utils.InputDialog;
import com.quanedex.sdk.utils.Logger;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity {
	/**
	 * Billing helper shared by the setup, inventory, purchase and consume calls. The callbacks
	 * check it for null because onDestroy disposes and clears it.
	 */
	private IabHelper mHelper;
	/**
	 * Set only after startSetup reports success. payListener re-queries inventory only when it is
	 * true, but launches the purchase flow either way.
	 */
	private boolean mIsHelperStarted = false;
	private ImageButton btnGooglePay;
	private ImageButton btnWebsitePay;
	private Button btnClose;
	private ProgressDialog progressDialog;
	private Activity mActivity;
	private PayParams mPayParams;
	private SharedPreferences mSharedData;
	/**
	 * Gate for the Google Pay button. initData sets it true and payListener clears it as soon as a
	 * purchase flow is launched, so a second tap in the same activity instance only shows the
	 * unavailable toast.
	 */
	private boolean mIsGooglePayEnabled = true;
	private RequestQueue mQueue;
	private AppEventsLogger mFacebookLogger;
	/**
	 * Login kind copied from the SDK. websitePayListener branches on 0 (username and password), 1
	 * (bind an account first) and 2 (Facebook access token), and does nothing for any other value.
	 */
	private int mLoginType;
	private String mLoginUserName;
	private String mLoginPassword;
	private DesUtils des;
	private boolean mShowWebPay;
	private String mGuestId;
	private String mAccountId;
	/**
	 * Base address for both the autologin redirect and the ReturnUrl built in
	 * openWebsitePaymentPage.
	 */
	private String mWebPayUrl;
	/**
	 * Website autologin credentials, set only when getWebAccessKey's callback reports status 1001.
	 * Until then the website button shows an error toast.
	 */
	private String mAccessId;
	private String mAccessKey;
	private String mAccessToken;
	private String mGoogle_Play_Public_Key;
	/**
	 * Request code handed to launchPurchaseFlow so the helper can match the billing result in
	 * onActivityResult.
	 */
	private int PURCHASE_REQUEST_CODE = 10001;
	/**
	 * Sets up a title-less landscape window, wires the three buttons, rebuilds the order from
	 * Intent extras and starts billing setup and access-key retrieval.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// Layout and view ids are looked up by name through BaseUtils.getResourceId, so resources
		// with exactly these names must exist.
		setContentView(BaseUtils.getResourceId(getApplication().getApplicationContext(), "quanedex_activity_pay", "layout"));
		btnGooglePay = (ImageButton) findViewById(BaseUtils.getResourceId(getApplicationContext(), "imgbtn_google_pay", "id"));
		btnWebsitePay = (ImageButton) findViewById(BaseUtils.getResourceId(getApplicationContext(), "imgbtn_website_pay", "id"));
		btnClose = (Button) findViewById(BaseUtils.getResourceId(getApplicationContext(), "btnClose", "id"));
		btnGooglePay.setOnClickListener(payListener);
		btnWebsitePay.setOnClickListener(websitePayListener);
		btnClose.setOnClickListener(closeListener);
		// bindUser uses this same DesUtils instance to encrypt the password saved in USER_INFO.
		des = new DesUtils("QuaneDexSDK");
		mSharedData = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
		mPayParams = new PayParams();
		mPayParams.set_gameOrderId(getIntent().getStringExtra("gameorderid"));
		mPayParams.set_accountId(getIntent().getStringExtra("accountid"));
		mPayParams.set_serverId(getIntent().getStringExtra("serverid"));
		mPayParams.set_roleId(getIntent().getStringExtra("roleid"));
		mPayParams.set_roleName(getIntent().getStringExtra("rolename"));
		mPayParams.set_productId(getIntent().getStringExtra("productid"));
		mPayParams.set_productName(getIntent().getStringExtra("productname"));
		// A missing price extra becomes 0, which later travels as "0.0" in the payload's
		// total_price.
		mPayParams.set_price(getIntent().getDoubleExtra("price", 0));
		// Each order is for exactly one unit.
		mPayParams.set_buyNum(1);
		mPayParams.set_extension(getIntent().getStringExtra("extension"));
        initData();  
		mFacebookLogger = AppEventsLogger.newLogger(this);      
        // The login fields are copied once here, so a later change in the SDK is not seen by this
        // screen.
        mLoginType = QuaneDexSDK.getInstance().getLoginType();
        mLoginUserName = QuaneDexSDK.getInstance().getUserName();
        mLoginPassword = QuaneDexSDK.getInstance().getPassword();
        mAccessToken = QuaneDexSDK.getInstance().getFacebookAccessToken();
        mShowWebPay = QuaneDexSDK.getInstance().showWebPayIcon();
        Logger.v(QuaneDexSDK.getInstance().getDebugMode(), "mShowWebPay: "+String.valueOf(mShowWebPay));
        mWebPayUrl = QuaneDexSDK.getInstance().getWebPayUrl();
        mGuestId = QuaneDexSDK.getInstance().getGuestId();
        // The Intent's account id wins and the SDK's current user id is the fallback. If both are
        // empty, no access key is requested and website pay stays unusable.
        if(!BaseUtils.isNullOrEmpty(getIntent().getStringExtra("accountid"))) {
        	mAccountId = getIntent().getStringExtra("accountid");
        }else if(!BaseUtils.isNullOrEmpty(QuaneDexSDK.getInstance().getUserId())){
        	mAccountId = QuaneDexSDK.getInstance().getUserId();
        }
		if(!BaseUtils.isNullOrEmpty(mAccountId)){
			getWebAccessKey(mAccountId);
		}
		// Third-party packages always show the website button; otherwise mShowWebPay decides.
		if(QuaneDexSDK.getInstance().Is3rdPartyPackage()){
			btnWebsitePay.setVisibility(View.VISIBLE);
		}		
		else if(mShowWebPay) {
			btnWebsitePay.setVisibility(View.VISIBLE);
		}
		else {
			btnWebsitePay.setVisibility(View.GONE);
		}
	}
	/**
	 * Creates the Volley queue. When the network is up and Google Play is installed, it also
	 * builds a new IabHelper with the key from the google_public_key string resource. Otherwise it
	 * only shows a toast and mHelper stays null, so payListener later logs an error instead of
	 * buying.
	 */
	private void initData() {
		mActivity = this;
		mQueue = Volley.newRequestQueue(mActivity.getApplicationContext());
    	mIsGooglePayEnabled = true;
		mGoogle_Play_Public_Key = getResources().getString(BaseUtils.getResourceId(this, "google_public_key", "string"));
		if(BaseUtils.isNetworkAvailable(mActivity.getApplicationContext())){
			// Clears any pending async flag on an earlier helper before it is replaced.
			if(mHelper != null) 
				mHelper.flagEndAsync();
			if(BaseUtils.isGooglePlayInstalled(mActivity)){
				Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "IAB helper Established...");
	        	mHelper = new IabHelper(mActivity, mGoogle_Play_Public_Key);
	        	mHelper.enableDebugLogging(true);		
	        	mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	        		public void onIabSetupFinished(IabResult result) {      
	        			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Start onIabSetupFinished.");
	        			// On setup success the helper is marked started and owned products are
	        			// queried at once, so purchases still owned from an earlier session get
	        			// synced and consumed.
	        			if (!result.isFailure()) {
	        				mIsHelperStarted = true;
	        				Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Query Purchased Products...");
	        				// false means SKU details are not requested; only ownership is needed
	        				// here.
	        				mHelper.queryInventoryAsync(false, mGotInventoryListener);
	        			} else {
	        				Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "Fail onIabSetupFinished : " + result.getMessage());
	        			}
	        		}
				});
	        }	
			else{
				Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "Google Play installed not yet.");
				Toast.makeText(mActivity, BaseUtils.getResourceId(getApplicationContext(), "error_no_googleplay_installed", "string"), Toast.LENGTH_SHORT).show();
			}
		}
		else{
			Toast.makeText(mActivity, BaseUtils.getResourceId(getApplicationContext(), "error_cannot_purchase_without_internet", "string"), Toast.LENGTH_SHORT).show();
		}					
	}
	/**
	 * Closes the screen without touching pending billing work; onDestroy then disposes the helper.
	 */
	private OnClickListener closeListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			PayActivity.this.finish();
		}
	};
	
	/**
	 * Opens website payment only once getWebAccessKey has filled both access values, picking the
	 * credential by mLoginType. Types 0 and 2 finish the activity after the page is opened, while
	 * an exception while building the URL keeps the screen open.
	 */
	private OnClickListener websitePayListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(!BaseUtils.isNullOrEmpty(mAccessId) && !BaseUtils.isNullOrEmpty(mAccessKey)) {
				if(mLoginType == 0) {	
					// Both saved credentials are required; if either is missing, nothing is opened
					// and the screen stays.
					if(!BaseUtils.isNullOrEmpty(mLoginUserName) && !BaseUtils.isNullOrEmpty(mLoginPassword)){
	    				try {			
		    				openWebsitePaymentPage(mLoginUserName, mLoginPassword);
		    	    		PayActivity.this.finish();
		    	    	} catch (Exception e) {
		    				e.printStackTrace();
		    			}
	    			}
	    			else{
	    				Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "Cannot produce without username and password");
	    			}
				} else if(mLoginType == 1) {
					// Type 1 cannot auto-login, so the user is asked to bind an account. Accepting
					// opens openBindUserDialog and declining closes the screen.
					CustomDialog.Builder builder = new CustomDialog.Builder(PayActivity.this);
					builder.setCancelable(false);
					builder.setMessage(BaseUtils.getResourceId(PayActivity.this, "lbl_webpay_bind_message", "string"))
							.setTitle(BaseUtils.getResourceId(PayActivity.this, "lbl_bind_title", "string"));
					builder.setPositiveButton(BaseUtils.getResourceId(PayActivity.this, "lbl_bind_positivebutton", "string"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									openBindUserDialog(PayActivity.this);
								}
							});
					builder.setNegativeButton(BaseUtils.getResourceId(PayActivity.this, "lbl_bind_negativebutton", "string"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									PayActivity.this.finish();
								}
							});
					Dialog dialog = builder.create();
					dialog.show();
				} else if(mLoginType == 2){
					// Type 2 sends the Facebook access token instead of a username and password.
					if(!BaseUtils.isNullOrEmpty(mAccessToken)){
	    				try {			
		    				openWebsitePaymentPage(mAccessToken);
		    	    		PayActivity.this.finish();
		    	    	} catch (Exception e) {
		    				e.printStackTrace();
		    			}
	    			}
					else{
	    				Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "fb access token is empty");
	    			}
				}
			} else{
				Toast.makeText(mActivity, BaseUtils.getResourceId(getApplicationContext(), "msg_googlepay_unavailable" , "string"), Toast.LENGTH_LONG).show();
				Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "access id or key is null.");
			}
		}
	};
	/**
	 * Starts a Google Play purchase for mPayParams. It checks the gate flag, the network and the
	 * helper, re-queries inventory when setup has finished, then launches the purchase flow with
	 * the order as a JSON payload.
	 */
	private OnClickListener payListener = new OnClickListener(){
        @Override
        public void onClick(View arg0) {
        	if(!mIsGooglePayEnabled){
        		Toast.makeText(mActivity, BaseUtils.getResourceId(getApplicationContext(), "msg_googlepay_unavailable" , "string"), Toast.LENGTH_SHORT).show();
        	}
        	else if(BaseUtils.isNetworkAvailable(mActivity.getApplicationContext())){
    			
				if(mHelper == null) {
					Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "payListener:_mHelper cannot be null.");
				}
				else{
					// Re-querying first lets any owned, unconsumed product be synced and consumed.
					// It reuses mGotInventoryListener and passes mProductList as the SKU list.
					if(mIsHelperStarted) {
						mHelper.flagEndAsync();
						mHelper.queryInventoryAsync(mGotInventoryListener, mProductList);
						Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "payListener: Execute queryInventoryAsync method.");
					}
					// The payload carries everything syncSalesOrder needs to rebuild the order
					// from the Purchase alone, even when that Purchase turns up in a later
					// session's inventory query.
					if(mPayParams != null) {
						JSONObject jsonObj=new JSONObject();
						try {
							jsonObj.put("server_id",mPayParams.get_serverId());
							jsonObj.put("account_id",mPayParams.get_accountId());
							jsonObj.put("role_id",mPayParams.get_roleId());
							// Price is sent as text; for example 4.99 becomes "4.99", which
							// syncSalesOrder parses back for the analytics events.
							jsonObj.put("total_price", Double.toString(mPayParams.get_price()));
							jsonObj.put("game_order_id",mPayParams.get_gameOrderId());
							jsonObj.put("extension",mPayParams.get_extension());
							Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "payListener: "+jsonObj.toString());									
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// With no product id, no purchase flow starts and the gate stays open for
						// another tap.
						if(!BaseUtils.isNullOrEmpty(mPayParams.get_productId())) {
							// Cleared before launching so repeated taps cannot start a second
							// flow; nothing in this class sets it back to true except initData.
							mIsGooglePayEnabled  = false;
							
							mHelper.flagEndAsync();
							// flagEndAsync comes first so the helper does not reject the launch
							// while the inventory query above is still marked as running. The
							// result returns through onActivityResult to
							// mPurchaseFinishedListener.
							mHelper.launchPurchaseFlow(mActivity, mPayParams.get_productId(), PURCHASE_REQUEST_CODE,
									mPurchaseFinishedListener, jsonObj.toString());							    								
						}
						else {
							Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "payListener: Parameter product Id cannot be null.");	
						}
					}
				}
			}
			else{
				Toast.makeText(mActivity, BaseUtils.getResourceId(getApplicationContext(), "error_cannot_purchase_without_internet", "string"), Toast.LENGTH_SHORT).show();
			}
       }
	};
	
	/**
	 * Passed as the SKU list when payListener re-queries inventory.
	 */
	private ArrayList<String> mProductList = new ArrayList<String>();	
	/**
	 * Handles both inventory queries. Each owned SKU's Purchase goes to syncSalesOrder with
	 * tracking off, so analytics are reported only for purchases completed in
	 * mPurchaseFinishedListener.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {			
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {		
			// A null helper means onDestroy has run, so the result is dropped.
			if(mHelper != null) {
				if (result.isFailure()) {
	                Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "Fail onQueryInventoryFinished: " + result.getMessage());
	            }
				else {
					Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Success onQueryInventoryFinished.");
					// Three owned SKUs, for example, give one toast and three separate sync
					// requests.
					int productsCount = inventory.getAllOwnedSkus().size();
					Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Count for unconsumed products: " + Integer.toString(productsCount));
					if(productsCount > 0){
						Toast.makeText(mActivity, BaseUtils.getResourceId(getApplicationContext(), "msg_consuming_product", "string"), Toast.LENGTH_LONG).show();
					}
					for (int index = 0; index < productsCount; index++){
						Purchase purchase = inventory.getPurchase(inventory.getAllOwnedSkus().get(index));
						if(purchase!=null) {
							syncSalesOrder(purchase, false);
						}
					}
					
				}
			}
		}
	};
	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// The consume outcome is only logged; the server has already answered the sync before
		// consumeAsync is called.
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "onConsumeFinished Purchase: " + purchase + ", IabResult: " + result);

            if (result.isSuccess()) {
            	Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Consume Successful");
            }
            else {
            	Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Consume Failure: " + result);
            }
		}
	};
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Called when the purchase flow ends. Only a non-null Purchase in state 0 is synced, with
		// tracking on; failures and other states are only logged.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "onIabPurchaseFinished IabResult: " + result);
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "onIabPurchaseFinished Purchase: " + purchase);

            if (result.isFailure()) {
            	Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "Fail onIabPurchaseFinished: " + result.getMessage());
            	
                return;
            }      

            if (purchase == null) {
            	Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "Fail onIabPurchaseFinished: " + result.getMessage());
            	return;
            }
            int purchaseState = purchase.getPurchaseState();
            // Per the log messages, state 1 is cancelled and state 2 is refunded, and neither is
            // reported to the server.
            if(purchaseState == 0){
            	Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "onIabPurchaseFinished-Purchase product successful.");
            	syncSalesOrder(purchase, true);
            }
            else if(purchaseState == 1){
            	Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "onIabPurchaseFinished-Purchase product canceled");
            }
            else if(purchaseState == 2){
            	Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "onIabPurchaseFinished-Purchase product refunded");
            }
		}
		
	};
	/**
	 * The helper gets first look at every result; only results it does not claim reach the
	 * superclass.
	 */
	@Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "onActivityResult 1." + requestCode + 
				 ",2. "+resultCode+",3. "+data);
		 if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			 super.onActivityResult(requestCode, resultCode, data);
		 }
		 else {
			 Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "onActivityResult() has been processed by IABUtil.");
			 
		 }
	}

	/**
	 * Reports one Purchase to the sales-order service and consumes it once the reply allows. Order
	 * fields come from the JSON developer payload written in payListener, so a purchase without a
	 * payload is skipped here and never consumed. When isTracked is true, the amount is also
	 * logged as a USD purchase to Facebook and AppsFlyer.
	 */
	private void syncSalesOrder(final Purchase purchase, final boolean isTracked) {
		Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Execute syncSalesOrder");
		
		if(purchase == null) {
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "syncSalesOrder-Parameter Purchase cannot be null.");
			return;
		}	
		final String payload = purchase.getDeveloperPayload();
		if(!BaseUtils.isNullOrEmpty(payload)){
			// The body runs on the UI thread, and the request itself goes through the Volley
			// queue.
			runOnUiThread(new Runnable(){
			@Override
			public void run() {
				try {
					// A payload that is not valid JSON or lacks any key read below throws
					// JSONException, and the purchase is skipped without a request.
					JSONObject payloadJsonObj = new JSONObject(payload);
					final String amount = payloadJsonObj.getString("total_price");
					// Kept final so the response handler can check that the server echoes this
					// exact value.
					final long requestTimestamp = System.currentTimeMillis();
					JSONObject object=new JSONObject();
					// The envelope holds client context from the SDK's base request object, and
					// the order fields go under data.
					object.put("timestamp", requestTimestamp);
					object.put("client_os",QuaneDexSDK.getInstance().getBaseRequestObject().get_clientOS());
					object.put("language",QuaneDexSDK.getInstance().getBaseRequestObject().get_language());
					object.put("game_channel",QuaneDexSDK.getInstance().getBaseRequestObject().get_gameChannel());
					object.put("ip",QuaneDexSDK.getInstance().getBaseRequestObject().get_ipAddress());

					JSONObject params=new JSONObject();
					params.put("game_id",QuaneDexSDK.getInstance().getGameId());
					params.put("server_id",payloadJsonObj.getString("server_id"));
					params.put("account_id",payloadJsonObj.getString("account_id"));
					params.put("role_id",payloadJsonObj.getString("role_id"));
					params.put("product_id",purchase.getSku());
					params.put("order_id",purchase.getOrderId());
					params.put("game_order_id",payloadJsonObj.getString("game_order_id"));
					params.put("purchase_time",BaseUtils.getTime(purchase.getPurchaseTime()));
					// Orders from this path always carry payment_type 1, along with the Purchase's
					// signature, state and original JSON.
					params.put("payment_type", 1);
					params.put("total_price", amount);					
					params.put("signature", purchase.getSignature());
					params.put("payment_status", purchase.getPurchaseState());
					params.put("original_json", purchase.getOriginalJson()); 
					params.put("extension",payloadJsonObj.getString("extension"));
					object.put("data", params);
                    Logger.i(QuaneDexSDK.getInstance().getDebugMode(), object.toString());
                    if(isTracked){
                    	// An amount of "4.99" becomes BigDecimal 4.99 for Facebook, while
                    	// AppsFlyer receives the string itself.
                    	mFacebookLogger.logPurchase(BigDecimal.valueOf(Double.parseDouble(amount)), Currency.getInstance("USD"));
                    	Map<String, Object> eventValue = new HashMap<String, Object>();
    					eventValue.put(AFInAppEventParameterName.REVENUE, amount);
    					eventValue.put(AFInAppEventParameterName.CURRENCY,"USD");
    					AppsFlyerLib.getInstance().trackEvent(getApplicationContext(),AFInAppEventType.PURCHASE, eventValue);
                    }
                    JsonObjectRequest productRequest = new JsonObjectRequest(Method.POST,
                    		QuaneDexSDK.getInstance().getSyncSalesOrderURL(), object,
							new Response.Listener<JSONObject>() {
								@Override
								public void onResponse(JSONObject response) {
									try {
										JSONObject state = response.getJSONObject("state");
										long responseTimestamp = response.getLong("timestamp");
										int code = state.getInt("code");
										String msg = state.getString("msg");
										// The purchase is consumed on a matching timestamp with
										// code 1001, on any timestamp mismatch, or on code 1002.
										// Code 1003 and any other code leave it owned, so the next
										// inventory query sends the sync again.
										if(responseTimestamp == requestTimestamp && code == 1001) {
											Logger.i(QuaneDexSDK.getInstance().getDebugMode(), msg);
											if(mHelper != null) {
												mHelper.flagEndAsync();
												mHelper.consumeAsync(purchase, mConsumeFinishedListener);
												Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "syncSalesOrder-Consume product successfully.");
											}
										}
										else if(responseTimestamp != requestTimestamp){
											Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "syncSalesOrder-Order request timestamp mismatch.");
											if(mHelper != null) {
												mHelper.flagEndAsync();
												mHelper.consumeAsync(purchase, mConsumeFinishedListener);
											}
										}
										else if (code == 1002) {
											if(mHelper != null) {
												mHelper.flagEndAsync();
												mHelper.consumeAsync(purchase, mConsumeFinishedListener);
											}
											Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "syncSalesOrder-Fail: "+ msg);
										}
										else if (code == 1003) {
											Logger.e(QuaneDexSDK.getInstance().getDebugMode(), "syncSalesOrder-Fail: "+ msg);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}, 
							new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									error.printStackTrace();
								}
							});
					// Caching is off so a repeated sync for the same purchase always reaches the
					// server.
					productRequest.setShouldCache(false);
					productRequest.setRetryPolicy(new DefaultRetryPolicy(0, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));					
					mQueue.add(productRequest);
			    } catch (JSONException e) {
			    	e.printStackTrace();
			    }		   
			}
			});
			
		}
	}
	/**
	 * Stops the Volley queue and disposes the helper. Clearing mHelper makes the inventory and
	 * sync callbacks, which check it, skip their work.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        mQueue.stop();
        if (mHelper != null){
        	mHelper.dispose();		
        	mHelper = null;
        }
    }
	/**
	 * Collects a username, password and email, checking them in order and showing the first
	 * failing message while the dialog stays open. Only valid input starts bindUser, after which
	 * the dialog is dismissed.
	 */
	private void openBindUserDialog(final Context ctx) {
		InputDialog.Builder builder = new InputDialog.Builder(ctx);
		builder.setCancelable(false);
		builder.setTitle(BaseUtils.getResourceId(ctx, "title_binduser", "string"));
		builder.setPositiveButton(BaseUtils.getResourceId(ctx, "lbl_bind_positivebutton", "string"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						InputDialog d = (InputDialog) dialog;
						EditText edtUserName = (EditText) d.findViewById(BaseUtils.getResourceId(d.getContext(), "txt_dialog_username", "id"));
						EditText edtPassword = (EditText) d.findViewById(BaseUtils.getResourceId(d.getContext(), "txt_dialog_password", "id"));
						EditText edtEmail = (EditText) d.findViewById(BaseUtils.getResourceId(d.getContext(), "txt_dialog_email", "id"));
						// Validate guest user data
						if (edtUserName.getText().length() < 1) {
							// Username and password must each be 6 to 20 characters: "abc" gets
							// the less-than-6 message, and a 21-character name gets the
							// more-than-20 message.
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(), "error_no_username_pwd" , "string"), Toast.LENGTH_LONG).show();
						} 
						else if (edtUserName.getText().length() < 6) {
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(), "error_username_less6", "string"), Toast.LENGTH_LONG).show();
						}
						else if (edtUserName.getText().length() > 20) {
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(), "error_username_more20" , "string"), Toast.LENGTH_LONG).show();
						}
						else if(edtPassword.getText().length() < 1) {
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(), "error_no_username_pwd" , "string"), Toast.LENGTH_LONG).show();
						}
						else if (edtPassword.getText().length() < 6) {
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(), "error_password_less6" , "string"), Toast.LENGTH_LONG).show();
						}
						else if (edtPassword.getText().length() > 20) {
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(), "error_password_more20" , "string"), Toast.LENGTH_LONG).show();
						}
						else if(edtEmail.getText().length() < 1) {
							// Email must be present, pass BaseUtils.isValidEmail and be at most 50
							// characters, checked in that order.
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(),  "msg_bind_no_emailaddress" , "string"), Toast.LENGTH_LONG).show();
						}
						else if(!BaseUtils.isValidEmail(edtEmail.getText()) ) {
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(),  "error_invalid_email" , "string"), Toast.LENGTH_LONG).show();
						}
						else if(edtEmail.getText().length() > 50) {
							Toast.makeText(ctx, BaseUtils.getResourceId(d.getContext(),  "msg_email_length_invalid" , "string"), Toast.LENGTH_LONG).show();
						}
						else{
							// Without network the toast is shown, but the dialog is still
							// dismissed, leaving the pay screen open with no bind in progress.
							if (BaseUtils.isNetworkAvailable(getApplicationContext())) {							
								// Stored in a field so bindUser can dismiss it.
								progressDialog = new ProgressDialog(PayActivity.this, android.R.style.Theme_DeviceDefault_Panel);
								progressDialog.setCancelable(false);
								progressDialog.setCanceledOnTouchOutside(false);
								progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								progressDialog.setMessage(getString(BaseUtils.getResourceId(getApplicationContext(), "msg_sigining", "string")));								
								progressDialog.setProgress(0);
								progressDialog.setMax(100);
								progressDialog.show();
								final BindUserParams bindUserInfo = new BindUserParams();
								bindUserInfo.set_gameId(Integer.toString(QuaneDexSDK.getInstance().getGameId()));
								// The guest id read in onCreate identifies the account being
								// bound.
								bindUserInfo.set_uniqueId(mGuestId);
								bindUserInfo.set_userName(edtUserName.getText().toString());
								bindUserInfo.set_password(edtPassword.getText().toString());
								bindUserInfo.set_email(edtEmail.getText().toString());
								bindUser(bindUserInfo);
					        }else {
								Toast.makeText(getApplicationContext(),
										getString(BaseUtils.getResourceId(getApplicationContext(), "error_no_internet_connection", "string")),
										Toast.LENGTH_SHORT).show();
							}
							dialog.dismiss();
						}
					}
				});
		builder.setNegativeButton(BaseUtils.getResourceId(ctx, "lbl_bind_negativebutton", "string"),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Cancelling the bind also closes the pay screen.
						dialog.dismiss();
						PayActivity.this.finish();
						Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Bind account is cancelled and purchase as well.");
					}
				});
		Dialog dialog = builder.create();
		dialog.show();
	}	
	/**
	 * Asks the SDK to bind the guest account and finishes the activity in every callback branch.
	 * On 1001 it saves the new credentials to USER_INFO with the password DES-encrypted and the
	 * login type set to 0, then opens the website payment page with the plain password. On 1002
	 * and 1003 it shows the server message or a fallback string.
	 */
	private void bindUser(final BindUserParams bindUserInfo) {						
		try {
			QuaneDexSDK.getInstance().bindGuestUser(this, bindUserInfo, new SDKCallbackListener<BindUserResult>() {			
	    		@Override
	    		public void callback(int statusCode, BindUserResult result) {
	    			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), Integer.toString(statusCode));  
	    			switch (statusCode) {	    			
					case 1001:
						try {
							final SharedPreferences.Editor _edit = mSharedData.edit();
							_edit.putBoolean("isSavedUser", true);
							_edit.putBoolean("isAutoLogin", true);
							_edit.putString("userName", bindUserInfo.get_userName());
							// Encrypted with the DesUtils instance built in onCreate.
							_edit.putString("password", des.encrypt(bindUserInfo.get_password()));
							_edit.putInt("loginType", 0);
							_edit.commit();
							String errMsg;
							// A server message, when present, replaces the built-in success text.
							if(!result.get_stateMessage().isEmpty()) {
								errMsg = result.get_stateMessage();				
							}
							else {
								errMsg = getString(BaseUtils.getResourceId(getApplicationContext(), "msg_binduser_successful", "string"));
							}
							Toast.makeText(PayActivity.this, 
									errMsg, Toast.LENGTH_SHORT).show();
							try {			
								// The page is requested before the finally block finishes the
								// activity.
								openWebsitePaymentPage(bindUserInfo.get_userName(), bindUserInfo.get_password());
			    	    	} catch (Exception e) {
			    				e.printStackTrace();
			    			}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							PayActivity.this.finish();
						}						
					    break;
					case 1002:
						try {
							String errMsg;
							if(!result.get_stateMessage().isEmpty()) {
								errMsg = result.get_stateMessage();				
							}
							else {
								errMsg = getString(BaseUtils.getResourceId(getApplicationContext(), "msg_binduser_failure", "string"));
							}
							Toast.makeText(PayActivity.this,
									errMsg, Toast.LENGTH_SHORT).show();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							PayActivity.this.finish();
						}						
					    break;	
					case 1003:
						try {
							String errMsg;
							if(!result.get_stateMessage().isEmpty()) {
								errMsg = result.get_stateMessage();				
							}
							else {
								errMsg = getString(BaseUtils.getResourceId(getApplicationContext(), "msg_server_error", "string"));
							}
							Toast.makeText(PayActivity.this,
									errMsg, Toast.LENGTH_SHORT).show();
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						finally {
							PayActivity.this.finish();
						}						
					    break;
					default:
						PayActivity.this.finish();
						break;
					}      			
	    		}		    		
	    	});
		} catch (SDKCallbackListenerNullException e) {
			e.printStackTrace();
		} finally {
			// Runs as soon as bindGuestUser returns or throws, not necessarily after the callback.
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}   
		
	}
	/**
	 * Builds a JSON login request with UserType 1, encrypts it with mAccessKey through
	 * EncryptUtils.aesEncrypt, URL-encodes the result and opens the autologin address carrying
	 * mAccessId. For game id 7, role r1 and product p1, the ReturnUrl is mWebPayUrl followed by
	 * /Charge/buy?gameid=7&roleid=r1&productid=p1.
	 */
	private void openWebsitePaymentPage(String userName, String password) throws Exception {
		JSONObject reqObj = new JSONObject();
		try {
			final String returnUrl = mWebPayUrl + "/Charge/buy?gameid=" + 
					QuaneDexSDK.getInstance().getGameId() + 
					"&roleid=" + mPayParams.get_roleId() +
					"&productid=" + mPayParams.get_productId();
			reqObj.put("UserName",userName);
			reqObj.put("Password",password);
			reqObj.put("UserType", 1);
			reqObj.put("LoginPurpose", 1);
			reqObj.put("ReturnUrl", returnUrl);			
			final String token = EncryptUtils.aesEncrypt(reqObj.toString(), mAccessKey);
			// Encoding keeps characters in the encrypted token that are not allowed in a query
			// string from breaking the redirect address.
			final String encodeToken = URLEncoder.encode(token, "UTF-8");
			final String redirectUrl = mWebPayUrl + "/Account/autologin?accessid=" + mAccessId + "&token=" + encodeToken;
			BaseUtils.openWebPage(getApplicationContext(), redirectUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}  
	}
	/**
	 * Same encryption and redirect as the username version, but the request carries the Facebook
	 * access token with UserType 2.
	 */
	private void openWebsitePaymentPage(String businessToken) throws Exception {
		JSONObject reqObj = new JSONObject();
		try {
			final String returnUrl = mWebPayUrl + "/Charge/buy?gameid=" + 
					QuaneDexSDK.getInstance().getGameId() + 
					"&roleid=" + mPayParams.get_roleId() +
					"&productid=" + mPayParams.get_productId();
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), returnUrl);
			reqObj.put("FacebookToken",businessToken);
			reqObj.put("UserType", 2);
			reqObj.put("LoginPurpose", 1);
			reqObj.put("ReturnUrl", returnUrl);
			final String token = EncryptUtils.aesEncrypt(reqObj.toString(), mAccessKey);
			final String encodeToken = URLEncoder.encode(token, "UTF-8");
			final String redirectUrl = mWebPayUrl + "/Account/autologin?accessid=" + mAccessId + "&token=" + encodeToken;
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), redirectUrl);
			BaseUtils.openWebPage(getApplicationContext(), redirectUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}  
	}
	
	/**
	 * Fetches the website autologin credentials for the account. Only status 1001 with a data
	 * object holding access_id and access_key fills mAccessId and mAccessKey; any other status
	 * leaves them unset, so the website button reports an error.
	 */
	private void getWebAccessKey(String accoundId) {
		try {
			QuaneDexSDK.getInstance().getWebAccessKey(this, accoundId, new SDKCallbackListener<JSONObject>() {			
	    		@Override
	    		public void callback(int statusCode, JSONObject result) {
	    			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), Integer.toString(statusCode));  
	    			switch (statusCode) {	    			
					case 1001:
						try {
							// Missing keys throw and are caught, leaving the fields as they were.
							final JSONObject dataObj = result.getJSONObject("data");
							mAccessId = dataObj.getString("access_id");
							mAccessKey = dataObj.getString("access_key");
						}
						catch (Exception e) {
							e.printStackTrace();
						}							
					    break;
	    			}  
	    		}
			});
		} catch (SDKCallbackListenerNullException e) {
			e.printStackTrace();
		}
	}
}
