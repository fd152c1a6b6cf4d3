/*
 * Static entry points that forward each game request to the LorbeRixSdkBridge singleton with one
 * of the method codes below, plus unitySendMessage for sending results back. OnCDN alone is served
 * directly by the bridge instead of being queued for the platform handler. Returning messages go
 * to the Unity object named "Sdk", with the method name as the message name.
 */
package com.lorberix.sdk.bridge;

import com.unity3d.player.UnityPlayer;

public class NativeBridge {
    /**
     * Codes are sent as Message.what and matched in NativeBridgeHandler; ON_CDN has no handler
     * case because OnCDN bypasses the queue.
     */
    public static final int ON_CDN = 0x01;
    public static final int ON_LOGIN = 0x02;
    public static final int ON_LOGOUT = 0x03;
    public static final int ON_PAY = 0x04;
    public static final int ON_REPORT = 0x05;
    public static final int ON_USER_INTERFACE = 0x06;
    public static final int ON_EXIT = 0x07;

    public static final int ON_GAME_START = 0x08;
    public static final int ON_LOG_DATA = 0x09;

    public static final int ON_KEY_DOWN = 0x0A;
    public static final int ON_LOCAL_NOTIFICATION = 0x0B;

    //1
    public static void OnCDN() {
        LorbeRixSdkBridge.getInstance().onCdn();
    }

    //2
    public static void OnLogin() {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_LOGIN);
    }

    //3
    public static void OnLogout() {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_LOGOUT);
    }

    //4
    public static void OnPay(String jsonStr) {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_PAY, jsonStr);
    }

    //5
    public static void OnReport(String jsonStr) {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_REPORT, jsonStr);
    }

    //6
    public static void OnUserInterface(int type, String jsonStr) {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_USER_INTERFACE, type, jsonStr);
    }

    //7
    public static void OnExit() {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_EXIT);
    }

    //8
    public static void OnStart() {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_GAME_START);
    }

    //9
    public static void OnLogData(int type, String jsonStr) {
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_LOG_DATA, type, jsonStr);
    }

    //a
    public static void OnKeyDown(int keyType) {
        // The key code travels in the type slot, which the handler passes to onKeyDown.
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_KEY_DOWN, keyType, "");
    }

    /**
     * b 本地消息推送
     */
    public static void OnLocalNotification(int type, String jsonStr) {
        // Handled by the push bridge rather than SdkBridgeInterface, yet still only after initSdk
        // has supplied an interface.
        LorbeRixSdkBridge.getInstance().sdkSendHandleMessage(ON_LOCAL_NOTIFICATION, type, jsonStr);
    }

    public static void unitySendMessage(String mothed, String message) {
        UnityPlayer.UnitySendMessage("Sdk", mothed, message);
    }

}
