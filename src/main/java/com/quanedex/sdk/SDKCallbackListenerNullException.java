package com.quanedex.sdk;

/**
 * Thrown by QuaneDexSDK's server calls when they are given no listener.
 */
public class SDKCallbackListenerNullException extends Exception {
	public SDKCallbackListenerNullException() {
		super("SDKCallbackListener cannot be null");
	}
}
