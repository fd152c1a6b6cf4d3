/*
 * Robolectric tests of the bridge between a Unity game and the LorbeRix SDK. Before each test, a
 * local HTTP server starts through TestSupport, a blank activity is built, the log is cleared, and
 * the singleton bridge is initialized with a recording channel. Unity's calls go through
 * NativeBridge's static methods. What the bridge sends back to Unity is read from log lines under
 * the "Unity" tag, and what it sends to the log server is read from server.logPosts().
 * Asynchronous work is awaited with TestSupport.waitUntil or by idling the main looper.
 */
package com.lorberix.sdk.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.quanedex.cod.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** The Unity game's activity hands in its channel and calls NativeBridge; Unity's answers are logged under "Unity". */
@RunWith(RobolectricTestRunner.class)
public class UnityBridgeTest {
    /**
     * The address on the local server that the bridge's default settings are expected to use for
     * the login and launch URLs.
     */
    private static final String LOGIN_URL = "http://127.0.0.1:" + TestSupport.PORT + "/game.php";

    /**
     * Each channel call in the order it arrived, including the initial "init" from setUp.
     */
    private final List<String> calls = new ArrayList<>();
    private StandInServer server;
    private Activity game;
    private LorbeRixSdkBridge bridge;

    /** The game's channel: records each call, marked when it does not come on the main thread. */
    private final SdkBridgeInterface channel = new SdkBridgeInterface() {
        public void onInitSdk(Context c) { record("init"); }
        public void onLogin() { record("login"); }
        public void onLogout() { record("logout"); }
        public void onPay(String json) { record("pay " + json); }
        public void onReport(String json) { record("report " + json); }
        public void onUserInterface(int type, String json) { record("ui " + type + " " + json); }
        public void onExit() { record("exit"); }
        public void onGameStart() { record("start"); }
        public void onLogData(int type, String json) { record("log " + type + " " + json); }
        public void onKeyDown(int type) { record("key " + type); }
    };

    private void record(String call) {
        // Marking the entry instead of failing at once lets the ordered assertion show which call
        // arrived on the wrong thread.
        calls.add(Looper.myLooper() == Looper.getMainLooper() ? call : call + " OFF MAIN");
    }

    @Before
    public void setUp() {
        server = TestSupport.server();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.clear();
        bridge = LorbeRixSdkBridge.getInstance();
        bridge.initSdk(channel, game);
    }

    private List<String> unity() {
        // The messages logged under "Unity", oldest first, counting only those logged since setUp
        // cleared the log.
        return ShadowLog.getLogsForTag("Unity").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** The message Unity got last for this method, without "Sdk.method(" and ")". */
    private String lastToUnity(String method) {
        String last = null;
        // For "Sdk.OnCDN(x)" and method "OnCDN" (5 characters), the substring runs from index 10
        // to length - 1, which gives "x". The extra 5 covers "Sdk." and "(". A later match
        // replaces an earlier one, so the last message wins.
        for (String m : unity()) if (m.startsWith("Sdk." + method + "(")) last = m.substring(method.length() + 5, m.length() - 1);
        return last;
    }

    /** Runs the calls on a thread of their own, as Unity's scripts do, and waits for them to return. */
    private static void fromUnity(Runnable calls) throws InterruptedException {
        // join waits only for the calls themselves to return; work they post to the main looper
        // stays pending until a test idles the looper.
        Thread unity = new Thread(calls, "Unity");
        unity.start();
        unity.join();
    }

    private List<Map<String, String>> postsAfter(int before, int count) {
        // Waits until at least count new posts have arrived, then returns every post since before,
        // which may be more than count.
        TestSupport.waitUntil(() -> server.logPosts().size() >= before + count);
        return server.logPosts().subList(before, server.logPosts().size());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
    }

    private void login(String token) {
        // Counts the messages first, so the wait ends only when loginSuccess produces a new
        // message to Unity.
        int answers = unity().size();
        bridge.loginSuccess(token, "acc-7");
        TestSupport.waitUntil(() -> unity().size() > answers);
    }

    @Test
    public void onCdnSendsManifestValuesToUnity() throws Exception {
        NativeBridge.OnCDN();
        // One OnCDN call sends two messages: OnOtherParams first, then OnCDN.
        assertEquals(2, unity().size());
        assertTrue(unity().get(0).startsWith("Sdk.OnOtherParams("));
        JSONObject params = new JSONObject(lastToUnity("OnOtherParams"));
        assertEquals("com.quanedex.cod", params.getString("packetName"));
        assertEquals(101, params.getInt("gameId"));
        assertEquals(1000, params.getInt("sdkId"));
        assertEquals("quanedex", params.getString("channel"));
        assertEquals("1.0", params.getString("appVersion"));
        assertEquals(LOGIN_URL, params.getString("sdkServerUrl"));
        String extra = params.getString("extra");
        assertTrue(new JSONObject(extra).has("deviceId"));
        String cdn = lastToUnity("OnCDN");
        // The cdn value is matched with .+ because only its presence is checked here. The extra
        // value must equal the one sent in OnOtherParams.
        assertTrue(cdn, cdn.matches("\\Q" + LOGIN_URL + "?mt=gameinfo&gid=101&sdkid=1000&cdn=\\E.+\\Q&appversion=1.0&channel=quanedex&extra=" + extra + "\\E"));

        // After setCdn and setChannel, both messages use the new values. Setting the channel to ""
        // then drops the channel= parameter from the URL entirely.
        bridge.setCdn("cdn.test.example/v2/");
        bridge.setChannel("store7");
        NativeBridge.OnCDN();
        assertTrue(lastToUnity("OnCDN").contains("&cdn=cdn.test.example/v2/&appversion=1.0&channel=store7&extra="));
        assertEquals("store7", new JSONObject(lastToUnity("OnOtherParams")).getString("channel"));
        bridge.setChannel("");
        NativeBridge.OnCDN();
        assertFalse(lastToUnity("OnCDN").contains("channel="));
    }

    @Test
    public void metaDataOverridesDefaults() throws Exception {
        // The app's metaData is edited in place, and the second initSdk picks up the edits. For
        // example, gid 7 and sdkid 8 then appear both in the launch URL and in log posts.
        Bundle meta = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData;
        meta.putInt("LORBERIX_GID", 7);
        meta.putInt("LORBERIX_SDKID", 8);
        meta.putString("LORBERIX_LOGIN_URL", "http://login.example/game.php");
        meta.putString("LORBERIX_LAUNCH_URL", "http://launch.example/game.php");
        meta.putString("LORBERIX_SERVER_LIST_URL", "http://list.example/game.php");
        // The log URL stays on the local server so the post can still be observed.
        meta.putString("LORBERIX_LOGDATA_URL", LOGIN_URL);
        bridge.initSdk(channel, game);
        NativeBridge.OnCDN();
        assertTrue(lastToUnity("OnCDN").startsWith("http://launch.example/game.php?mt=gameinfo&gid=7&sdkid=8&"));
        assertEquals("http://list.example/game.php", new JSONObject(lastToUnity("OnOtherParams")).getString("sdkServerUrl"));
        int before = server.logPosts().size();
        NativeBridge.OnLogData(11, "{\"actId\":9}");
        Map<String, String> post = postsAfter(before, 1).get(0);
        assertEquals("7", post.get("gid"));
        assertEquals("8", post.get("sdkid"));
    }

    @Test
    public void unityCallsReachTheChannelOnTheMainThread() throws Exception {
        // All nine calls are made from a separate thread. Before the looper is idled only "init"
        // is recorded, which shows the calls were queued for the main thread. After idling they
        // appear in call order with no OFF MAIN mark.
        fromUnity(() -> {
            NativeBridge.OnLogin();
            NativeBridge.OnLogout();
            NativeBridge.OnPay("{\"productid\":\"gem_60\"}");
            NativeBridge.OnReport("{\"level\":3}");
            NativeBridge.OnUserInterface(2, "{\"page\":\"bbs\"}");
            NativeBridge.OnExit();
            NativeBridge.OnStart();
            NativeBridge.OnLogData(1, "{\"a\":1}");
            NativeBridge.OnKeyDown(4);
        });
        assertEquals(List.of("init"), calls);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("init", "login", "logout", "pay {\"productid\":\"gem_60\"}", "report {\"level\":3}",
                "ui 2 {\"page\":\"bbs\"}", "exit", "start", "log 1 {\"a\":1}", "key 4"), calls);
    }

    @Test
    public void userInterface10000OpensTheDownloadAddress() throws Exception {
        // Type 10000 with a downloadurl must start an ACTION_VIEW activity for exactly that
        // address.
        fromUnity(() -> NativeBridge.OnUserInterface(10000, "{\"downloadurl\":\"http://dl.example/game.apk\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://dl.example/game.apk", view.getDataString());
    }

    @Test
    public void logDataReachesTheLogServerSigned() throws Exception {
        int before = server.logPosts().size();
        // Type 11 becomes action api.Point!stepStart, with actId sent as step and actState as
        // state. Type 12 becomes api.Error!setError, with errorType, errorCode and errorContent
        // sent as type, error_code and content.
        NativeBridge.OnLogData(11, "{\"actId\":5,\"actState\":1}");
        NativeBridge.OnLogData(12, "{\"errorType\":\"net\",\"errorCode\":\"504\",\"errorContent\":\"timeout\"}");
        // Posts are keyed by action because the test does not rely on the order in which the two
        // arrive.
        Map<String, Map<String, String>> byAction = postsAfter(before, 2).stream().collect(Collectors.toMap(p -> p.get("action"), p -> p));
        Map<String, String> step = byAction.get("api.Point!stepStart");
        assertEquals("5", step.get("step"));
        assertEquals("1", step.get("state"));
        // sign_ok is "true" when the local server accepted the post's signature.
        assertEquals("true", step.get("sign_ok"));
        assertEquals("101", step.get("gid"));
        assertEquals("1000", step.get("sdkid"));
        assertEquals("quanedex", step.get("channel"));
        // The key "verison" is spelled exactly as the server records it.
        assertEquals("1.0", step.get("verison"));
        Map<String, String> error = byAction.get("api.Error!setError");
        assertEquals("net", error.get("type"));
        assertEquals("504", error.get("error_code"));
        assertEquals("timeout", error.get("content"));
    }

    @Test
    public void logDataFiltersSendNothing() throws Exception {
        int before = server.logPosts().size();
        // Of these seven calls only the last produces a post, and its null actState is sent as
        // "0".
        NativeBridge.OnLogData(11, "{\"actId\":101}");
        NativeBridge.OnLogData(11, "{\"actId\":6,\"actState\":2}");
        NativeBridge.OnLogData(11, "{actId:");
        NativeBridge.OnLogData(11, "{\"actState\":1}");
        NativeBridge.OnLogData(12, "{\"errorType\":\"net\",\"errorContent\":\"no code\"}");
        NativeBridge.OnLogData(13, "{\"actId\":7}");
        NativeBridge.OnLogData(11, "{\"actId\":100,\"actState\":null}");
        // Waits for the one expected post, then checks that no other post arrived alongside it.
        List<Map<String, String>> posts = postsAfter(before, 1);
        assertEquals(1, posts.size());
        assertEquals("100", posts.get(0).get("step"));
        assertEquals("0", posts.get(0).get("state"));
        assertEquals("true", posts.get(0).get("sign_ok"));
    }

    @Test
    public void loginSuccessConnectsAndUnityGetsOnLogin() throws Exception {
        // The OnLogin message carries channel 1000, a 32-digit lowercase hex access_token and a
        // six-digit userid that matches getOpenAccountId. The most recent dialog must no longer be
        // showing once the answer has arrived.
        login("sdkx-token-1");
        JSONObject login = new JSONObject(lastToUnity("OnLogin"));
        assertEquals(1000, login.getInt("channel"));
        assertTrue(login.getString("access_token").matches("[0-9a-f]{32}"));
        assertTrue(login.getString("userid").matches("\\d{6}"));
        assertEquals(login.getString("userid"), bridge.getOpenAccountId());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // logoutSuccess and exitSuccess pass their JSON to Unity unchanged.
        bridge.logoutSuccess("{\"reason\":\"switch\"}");
        bridge.exitSuccess("{}");
        assertEquals("{\"reason\":\"switch\"}", lastToUnity("OnLogout"));
        assertEquals("{}", lastToUnity("OnExit"));
    }

    @Test
    public void connectErrorIsShownAsToast() {
        // An empty token produces the error toast, and Unity receives no OnLogin.
        bridge.loginSuccess("", "acc-7");
        TestSupport.waitForToast("missing sdkx_token");
        assertEquals(null, lastToUnity("OnLogin"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void localNotificationsAreScheduledAndShown() throws Exception {
        fromUnity(() -> {
            // The delay is given in seconds and scheduled in milliseconds. For example, 60 becomes
            // now + 60000 and 3600 becomes now + 3600000, each within 1000 ms.
            NativeBridge.OnLocalNotification(1, "{\"title\":\"Energy\",\"content\":\"Your energy is full\",\"delay\":60}");
            NativeBridge.OnLocalNotification(1, "{\"title\":\"Boss\",\"content\":\"The boss is back\",\"delay\":3600}");
        });
        shadowOf(Looper.getMainLooper()).idle();
        long now = System.currentTimeMillis();
        // The alarms are only checked after onDestroy, which is when the queued notifications are
        // handed to AlarmManager.
        bridge.onDestroy();
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(now + 60000, scheduled.get(0).getTriggerAtMs(), 1000);
        assertEquals(now + 3600000, scheduled.get(1).getTriggerAtMs(), 1000);

        // Firing only the second alarm must show only its notification, with Boss as the title and
        // its content as the text.
        alarms().fireAlarm(scheduled.get(1));
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Boss", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The boss is back", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void loginClearsQueuedAndScheduledNotifications() throws Exception {
        // The malformed first call adds nothing. A and B are scheduled at onDestroy, while C stays
        // queued, so only two alarms exist.
        NativeBridge.OnLocalNotification(1, "{\"title\":");
        NativeBridge.OnLocalNotification(1, "{\"title\":\"A\",\"content\":\"a\",\"delay\":60}");
        NativeBridge.OnLocalNotification(1, "{\"title\":\"B\",\"content\":\"b\",\"delay\":60}");
        shadowOf(Looper.getMainLooper()).idle();
        bridge.onDestroy();
        NativeBridge.OnLocalNotification(1, "{\"title\":\"C\",\"content\":\"c\",\"delay\":60}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().getScheduledAlarms().size());

        // Login cancels the scheduled alarms and also empties the queue, so the onDestroy after it
        // schedules nothing, not even C.
        login("sdkx-token-2");
        assertEquals(0, alarms().getScheduledAlarms().size());
        bridge.onDestroy();
        assertEquals(0, alarms().getScheduledAlarms().size());
    }
}
