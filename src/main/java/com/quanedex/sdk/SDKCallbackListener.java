package com.quanedex.sdk;

/**
 * Receives the answer of a QuaneDex server call: the state code (1001 success, 1002 refused,
 * 1003 server error) and the result.
 */
public interface SDKCallbackListener<T> {
	public void callback(int state, T result);
}
