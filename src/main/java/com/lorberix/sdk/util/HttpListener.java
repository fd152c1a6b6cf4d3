/*
 * Callback for asynchronous HTTP requests, which receives either the response body or a
 * cancellation.
 */
package com.lorberix.sdk.util;

public interface HttpListener {
	public void onResponse(String response);
	public void onCancelled();
}
