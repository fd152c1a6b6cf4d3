package com.quanedex.sdk;

/**
 * The server's state message for a login or a Facebook sync.
 */
public class SDKResult {
	private String _stateMsg;

	public SDKResult(String stateMsg) {
		_stateMsg = stateMsg;
	}

	public String get_stateMsg() {
		return _stateMsg;
	}
}
