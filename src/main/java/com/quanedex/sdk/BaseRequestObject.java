/*
 * Set once by the constructor and read back only through getters, so a request's base fields
 * cannot change after it is built.
 */
package com.quanedex.sdk;

/**
 * The fields every request to the QuaneDex server starts with.
 */
public class BaseRequestObject {
	private String _clientOS;
	private String _language;
	private String _gameChannel;
	/**
	 * Holds the IP address exactly as passed in; nothing here fills or checks it.
	 */
	private String _ipAddress;

	public BaseRequestObject(String clientOS, String language, String gameChannel, String ipAddress) {
		_clientOS = clientOS;
		_language = language;
		_gameChannel = gameChannel;
		_ipAddress = ipAddress;
	}

	public String get_clientOS() {
		return _clientOS;
	}

	public String get_language() {
		return _language;
	}

	public String get_gameChannel() {
		return _gameChannel;
	}

	public String get_ipAddress() {
		return _ipAddress;
	}
}
