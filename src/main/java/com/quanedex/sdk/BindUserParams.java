/*
 * Plain holder filled through setters. Every field starts null and no value is checked, so a
 * caller must set each field it needs before sending.
 */
package com.quanedex.sdk;

/**
 * A guest account's binding to a user name, password and e-mail.
 */
public class BindUserParams {
	private String _gameId;
	private String _uniqueId;
	private String _userName;
	/**
	 * Stored exactly as given, in clear text, with no hashing or checks.
	 */
	private String _password;
	private String _email;

	public String get_gameId() {
		return _gameId;
	}

	public void set_gameId(String gameId) {
		_gameId = gameId;
	}

	public String get_uniqueId() {
		return _uniqueId;
	}

	public void set_uniqueId(String uniqueId) {
		_uniqueId = uniqueId;
	}

	public String get_userName() {
		return _userName;
	}

	public void set_userName(String userName) {
		_userName = userName;
	}

	public String get_password() {
		return _password;
	}

	public void set_password(String password) {
		_password = password;
	}

	public String get_email() {
		return _email;
	}

	public void set_email(String email) {
		_email = email;
	}
}
