/*
 * Builds a UTF-8 form body from a map, posts it with HttpURLConnection on a new background thread,
 * and reads the whole reply into a string. That string, or null after any failure, is then passed
 * to Unity3dHelper so the listener runs on the stored activity's UI thread.
 */
package com.lorberix.sdk.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpUtils {

	/**
	 * Posts the params as a form on a thread of its own; the listener gets the answer, or
	 * onCancelled when the post fails, on the game activity's UI thread.
	 */
	public static void postAsync(final String url, final Map<String, String> params, final HttpListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String response = null;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> param : params.entrySet()) {
						if (body.length() > 0) body.append('&');
						// Each key and value is URL-encoded, and a null value is sent as an empty
						// string: {a=null, b="x y"} gives a= and b=x+y joined by '&'.
						body.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream out = connection.getOutputStream();
					out.write(body.toString().getBytes("UTF-8"));
					out.close();
					// Only status 200 produces a body. Any other code, even another 2xx, leaves
					// response null, so the listener gets onCancelled.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream in = connection.getInputStream();
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buffer = new byte[4096];
						for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
						in.close();
						response = bytes.toString("UTF-8");
					}
					connection.disconnect();
				} catch (Exception e) {
					Log.e("HttpUtils", "post " + url + " failed: " + e);
				}
				final String answer = response;
				// Unity3dHelper.init must have stored an activity first, or this call throws a
				// NullPointerException on the worker thread.
				Unity3dHelper.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (answer == null) {
							listener.onCancelled();
						} else {
							listener.onResponse(answer);
						}
					}
				});
			}
		}).start();
	}
}
