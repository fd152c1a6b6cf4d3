/*
 * Holds one purchase order as plain mutable fields, with no checks on any value. Every field keeps
 * its Java default (null, 0.0 or 0) until its setter is called, so a caller must set each field
 * the order needs.
 */
package com.quanedex.sdk;

/**
 * The order a game hands to PayActivity.
 */
public class PayParams {
	private String _gameOrderId;
	private String _accountId;
	private String _serverId;
	private String _roleId;
	private String _roleName;
	private String _productId;
	private String _productName;
	/**
	 * The price is kept as a double, and no currency is stored with it.
	 */
	private double _price;
	/**
	 * The purchase count stays 0 unless set_buyNum is called.
	 */
	private int _buyNum;
	/**
	 * A free-form extra string that travels with the order; nothing in this class reads its
	 * contents.
	 */
	private String _extension;

	public String get_gameOrderId() {
		return _gameOrderId;
	}

	public void set_gameOrderId(String gameOrderId) {
		_gameOrderId = gameOrderId;
	}

	public String get_accountId() {
		return _accountId;
	}

	public void set_accountId(String accountId) {
		_accountId = accountId;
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

	public void set_roleName(String roleName) {
		_roleName = roleName;
	}

	public String get_productId() {
		return _productId;
	}

	public void set_productId(String productId) {
		_productId = productId;
	}

	public void set_productName(String productName) {
		_productName = productName;
	}

	public double get_price() {
		return _price;
	}

	public void set_price(double price) {
		_price = price;
	}

	public void set_buyNum(int buyNum) {
		_buyNum = buyNum;
	}

	public String get_extension() {
		return _extension;
	}

	public void set_extension(String extension) {
		_extension = extension;
	}
}
