/*
 * Mutable holder with the same game, server, role, account and token fields as FacebookLikeParams,
 * but with a post id in place of the Facebook user id. It does not extend that class, so changes
 * made there are not shared here.
 */
package com.quanedex.sdk;

/**
 * A Facebook share to sync with the QuaneDex server.
 */
public class FacebookShareParams {
	private String _gameId;
	private String _serverId;
	private String _roleId;
	private String _accountId;
	/**
	 * Starts null like every field here, and nothing checks that it is set before use.
	 */
	private String _fbPostId;
	private String _token;

	public String get_gameId() {
		return _gameId;
	}

	public void set_gameId(String gameId) {
		_gameId = gameId;
	}

	public String get_serverId() {
		return _serverId;
	}

	public void set_serverId(String serverId) {
		_serverId = serverId;
	}

	public String get_roleId() {
		return _roleId;
	}

	public void set_roleId(String roleId) {
		_roleId = roleId;
	}

	public String get_accountId() {
		return _accountId;
	}

	public void set_accountId(String accountId) {
		_accountId = accountId;
	}

	public String get_fbPostId() {
		return _fbPostId;
	}

	public void set_fbPostId(String fbPostId) {
		_fbPostId = fbPostId;
	}

	public String get_token() {
		return _token;
	}

	public void set_token(String token) {
		_token = token;
	}
}
