/*
 * Keeps the login state in the USER_INFO shared preferences: whether to remember the user, whether
 * to log in automatically, the last login type (0 password, 1 guest, 2 Facebook), the guest id,
 * and the user name with a password encrypted through DesUtils. onCreate reads these values and
 * may call autoLogin, which replays the saved login type. Every path ends in an SDK call with a
 * listener from loginAnswer, which writes the preferences back and opens GameActivity only on
 * success. Facebook results come back through onActivityResult and the CallbackManager.
 */
package com.quanedex.cod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.quanedex.sdk.QuaneDexSDK;
import com.quanedex.sdk.SDKCallbackListener;
import com.quanedex.sdk.SDKCallbackListenerNullException;
import com.quanedex.sdk.SDKResult;
import com.quanedex.sdk.utils.BaseUtils;
import com.quanedex.sdk.utils.DesUtils;
import com.quanedex.sdk.utils.DeviceUuidFactory;
import com.quanedex.sdk.utils.Logger;

import java.util.Arrays;

/**
 * The launcher: initialises the QuaneDex SDK, then logs the saved user in again by itself when
 * auto-login is on, or lets the user log in with a user name and password, as a guest or with
 * Facebook. After a login GameActivity opens. Started with "logout" = true, it ends the session
 * and auto-login and shows the form.
 */
public class LoginActivity extends Activity {

	/**
	 * Passed to DesUtils for both encrypting and decrypting the saved password, so both must use
	 * this same value.
	 */
	public static final String seed = "QuaneDexSDK";

	private EditText txtUserName;
	private EditText txtPassword;
	private CheckBox chkRemember;
	private CheckBox chkAutoLogin;
	private SharedPreferences userInfo;
	private DesUtils des;
	/**
	 * Id sent for guest logins. It is read from preferences, falls back to the device UUID on
	 * first run, and is saved back after each successful login so it stays the same.
	 */
	private String guestId;
	private CallbackManager callbackManager;

	private OnClickListener loginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String userName = txtUserName.getText().toString().trim();
			String password = txtPassword.getText().toString();
			// Only the user name is trimmed. The password is sent exactly as typed, spaces
			// included.
			if (BaseUtils.isNullOrEmpty(userName) || BaseUtils.isNullOrEmpty(password)) {
				Toast.makeText(LoginActivity.this, getString(BaseUtils.getResourceId(getApplicationContext(), "error_no_username_pwd", "string")), Toast.LENGTH_SHORT).show();
				return;
			}
			login(userName, password);
		}
	};

	private OnClickListener guestLoginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			guestLogin();
		}
	};

	private OnClickListener facebookLoginListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The view argument is not used, so autoLogin can call this with null to start the
			// Facebook login again.
			LoginManager.getInstance().logInWithReadPermissions(LoginActivity.this, Arrays.asList("public_profile", "email"));
		}
	};

	// The Facebook login screen answers through onActivityResult; its token then logs in to QuaneDex.
	private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			try {
				// loginAnswer(2) records the login as Facebook, so auto-login later reopens the
				// Facebook flow.
				QuaneDexSDK.getInstance().facebookLogin(loginResult.getAccessToken().getUserId(), loginResult.getAccessToken().getToken(), loginAnswer(2));
			} catch (SDKCallbackListenerNullException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onCancel() {
			Logger.i(QuaneDexSDK.getInstance().getDebugMode(), "Facebook login cancelled");
		}

		@Override
		public void onError(FacebookException e) {
			Toast.makeText(LoginActivity.this, getString(BaseUtils.getResourceId(getApplicationContext(), "msg_login_failure", "string")) + ": " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Facebook and the QuaneDex SDK are set up before the layout is shown and any login button
		// can be pressed.
		FacebookSdk.sdkInitialize(getApplicationContext());
		QuaneDexSDK.getInstance().init(this);
		setContentView(BaseUtils.getResourceId(getApplicationContext(), "quanedex_activity_login", "layout"));
		txtUserName = (EditText) findViewById(BaseUtils.getResourceId(getApplicationContext(), "txt_username", "id"));
		txtPassword = (EditText) findViewById(BaseUtils.getResourceId(getApplicationContext(), "txt_password", "id"));
		chkRemember = (CheckBox) findViewById(BaseUtils.getResourceId(getApplicationContext(), "chk_remember", "id"));
		chkAutoLogin = (CheckBox) findViewById(BaseUtils.getResourceId(getApplicationContext(), "chk_autologin", "id"));
		findViewById(BaseUtils.getResourceId(getApplicationContext(), "btn_login", "id")).setOnClickListener(loginListener);
		findViewById(BaseUtils.getResourceId(getApplicationContext(), "btn_guest_login", "id")).setOnClickListener(guestLoginListener);
		findViewById(BaseUtils.getResourceId(getApplicationContext(), "btn_facebook_login", "id")).setOnClickListener(facebookLoginListener);

		callbackManager = CallbackManager.Factory.create();
		// Must be registered before a Facebook login starts, so the result forwarded by
		// onActivityResult reaches facebookCallback.
		LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);

		des = new DesUtils(seed);
		userInfo = getSharedPreferences("USER_INFO", Context.MODE_PRIVATE);
		guestId = userInfo.getString("guestId", new DeviceUuidFactory(getApplicationContext()).getDeviceUuid().toString());

		// Logout turns auto-login off before the checkboxes are read below. The form then shows it
		// unchecked and autoLogin is not reached.
		if (getIntent().getBooleanExtra("logout", false)) {
			QuaneDexSDK.getInstance().logout();
			LoginManager.getInstance().logOut();
			userInfo.edit().putBoolean("isAutoLogin", false).commit();
		}
		boolean isSavedUser = userInfo.getBoolean("isSavedUser", false);
		// Defaults to true here but false in the line above, so on first run the remember box
		// starts checked while the fields stay empty.
		chkRemember.setChecked(userInfo.getBoolean("isSavedUser", true));
		chkAutoLogin.setChecked(userInfo.getBoolean("isAutoLogin", false));
		if (isSavedUser) {
			txtUserName.setText(userInfo.getString("userName", ""));
			txtPassword.setText(savedPassword());
			// Auto-login runs only for a saved user whose auto-login box, restored from
			// preferences, is checked.
			if (chkAutoLogin.isChecked()) {
				autoLogin();
			}
		}
	}

	private void autoLogin() {
		// Replays the last successful login type. Type 0, and any unknown value, uses the
		// filled-in user name and password.
		switch (userInfo.getInt("loginType", 0)) {
			case 1:
				guestLogin();
				break;
			case 2:
				facebookLoginListener.onClick(null);
				break;
			default:
				login(txtUserName.getText().toString(), txtPassword.getText().toString());
				break;
		}
	}

	private String savedPassword() {
		try {
			String password = userInfo.getString("password", "");
			// An empty stored password stays empty. Any decryption failure also gives an empty
			// field instead of breaking onCreate.
			return BaseUtils.isNullOrEmpty(password) ? "" : des.decrypt(password);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	private void login(String userName, String password) {
		try {
			// If the SDK throws, the exception is only printed: no toast is shown and the user
			// stays on the form.
			QuaneDexSDK.getInstance().login(userName, password, loginAnswer(0));
		} catch (SDKCallbackListenerNullException e) {
			e.printStackTrace();
		}
	}

	private void guestLogin() {
		try {
			QuaneDexSDK.getInstance().guestLogin(guestId, loginAnswer(1));
		} catch (SDKCallbackListenerNullException e) {
			e.printStackTrace();
		}
	}

	// A login saves the user as the check boxes say and opens GameActivity; a refusal shows the server's message.
	private SDKCallbackListener<SDKResult> loginAnswer(final int loginType) {
		return new SDKCallbackListener<SDKResult>() {
			@Override
			public void callback(int state, SDKResult result) {
				// Only state 1001 counts as success. Any other state shows the server's message,
				// or the generic failure text when that message is empty, and keeps the form open.
				if (state != 1001) {
					String msg = result.get_stateMsg();
					Toast.makeText(LoginActivity.this, BaseUtils.isNullOrEmpty(msg)
							? getString(BaseUtils.getResourceId(getApplicationContext(), "msg_login_failure", "string")) : msg, Toast.LENGTH_LONG).show();
					return;
				}
				SharedPreferences.Editor edit = userInfo.edit();
				// The checkboxes are read when the answer arrives, so changes made while the
				// request was pending are the ones saved.
				edit.putBoolean("isSavedUser", chkRemember.isChecked());
				edit.putBoolean("isAutoLogin", chkAutoLogin.isChecked());
				edit.putInt("loginType", loginType);
				edit.putString("guestId", guestId);
				// Credentials are stored only for password logins, and are taken from the SDK
				// rather than the form. Guest and Facebook logins leave the stored user name and
				// password as they were.
				if (loginType == 0) {
					try {
						edit.putString("userName", QuaneDexSDK.getInstance().getUserName());
						// Without "remember", the stored password is cleared. If encryption
						// throws, the error is printed and the other values are still committed.
						edit.putString("password", chkRemember.isChecked() ? des.encrypt(QuaneDexSDK.getInstance().getPassword()) : "");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// commit writes synchronously, so the preferences are stored before GameActivity
				// starts and this activity finishes.
				edit.commit();
				startActivity(new Intent(LoginActivity.this, GameActivity.class));
				finish();
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the Facebook login screen's result to the CallbackManager, which then calls
		// facebookCallback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
