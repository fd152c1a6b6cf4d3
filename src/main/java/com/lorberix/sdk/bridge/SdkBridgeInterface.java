/*
 * Callbacks a platform integration implements: onInitSdk runs inside initSdk, and
 * NativeBridgeHandler invokes the rest on its thread; methods taking JSON may throw JSONException,
 * which the handler logs.
 */
package com.lorberix.sdk.bridge;

import android.content.Context;

import org.json.JSONException;

public interface SdkBridgeInterface {

    public void onInitSdk(Context mainContext);

    public void onLogin();

    public void onLogout();

    public void onPay(String jsonParam) throws JSONException;

    public void onReport(String jsonParam) throws JSONException;

    public void onUserInterface(int type, String jsonParam) throws JSONException;

    public void onExit();

    public void onGameStart();

    public void onLogData(int type, String jsonParam) throws JSONException;

    public void onKeyDown(int type) throws JSONException;

}
