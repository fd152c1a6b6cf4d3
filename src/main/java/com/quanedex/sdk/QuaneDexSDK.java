/*
 * Keeps one client for the QuaneDex account server for the whole process: the settings read from
 * the app's resources, a Volley request queue and the current login session. Each public server
 * call builds a data object, usually starting from gameData's game_id, and passes it to request.
 * request wraps that object in the envelope and posts it, then turns the reply into a code, a
 * message and the raw JSON and hands them to an Answer. The Answer updates the session, calls the
 * caller's listener, or both. init must run before any other server call, because request uses
 * _serverUrl and _queue, and init sets both.
 */
package com.quanedex.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.quanedex.sdk.utils.BaseUtils;
import com.quanedex.sdk.utils.Logger;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QuaneDex account SDK: its settings, the user's session and every call to the QuaneDex server.
 * A request is a JSON post {"timestamp", "client_os", "language", "game_channel", "ip", "data"}; the
 * answer is {"timestamp", "state": {"code", "msg"}, "data"} with code 1001 success, 1002 refused and
 * 1003 server error.
 */
public class QuaneDexSDK {
	/**
	 * Created by the first getInstance call and then returned to every later caller.
	 */
	private static QuaneDexSDK instance;

	private int _gameId;
	private String _serverUrl;
	private boolean _debugMode;
	private String _defaultUrl;
	private String _webPayUrl;
	private String _facebookImageURL;
	private boolean _showWebPayIcon;
	private boolean _is3rdPartyPackage;
	/**
	 * Created once in init from the application context; a later init reuses it.
	 */
	private RequestQueue _queue;

	// The session: 0 normal user, 1 guest, 2 Facebook; -1 before any login.
	private int _loginType = -1;
	private String _userId;
	private String _userName;
	private String _password;
	private String _facebookAccessToken;
	/**
	 * Set only by a successful guest login; logout does not clear it, so getGuestId still returns
	 * the last guest id after a logout.
	 */
	private String _guestId;

	private QuaneDexSDK() {
	}

	public static QuaneDexSDK getInstance() {
		if (null == instance) {
			instance = new QuaneDexSDK();
		}
		return instance;
	}

	/**
	 * Reads the settings from the app's resources, then asks the server for the game info and stores
	 * every key of it into the QUANEDEX_GAME_INFO preferences.
	 */
	public void init(Context context) {
		// The settings lookup and the anonymous game-info callback both use the application
		// context, not the caller's context, so neither keeps a reference to an activity.
		final Context appContext = context.getApplicationContext();
		Resources res = appContext.getResources();
		// Each setting is found by name through getResourceId. If the app lacks the resource, the
		// id is 0 and the Resources getter throws, which aborts init before the queue is created.
		_gameId = res.getInteger(BaseUtils.getResourceId(appContext, "quanedex_game_id", "integer"));
		_serverUrl = res.getString(BaseUtils.getResourceId(appContext, "quanedex_server_url", "string"));
		_debugMode = res.getBoolean(BaseUtils.getResourceId(appContext, "quanedex_debug_mode", "bool"));
		_defaultUrl = res.getString(BaseUtils.getResourceId(appContext, "quanedex_default_url", "string"));
		_webPayUrl = res.getString(BaseUtils.getResourceId(appContext, "quanedex_webpay_url", "string"));
		_facebookImageURL = res.getString(BaseUtils.getResourceId(appContext, "quanedex_facebook_image_url", "string"));
		_showWebPayIcon = res.getBoolean(BaseUtils.getResourceId(appContext, "quanedex_show_webpay_icon", "bool"));
		_is3rdPartyPackage = res.getBoolean(BaseUtils.getResourceId(appContext, "quanedex_3rd_party_package", "bool"));
		// The guard stops a repeated init from creating a second queue.
		if (_queue == null) {
			_queue = Volley.newRequestQueue(appContext);
		}
		// The request is asynchronous, so init returns before the game info is saved.
		request("/game/info", gameData(), new Answer() {
			@Override
			public void on(int code, String msg, JSONObject response) {
				JSONObject data = response.optJSONObject("data");
				// A code other than 1001, or a reply with no data object, leaves the saved
				// preferences as they were.
				if (code != 1001 || data == null) {
					Logger.e(_debugMode, "game info: " + code + " " + msg);
					return;
				}
				SharedPreferences.Editor edit = appContext.getSharedPreferences("QUANEDEX_GAME_INFO", Context.MODE_PRIVATE).edit();
				Iterator<String> keys = data.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = data.opt(key);
					// Booleans are saved as booleans. Every other value, including numbers, nested
					// objects and JSON null, is saved as its string form; for example 5 becomes
					// "5" and JSONObject.NULL becomes "null".
					if (value instanceof Boolean) {
						edit.putBoolean(key, (Boolean) value);
					} else {
						edit.putString(key, String.valueOf(value));
					}
				}
				// commit writes synchronously on the thread Volley delivers replies on, which is
				// the main thread by default.
				edit.commit();
			}
		});
	}

	/**
	 * Sends game_id, user_name and password to /user/login. On 1001 the session records login type
	 * 0 together with the name and password that were sent.
	 */
	public void login(String userName, String password, SDKCallbackListener<SDKResult> listener) throws SDKCallbackListenerNullException {
		JSONObject data = gameData();
		put(data, "user_name", userName);
		put(data, "password", password);
		userRequest("/user/login", data, 0, listener);
	}

	/**
	 * Login type 1. Only unique_id is sent besides game_id, so after this login the session's user
	 * name, password and token are null.
	 */
	public void guestLogin(String guestId, SDKCallbackListener<SDKResult> listener) throws SDKCallbackListenerNullException {
		JSONObject data = gameData();
		put(data, "unique_id", guestId);
		userRequest("/user/guest", data, 1, listener);
	}

	/**
	 * Login type 2. The token sent here is what getFacebookAccessToken returns after a successful
	 * login.
	 */
	public void facebookLogin(String fbUserId, String token, SDKCallbackListener<SDKResult> listener) throws SDKCallbackListenerNullException {
		JSONObject data = gameData();
		put(data, "fb_user_id", fbUserId);
		put(data, "token", token);
		userRequest("/user/facebook", data, 2, listener);
	}

	/**
	 * Ends the session.
	 */
	public void logout() {
		// Returns the session to the pre-login type -1; the user id, name, password and token
		// become null.
		_loginType = -1;
		_userId = null;
		_userName = null;
		_password = null;
		_facebookAccessToken = null;
	}

	// A login: on 1001 the session takes the answer's user id, the login type and what was sent.
	private void userRequest(String path, final JSONObject data, final int loginType, final SDKCallbackListener<SDKResult> listener) throws SDKCallbackListenerNullException {
		// Throws before anything is sent, so a null listener never produces a request.
		checkListener(listener);
		request(path, data, new Answer() {
			@Override
			public void on(int code, String msg, JSONObject response) {
				if (code == 1001) {
					JSONObject answer = response.optJSONObject("data");
					// If the reply has no data object the user id becomes null. If data exists but
					// has no user_id, optString returns "".
					_userId = answer == null ? null : answer.optString("user_id");
					_loginType = loginType;
					// These values are read back from the data that was sent, so a key this login
					// type did not send becomes null. For example, a Facebook login stores null
					// for the user name and password.
					_userName = data.optString("user_name", null);
					_password = data.optString("password", null);
					_facebookAccessToken = data.optString("token", null);
					if (loginType == 1) {
						// If guestId was null, put removed the key, and optString without a
						// fallback then stores "".
						_guestId = data.optString("unique_id");
					}
				}
				// The listener is called for every code, and only after the session has been
				// updated, so it can read the new session from inside the callback.
				listener.callback(code, new SDKResult(msg));
			}
		});
	}

	/**
	 * Unlike the login calls, the game_id here comes from params, not from gameData.
	 */
	public void bindGuestUser(Context context, BindUserParams params, final SDKCallbackListener<BindUserResult> listener) throws SDKCallbackListenerNullException {
		checkListener(listener);
		JSONObject data = new JSONObject();
		put(data, "game_id", params.get_gameId());
		put(data, "unique_id", params.get_uniqueId());
		put(data, "user_name", params.get_userName());
		put(data, "password", params.get_password());
		put(data, "email", params.get_email());
		request("/user/bind", data, new Answer() {
			@Override
			public void on(int code, String msg, JSONObject response) {
				listener.callback(code, new BindUserResult(msg));
			}
		});
	}

	/**
	 * Asks for the account's web access id and key; the listener gets the whole answer.
	 */
	public void getWebAccessKey(Context context, String accountId, final SDKCallbackListener<JSONObject> listener) throws SDKCallbackListenerNullException {
		// The listener receives the whole reply, state included. On a failed request it receives
		// an empty object.
		checkListener(listener);
		JSONObject data = gameData();
		put(data, "account_id", accountId);
		request("/user/accesskey", data, new Answer() {
			@Override
			public void on(int code, String msg, JSONObject response) {
				listener.callback(code, response);
			}
		});
	}

	public void syncFacebookLike(FacebookLikeParams params, SDKCallbackListener<SDKResult> listener) throws SDKCallbackListenerNullException {
		// game_id and the other common fields come from params through facebookData; each sync
		// then adds only the field that is specific to it.
		JSONObject data = facebookData(params.get_gameId(), params.get_serverId(), params.get_roleId(), params.get_accountId(), params.get_token());
		put(data, "fb_user_id", params.get_fbUserId());
		syncFacebook("/facebook/like", data, listener);
	}

	public void syncFacebookShare(FacebookShareParams params, SDKCallbackListener<SDKResult> listener) throws SDKCallbackListenerNullException {
		JSONObject data = facebookData(params.get_gameId(), params.get_serverId(), params.get_roleId(), params.get_accountId(), params.get_token());
		put(data, "fb_post_id", params.get_fbPostId());
		syncFacebook("/facebook/share", data, listener);
	}

	public void syncFacebookInvite(FacebookInviteParams params, SDKCallbackListener<SDKResult> listener) throws SDKCallbackListenerNullException {
		JSONObject data = facebookData(params.get_gameId(), params.get_serverId(), params.get_roleId(), params.get_accountId(), params.get_token());
		put(data, "fb_user_id", params.get_fbUserId());
		put(data, "fb_invited", params.get_fbInvited());
		syncFacebook("/facebook/invite", data, listener);
	}

	/**
	 * Holds the five fields that every Facebook sync sends; any null argument leaves its key out.
	 */
	private JSONObject facebookData(String gameId, String serverId, String roleId, String accountId, String token) {
		JSONObject data = new JSONObject();
		put(data, "game_id", gameId);
		put(data, "server_id", serverId);
		put(data, "role_id", roleId);
		put(data, "account_id", accountId);
		put(data, "token", token);
		return data;
	}

	/**
	 * The listener is checked after the data is built but before anything is sent.
	 */
	private void syncFacebook(String path, JSONObject data, final SDKCallbackListener<SDKResult> listener) throws SDKCallbackListenerNullException {
		checkListener(listener);
		request(path, data, new Answer() {
			@Override
			public void on(int code, String msg, JSONObject response) {
				listener.callback(code, new SDKResult(msg));
			}
		});
	}

	/**
	 * Receives the state code, the state message and the full reply, so each call can choose what
	 * to pass to its listener.
	 */
	private interface Answer {
		void on(int code, String msg, JSONObject response);
	}

	private void checkListener(Object listener) throws SDKCallbackListenerNullException {
		if (listener == null) {
			throw new SDKCallbackListenerNullException();
		}
	}

	private JSONObject gameData() {
		JSONObject data = new JSONObject();
		put(data, "game_id", Integer.toString(_gameId));
		return data;
	}

	/**
	 * Wraps the checked exception from JSONObject.put. A failed put leaves the key out and the
	 * caller carries on. A null value removes the key instead of storing null.
	 */
	private static void put(JSONObject object, String key, Object value) {
		try {
			object.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Posts the data in the request envelope; a failed request answers 1003.
	private void request(String path, JSONObject data, final Answer answer) {
		// Built again for each request, so the IP is looked up on every call.
		BaseRequestObject base = getBaseRequestObject();
		JSONObject body = new JSONObject();
		put(body, "timestamp", System.currentTimeMillis());
		put(body, "client_os", base.get_clientOS());
		put(body, "language", base.get_language());
		put(body, "game_channel", base.get_gameChannel());
		put(body, "ip", base.get_ipAddress());
		put(body, "data", data);
		Logger.v(_debugMode, path + " " + body);
		JsonObjectRequest request = new JsonObjectRequest(Method.POST, _serverUrl + path, body,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						JSONObject state = response.optJSONObject("state");
						// A reply with no state object, or a state with no code, counts as 1003.
						// For example, {"data":{}} gives code 1003 and message "".
						answer.on(state == null ? 1003 : state.optInt("code", 1003), state == null ? "" : state.optString("msg"), response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Logger.e(_debugMode, "request failed: " + error);
						// Network and HTTP errors become code 1003 with an empty reply. The
						// message is "null" when the error has none.
						answer.on(1003, String.valueOf(error.getMessage()), new JSONObject());
					}
				});
		// Every post goes to the server; no cached answer is reused.
		request.setShouldCache(false);
		// The timeout is four times Volley's default of 2500 ms, so 10000 ms. With zero retries a
		// slow POST, such as a login, is sent only once.
		request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS * 4, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		_queue.add(request);
	}

	public BaseRequestObject getBaseRequestObject() {
		String ip = "";
		try {
			// Scans every interface and address. The last non-loopback IPv4 address found is kept,
			// and "" stays when there is none or the scan throws.
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
					if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
						ip = address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The OS and channel are fixed. The language is the default locale's language code, such
		// as "en".
		return new BaseRequestObject("android", Locale.getDefault().getLanguage(), "google_play", ip);
	}

	public String getSyncSalesOrderURL() {
		// Built from the server URL set in init, so it is only meaningful after init.
		return _serverUrl + "/order/sync";
	}

	public boolean getDebugMode() {
		return _debugMode;
	}

	public int getGameId() {
		return _gameId;
	}

	public String getDefaultUrl() {
		return _defaultUrl;
	}

	public String getWebPayUrl() {
		return _webPayUrl;
	}

	public String getFacebookImageURL() {
		return _facebookImageURL;
	}

	public boolean showWebPayIcon() {
		return _showWebPayIcon;
	}

	public boolean Is3rdPartyPackage() {
		return _is3rdPartyPackage;
	}

	public int getLoginType() {
		return _loginType;
	}

	/**
	 * Accepts any value; the other code uses 0, 1, 2 and -1 as the field's comment lists.
	 */
	public void setLoginType(int loginType) {
		_loginType = loginType;
	}

	public String getUserId() {
		return _userId;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(String userName) {
		_userName = userName;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getFacebookAccessToken() {
		return _facebookAccessToken;
	}

	public String getGuestId() {
		return _guestId;
	}
}
