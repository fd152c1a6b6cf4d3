/*
 * Central singleton that the game's native bridge talks to, and initSdk must run before any other
 * call. initSdk stores the context, reads device identifiers, manifest metadata overrides and the
 * app version, then configures the push and log helpers. Requests from the game pass through
 * sdkSendHandleMessage into a NativeBridgeHandler, which hands them to the platform's
 * SdkBridgeInterface. Results travel back through unitySendMessage as named messages such as
 * OnCDN, OnOtherParams, OnLogin, OnLogout and OnExit. Login is finished here: the platform token
 * is posted to the login URL, and the server's access token and uid are forwarded to the game.
 */
package com.lorberix.sdk.bridge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.lorberix.sdk.gpush.TPushBridge;
import com.lorberix.sdk.logdata.SdkYetoLog;
import com.lorberix.sdk.upush.UPushBrdge;
import com.lorberix.sdk.util.HttpListener;
import com.lorberix.sdk.util.HttpUtils;
import com.lorberix.sdk.util.Unity3dHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏SDK 统一接口
 */
public class LorbeRixSdkBridge {
    /**
     * Created lazily by getInstance; each NativeBridge On... entry point reaches the SDK through
     * it.
     */
    private static LorbeRixSdkBridge instance;

    /**
     * Defaults used only when the manifest lacks LORBERIX_GID or LORBERIX_SDKID; both go into the
     * OnCDN URL, OnOtherParams and the login request.
     */
    private int gameId = 101;
    private int sdkId = 1000;

    /**
     * Passed unchanged as the cdn parameter of the OnCDN URL; setCdn replaces it for later onCdn
     * calls.
     */
    private String cdnUrl = "cdn.game-host.example/Release/";
    /**
     * All four endpoints share one default, and initSdk may override them from manifest metadata.
     */
    private String launchUrl = "http://s.game-server.example/game.php";
    private String serverListUrl = "http://s.game-server.example/game.php";
    private String loginUrl = "http://s.game-server.example/game.php";
    private String logDataServerUrl = "http://s.game-server.example/game.php";

    private NativeBridgeHandler nativeBridgeHandler;
    private String packetName = "";
    private String openAccountId = "";
    private String channel = "0";
    private String appVersion = "0";
    /**
     * Both stay "0" when the read in initSdk fails or, for deviceId, yields null; getDeviceInfo
     * embeds them in onCdn, onOtherParams and login requests.
     */
    private String mac = "0";
    private String deviceId = "0";
    private Context context;
    private SdkYetoLog sdkYetoLog = new SdkYetoLog();

    private LorbeRixSdkBridge() {
    }

    public static LorbeRixSdkBridge getInstance() {
        if (null == instance) {
            instance = new LorbeRixSdkBridge();
        }
        return instance;
    }

    /**
     * Order matters: the handler must exist before the platform's onInitSdk runs, and context must
     * be an Activity because of the cast passed to Unity3dHelper. The handler is created here, so
     * it binds to this thread's Looper; initSdk must therefore run on a thread that has one, and
     * handleMessage later runs on that thread.
     */
    public void initSdk(SdkBridgeInterface sdkBridgeInterface, Context context) {
        this.context = context;
        packetName = context.getPackageName();
        nativeBridgeHandler = new NativeBridgeHandler();
        nativeBridgeHandler.setSdkBridgeInterface(sdkBridgeInterface);
        if (null != sdkBridgeInterface) sdkBridgeInterface.onInitSdk(context);
        PackageManager pm = context.getPackageManager();
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo winfo = wifi.getConnectionInfo();
            mac = winfo.getMacAddress();  // 得到mac地址
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephonyManager.getDeviceId();  // null on a device without one
            if (null != imei) deviceId = imei;
        } catch (Exception e) {
            e.printStackTrace();
        }
        Unity3dHelper.init((Activity) context);
        try {
            // A missing metadata bundle or any other failure in this block is caught, keeping
            // whatever values were already set.
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData.containsKey("LORBERIX_GID")) {
                gameId = info.metaData.getInt("LORBERIX_GID", gameId);
            } else {
                Log.w("LorbeRixSdkBridge", "can not find \"LORBERIX_GID\" in AndroidManifest.xml file!!");
            }
            if (info.metaData.containsKey("LORBERIX_SDKID")) {
                sdkId = info.metaData.getInt("LORBERIX_SDKID", sdkId);
            } else {
                Log.w("LorbeRixSdkBridge", "can not find \"LORBERIX_SDKID\" in AndroidManifest.xml file!!");
            }
            if (info.metaData.containsKey("LORBERIX_CHANNEL_ID")) {
                channel = info.metaData.get("LORBERIX_CHANNEL_ID").toString();
            }
            // LORBERIX_LOGIN_URL seeds all four endpoints and the specific keys below then win, so
            // these checks must stay in this order; e.g. with only LOGIN_URL and LAUNCH_URL set,
            // the server list and log data use the login URL while onCdn uses the launch URL.
            if (info.metaData.containsKey("LORBERIX_LOGIN_URL")) {
                loginUrl = info.metaData.get("LORBERIX_LOGIN_URL").toString();
                launchUrl = loginUrl;
                serverListUrl = loginUrl;
                logDataServerUrl = loginUrl;
            }
            if (info.metaData.containsKey("LORBERIX_SERVER_LIST_URL")) {
                serverListUrl = info.metaData.get("LORBERIX_SERVER_LIST_URL").toString();
            }
            if (info.metaData.containsKey("LORBERIX_LOGDATA_URL")) {
                logDataServerUrl = info.metaData.get("LORBERIX_LOGDATA_URL").toString();
            }
            if (info.metaData.containsKey("LORBERIX_LAUNCH_URL")) {
                launchUrl = info.metaData.get("LORBERIX_LAUNCH_URL").toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String pkName = context.getPackageName();
        try {
            appVersion = context.getPackageManager().getPackageInfo(pkName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The log helper is configured last so it receives the final deviceId, appVersion, log URL
        // and metadata-derived ids.
        TPushBridge.getInstance().init(context);
        sdkYetoLog.setDeviceInfo(deviceId, appVersion);
        sdkYetoLog.setLogServerUrl(logDataServerUrl);
        sdkYetoLog.setSdkInfo(gameId, sdkId, channel);
    }

    public void onDestroy() {
        TPushBridge.getInstance().registerLocatNotification();
    }

    public int getGameId() {
        return gameId;
    }

    public int getSdkId() {
        return sdkId;
    }

    public String getOpenAccountId() {
        return openAccountId;
    }

    public void setCdn(String cdn) {
        this.cdnUrl = cdn;
    }

    /**
     * Re-sends the ids so later log entries carry the new channel; an empty channel also drops the
     * channel parameter from onCdn and login.
     */
    public void setChannel(String channel) {
        this.channel = channel;
        sdkYetoLog.setSdkInfo(gameId, sdkId, channel);
    }


    public void sdkSendHandleMessage(int mothed) {
        sdkSendHandleMessage(mothed, 0, "");
    }

    public void sdkSendHandleMessage(int mothed, String jsonParam) {
        sdkSendHandleMessage(mothed, 0, jsonParam);
    }

    /**
     * All NativeBridge requests except OnCDN arrive here, and calls made before initSdk are
     * dropped with a warning. Log data is recorded by the log helper immediately on the calling
     * thread and then also queued for the platform like any other request. The shorter overloads
     * fill type with 0 and jsonParam with an empty string.
     */
    public void sdkSendHandleMessage(int mothed, int type, String jsonParam) {
        if (null == nativeBridgeHandler) {
            Log.w("LorbeRixSdkBridge", "please init LorbeRixSdkBridge");
            return;
        }
        if (NativeBridge.ON_LOG_DATA == mothed) {
            sdkYetoLog.Log(type, jsonParam);
        }
        nativeBridgeHandler.sendHandleMessage(mothed, type, jsonParam);
    }

    /**
     * Sends OnOtherParams first and OnCDN second, so the game has the paths and ids before it
     * handles the CDN URL. With the defaults, the URL reads
     * <launchUrl>?mt=gameinfo&gid=101&sdkid=1000&cdn=<cdnUrl>&appversion=<appVersion>&channel=0&extra=<device
     * JSON>.
     */
    public void onCdn() {
        onOtherParams();
        String url = launchUrl + "?mt=gameinfo&gid=" + gameId + "&sdkid=" + sdkId
                + "&cdn=" + cdnUrl + "&appversion=" + appVersion;
        if (null != channel && !channel.equals("")) {
            url += ("&channel=" + channel);
        }
        url += ("&extra=" + getDeviceInfo());
        unitySendMessage("OnCDN", url);
    }

    /**
     * Builds the JSON for OnOtherParams; the two storage paths are included only when external
     * storage is mounted, e.g. persistentDataPath becomes <external
     * dir>/Android/data/<package>/files. sdkServerUrl carries the server-list endpoint.
     */
    private void onOtherParams() {
        JSONObject jsonObject = new JSONObject();
        boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        try {
            if (sdCardExist) {
                File dir = Environment.getExternalStorageDirectory();
                if (null != dir) {
                    jsonObject.put("persistentDataPath", dir + "/Android/data/" + packetName + "/files");
                    jsonObject.put("sdcardPath", dir.toString());
                }
            }
            jsonObject.put("packetName", packetName);
            jsonObject.put("gameId", gameId);
            jsonObject.put("sdkId", sdkId);
            jsonObject.put("channel", channel);
            jsonObject.put("appVersion", appVersion);
            jsonObject.put("sdkServerUrl", serverListUrl);
            jsonObject.put("extra", getDeviceInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        unitySendMessage("OnOtherParams", jsonObject.toString());
    }

    /**
     * Does nothing when initSdk has not run or the JSON lacks downloadurl; otherwise the URL goes
     * to whatever app handles ACTION_VIEW. The handler calls this for user-interface requests of
     * type 10000.
     */
    public void openDownloadUrl(String jsonParam) {
        if (null != context) {
            try {
                JSONObject jsonObject = new JSONObject(jsonParam);
                if (jsonObject.has("downloadurl")) {
                    Uri uri = Uri.parse(jsonObject.getString("downloadurl"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void logoutSuccess(String jsonParam) {
        unitySendMessage("OnLogout", jsonParam);
    }

    /**
     * Wraps a single token under the key sdkx_token for loginSccess.
     */
    public void loginSuccess(String sdkxToken, String openAccountId) {
        Map<String, String> maps = new HashMap<String, String>();
        maps.put("sdkx_token", sdkxToken);
        loginSccess(maps, openAccountId);
    }

    /**
     * The caller's map is modified in place, and any mt, gid, sdkid, extra or push_key it already
     * holds is overwritten. openAccountId is set to the argument before the request and replaced
     * by the server's uid only on success. The progress dialog stays up until either callback
     * hides it.
     */
    public void loginSccess(Map<String, String> paramsMap, String openAccountId) {
        this.openAccountId = openAccountId;
        TPushBridge.getInstance().register(this.openAccountId);
        TPushBridge.getInstance().clearLocalNotifications();
        paramsMap.put("mt", "connect");
        paramsMap.put("gid", String.valueOf(gameId));
        paramsMap.put("sdkid", String.valueOf(sdkId));
        paramsMap.put("extra", getDeviceInfo());
        paramsMap.put("push_key", UPushBrdge.getInstance().getDeviceToken());
        if (null != channel && !channel.equals("")) {
            paramsMap.put("channel", channel);
        }
        Log.d("LorbeRixSdkBridge", "login url : " + loginUrl);
        showLoad();
        HttpUtils.postAsync(loginUrl, paramsMap, new HttpListener() {
            @Override
            public void onResponse(String response) {
                Log.d("LorbeRixSdkBridge", "login relust received");
                hidLoad();
                try {
                    JSONObject json = new JSONObject(response);
                    // Success needs both access_token and uid; otherwise only an errMsg, if
                    // present, is shown, and the game gets no OnLogin. The channel key of the
                    // OnLogin payload carries sdkId.
                    if (json.has("access_token") && json.has("uid")) {
                        String accessToken = json.getString("access_token");
                        String userId = json.getString("uid");
                        LorbeRixSdkBridge.this.openAccountId = userId;
                        JSONObject dataJson = new JSONObject();
                        dataJson.put("channel", sdkId);
                        dataJson.put("access_token", accessToken);
                        dataJson.put("userid", userId);
                        unitySendMessage("OnLogin", dataJson.toString());
                    } else {
                        if (json.has("errMsg")) {
                            showMakeText(json.getString("errMsg"));
                        }
                    }
                } catch (JSONException e) {
                    // A response that is not JSON is shown to the user as it is.
                    e.printStackTrace();
                    showMakeText(response);
                }
            }

            @Override
            public void onCancelled() {
                hidLoad();
                Log.d("LorbeRixSdkBridge", "login http error!");
            }
        });
    }

    /**
     * At most one dialog exists: showLoad is a no-op while one is up, and hidLoad clears the field
     * so the next login can show a new one.
     */
    private ProgressDialog dialog = null;

    private void showLoad() {
        if (null == dialog) {
            // Indeterminate and not cancelable, so the user cannot dismiss it; only hidLoad
            // removes it.
            dialog = ProgressDialog.show(context, null, null, true, false);
        }
    }

    private void hidLoad() {
        if (null != dialog) dialog.dismiss();
        dialog = null;
    }

    public void exitSuccess(String jsonParam) {
        unitySendMessage("OnExit", jsonParam);
    }

    public void unitySendMessage(String mothed, String message) {
        NativeBridge.unitySendMessage(mothed, message);
    }

    private void showMakeText(String str) {
        if (null != context) {
            Toast.makeText(context, str, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Produces {"deviceId":...,"mac":...}, which is appended as extra in onCdn, onOtherParams and
     * login; a null mac leaves its key out, because put with a null value removes the entry.
     */
    private String getDeviceInfo() {
        JSONObject json = new JSONObject();
        try {
            json.put("deviceId", deviceId);
            json.put("mac", mac);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
