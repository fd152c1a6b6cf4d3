/*
 * Sends game analytics events to a log server. Log picks a handler by subtype, the handler turns
 * the JSON payload into form parameters, and httpPost adds the shared game, SDK, device, channel
 * and version fields before posting asynchronously. The setters fill those fields and the server
 * URL and should run before Log, since each request reads them at send time. Responses and
 * cancellations only reach logcat through logListener.
 */
package com.lorberix.sdk.logdata;

import android.util.Log;

import com.lorberix.sdk.util.HttpListener;
import com.lorberix.sdk.util.HttpUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkYetoLog {
	private String logServerUrl = "";
	/**
	 * These defaults are sent until setDeviceInfo or setSdkInfo replaces them.
	 */
	private String deviceId = "000";
	private String appVersion = "1.0";
	private String channel = "0";
	private int sdkId = 1000;
	private int gameId = 101;
	public SdkYetoLog(){
	}
	
	public void setLogServerUrl(String url) {
		logServerUrl = url;
	}
	public void setDeviceInfo(String deviceId,String version) {
		this.deviceId = deviceId;
		appVersion = version;
	}
	public void setSdkInfo(int gameId,int sdkId,String channel) {
		this.gameId = gameId;
		this.sdkId = sdkId;
		this.channel = channel;
		
	}

	/**
	 * Subtype 11 reports a step and 12 an error; any other value is ignored. Invalid JSON or a
	 * missing required key is caught here and only printed.
	 */
	public void Log(int subType,String jsonStr) {
		try {
			switch (subType) {
			case 11:
				artPoint(jsonStr);
				break;
			case 12:
				error(jsonStr);
				break;

			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void artPoint(String json) throws JSONException {
		
		JSONObject jsonObj = new JSONObject(json);
		// getInt throws when actId is missing or not a number, and Log catches that.
		final int actId = jsonObj.getInt("actId");
		// only steps up to 100 are reported
		if(actId > 100){
			return;
		}
		
		int actState = 0;

		// An absent or JSON-null actState counts as 0.
		if (!jsonObj.isNull("actState"))
			actState = jsonObj.getInt("actState");

		// state 2 is not reported
		switch (actState) {
		case 2:
			return;
		}

		// The sign ties step, state and device together; actId 5, state 1 and device 000 hash the
		// text "5,1,000".
		final String md5Str = actId + "," + actState + "," + deviceId;

		String md5 = getMD5(md5Str);
		// Only the last ten hex characters of the digest go into the sign parameter.
		md5 = md5.substring(md5.length() - 10);

		Map<String, String> params = new HashMap<String, String>();
		params.put("step", String.valueOf(actId));
		params.put("state", String.valueOf(actState));
		params.put("sign", md5);
        String url = logServerUrl+"?action=api.Point!stepStart";
		httpPost(url, params);

	}

	private void error(String json) throws JSONException {

		JSONObject jsonObj = new JSONObject(json);
		final Map<String, String> params = new HashMap<String, String>();

		// getString throws when any of the three keys is missing, so no partial error report is
		// sent.
		params.put("type",jsonObj.getString("errorType"));
		params.put("error_code",jsonObj.getString("errorCode"));
		params.put("content",jsonObj.getString("errorContent"));
		
		String url = logServerUrl+"?action=api.Error!setError";
		httpPost(url, params);

	}

	private void httpPost(String url, Map<String, String> params) {

		// The shared fields go into the caller's map, overwriting any handler key of the same
		// name.
		params.put("gid", String.valueOf(gameId));
		params.put("sdkid", String.valueOf(sdkId));
		params.put("deviceid", deviceId);
		params.put("channel", channel);
		params.put("verison", appVersion);
		
		// Returns at once, and the outcome arrives later on logListener.
		HttpUtils.postAsync(url, params,logListener);

	}
	private HttpListener logListener = new HttpListener() {
		
		@Override
		public void onResponse(String response) {
			Log.d("LorbeRixSdkBridge-logdata", response);
		}
		
		@Override
		public void onCancelled() {
			Log.d("LorbeRixSdkBridge-logdata", "error!!!");
		}
	};
	public String getMD5(String val) {
		String md5Str = "0000000000000000000000000000000";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(val.getBytes());
			// Signum 1 reads the digest as a positive number, so toString(16) yields lowercase hex
			// with no minus sign.
			BigInteger m = new BigInteger(1,md5.digest());
			md5Str = m.toString(16);

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return md5Str;
	}

}
