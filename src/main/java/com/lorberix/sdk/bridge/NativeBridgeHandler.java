/*
 * Queues game requests as Messages and delivers them on the thread whose Looper it was created on,
 * turning each method code into a call on the platform's SdkBridgeInterface. sendHandleMessage
 * packs the code, type and JSON into what, arg1 and obj, and handleMessage unpacks them.
 */
package com.lorberix.sdk.bridge;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorberix.sdk.gpush.TPushBridge;

import org.json.JSONException;

public class NativeBridgeHandler extends Handler {

    private SdkBridgeInterface sdkBridgeInterface;

    public void setSdkBridgeInterface(SdkBridgeInterface sdkBridgeInterface) {
        this.sdkBridgeInterface = sdkBridgeInterface;
    }

    public void sendHandleMessage(int mothed, int type, String jsonParam) {
        // Null becomes an empty string, so the (String) casts in handleMessage never yield null.
        if (jsonParam == null) {
            jsonParam = "";
        }
        Message msg = new Message();
        msg.what = mothed;
        msg.arg1 = type;
        msg.obj = jsonParam;
        sendMessage(msg);
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Runs before the interface check, so a download URL opens even when no interface was
            // set; the same message still reaches onUserInterface below.
            if (NativeBridge.ON_USER_INTERFACE == msg.what && 10000 == msg.arg1) {//custom download url
                LorbeRixSdkBridge.getInstance().openDownloadUrl((String) msg.obj);
            }
            // Without an interface nothing else is delivered, including local notifications, even
            // though they do not use the interface.
            if(sdkBridgeInterface == null) return;
            switch (msg.what) {
                case NativeBridge.ON_LOGIN:
                    sdkBridgeInterface.onLogin();
                    break;
                case NativeBridge.ON_LOGOUT:
                    sdkBridgeInterface.onLogout();
                    break;
                case NativeBridge.ON_PAY:
                    sdkBridgeInterface.onPay((String) msg.obj);
                    break;
                case NativeBridge.ON_REPORT:
                    sdkBridgeInterface.onReport((String) msg.obj);
                    break;
                case NativeBridge.ON_USER_INTERFACE:
                    sdkBridgeInterface.onUserInterface(msg.arg1, (String) msg.obj);
                    break;
                case NativeBridge.ON_EXIT:
                    sdkBridgeInterface.onExit();
                    break;
                case NativeBridge.ON_GAME_START:
                    sdkBridgeInterface.onGameStart();
                    break;
                case NativeBridge.ON_LOG_DATA:
                    sdkBridgeInterface.onLogData(msg.arg1, (String) msg.obj);
                    break;
                case NativeBridge.ON_KEY_DOWN:
                    sdkBridgeInterface.onKeyDown(msg.arg1);
                    break;
                case NativeBridge.ON_LOCAL_NOTIFICATION:
                    TPushBridge.getInstance().addLocalNotification((String) msg.obj);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            // Only a JSONException from the interface is caught and logged with the message
            // contents; other exceptions propagate out of handleMessage.
            Log.e("LorbeRixSdkBridge", "mothed:" + msg.what + " type:" + msg.arg1 + " jsonParam:" + msg.obj + "\n Exception:" + e.toString());
        }
    }
}
