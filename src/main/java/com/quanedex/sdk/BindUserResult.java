package com.quanedex.sdk;

/**
 * The server's state message for binding a guest account.
 */
public class BindUserResult {
	private String _stateMessage;

	public BindUserResult(String stateMessage) {
		_stateMessage = stateMessage;
	}

	public String get_stateMessage() {
		return _stateMessage;
	}
}
