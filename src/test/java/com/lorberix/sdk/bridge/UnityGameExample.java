/*
 * Runs a whole Unity-style game session on Robolectric and prints what each side receives instead
 * of asserting. It builds a game activity, initializes QuaneDexSDK with it, and gives
 * LorbeRixSdkBridge a GameChannel. It then steps through NativeBridge calls, bridge success
 * callbacks, a local notification, the QuaneDex screens and FloatViewService. The steps run in
 * order on one bridge singleton, one game activity and one server record. Between steps it idles
 * the main looper so posted work runs, or polls with TestSupport.waitUntil where the result comes
 * from another thread or the server.
 */
package com.lorberix.sdk.bridge;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.quanedex.cod.FacebookActivity;
import com.quanedex.cod.PayActivity;
import com.quanedex.cod.TestSupport;
import com.quanedex.sdk.QuaneDexSDK;
import com.quanedex.sdk.service.FloatViewService;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import standin.StandInServer;

/**
 * Plays the Unity game's part on Robolectric: its activity hands the bridge its own channel, its
 * scripts call NativeBridge, and it opens the QuaneDex screens. "Unity <- " lines are what the
 * UnityPlayer stand-in receives, "channel <- " lines what the game's channel gets. Run with
 * mvn -q test -Dtest=UnityGameExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /** The game's own channel: it prints each call it gets. */
    static class GameChannel implements SdkBridgeInterface {
        public void onInitSdk(Context context) { say("onInitSdk"); }
        public void onLogin() { say("onLogin"); }
        public void onLogout() { say("onLogout"); }
        public void onPay(String json) { say("onPay " + json); }
        public void onReport(String json) { say("onReport " + json); }
        public void onUserInterface(int type, String json) { say("onUserInterface " + type + " " + json); }
        public void onExit() { say("onExit"); }
        public void onGameStart() { say("onGameStart"); }
        public void onLogData(int type, String json) { say("onLogData " + type + " " + json); }
        public void onKeyDown(int type) { say("onKeyDown " + type); }

        /**
         * The suffix shows whether a channel call arrived on the main looper. Step 3 calls from a
         * separate thread, so any call the bridge does not move to the main thread prints with the
         * warning.
         */
        private static void say(String call) {
            System.out.println("channel <- " + call + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (not on the main thread!)"));
        }
    }

    @Test
    public void play() throws Exception {
        // Started first so that SDK init and the later log posts have a server to reach; step 5
        // reads its logPosts record.
        StandInServer server = TestSupport.server();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is initialized with the game activity before the bridge is fetched and given the
        // channel.
        QuaneDexSDK.getInstance().init(game);
        LorbeRixSdkBridge bridge = LorbeRixSdkBridge.getInstance();

        System.out.println("-- 1. initSdk reads the manifest's LORBERIX_* meta-data; 2. OnCDN");
        bridge.initSdk(new GameChannel(), game);
        NativeBridge.OnCDN();

        System.out.println("-- 3. the game's scripts call NativeBridge from Unity's thread; the channel gets them on the main thread");
        // The thread named "Unity" stands for the engine's script thread, so say() can tell these
        // calls apart from main-thread ones.
        Thread unity = new Thread(() -> {
            NativeBridge.OnStart();
            NativeBridge.OnLogin();
            NativeBridge.OnPay("{\"productid\":\"gem_60\",\"price\":0.99}");
            NativeBridge.OnReport("{\"roleid\":\"27\",\"level\":3}");
            NativeBridge.OnUserInterface(1, "{}");
            NativeBridge.OnKeyDown(4);
            NativeBridge.OnLogout();
            NativeBridge.OnExit();
        }, "Unity");
        unity.start();
        // join waits until every NativeBridge call has returned. idle then runs whatever they
        // posted to the main looper, so their channel lines print before step 4's header.
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("-- 4. OnUserInterface(10000) opens the download address");
        NativeBridge.OnUserInterface(10000, "{\"downloadurl\":\"http://dl.game-host.example/game.apk\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started activities. This prints the intent the bridge started
        // for the download address, or null if it started none.
        System.out.println("opened: " + shadowOf(game).getNextStartedActivity());

        System.out.println("-- 5. OnLogData(11) and (12) post to the log server");
        // The count before posting lets the loop print only the two new entries, subList(posts,
        // posts + 2); for example with 3 earlier posts it prints entries 3 and 4.
        int posts = server.logPosts().size();
        NativeBridge.OnLogData(11, "{\"actId\":5,\"actState\":1}");
        NativeBridge.OnLogData(12, "{\"errorType\":\"net\",\"errorCode\":\"504\",\"errorContent\":\"timeout\"}");
        // The log posts are sent off the test thread, so the test polls until at least two more
        // have arrived.
        TestSupport.waitUntil(() -> server.logPosts().size() >= posts + 2);
        for (Map<String, String> post : server.logPosts().subList(posts, posts + 2)) System.out.println("log server got: " + post);

        System.out.println("-- 6. the channel logged the player in (a QuaneDex guest): loginSuccess connects, Unity gets OnLogin");
        QuaneDexSDK.getInstance().guestLogin("unity-example-device", (code, result) -> System.out.println("QuaneDex guest login: " + code));
        // The guest login answers through its callback, so the test polls until the SDK holds a
        // user id before using it.
        TestSupport.waitUntil(() -> QuaneDexSDK.getInstance().getUserId() != null);
        String accountId = QuaneDexSDK.getInstance().getUserId();
        bridge.loginSuccess("sdkx-" + accountId, accountId);
        // The bridge's message to Unity shows up as a log entry under the tag "Unity". Waiting for
        // the one starting "Sdk.OnLogin(" confirms loginSuccess reached the game before logout is
        // reported.
        TestSupport.waitUntil(() -> ShadowLog.getLogsForTag("Unity").stream().anyMatch(log -> log.msg.startsWith("Sdk.OnLogin(")));
        bridge.logoutSuccess("{}");
        bridge.exitSuccess("{}");

        System.out.println("-- 7. OnLocalNotification queues, onDestroy schedules, the alarm shows it");
        NativeBridge.OnLocalNotification(1, "{\"title\":\"Energy\",\"content\":\"Your energy is full\",\"delay\":60}");
        shadowOf(Looper.getMainLooper()).idle();
        // The notification queued in the previous step has a delay of 60. onDestroy is the call
        // expected to turn it into an alarm, which the next line counts.
        bridge.onDestroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        System.out.println("alarms scheduled: " + alarms.getScheduledAlarms().size());
        // get(0) throws if onDestroy scheduled nothing. fireAlarm sends the alarm's pending
        // intent, and the following idle lets its receiver post the notification.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        for (Notification n : shadowOf((NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE) + " - " + n.extras.getString(Notification.EXTRA_TEXT));
        }

        System.out.println("-- the game opens the QuaneDex screens with their extras");
        // Clears earlier toasts so show() reports only the toast the screen itself raised.
        ShadowToast.reset();
        game.startActivity(new Intent(game, PayActivity.class).putExtra("gameorderid", "order-1").putExtra("accountid", accountId)
                .putExtra("serverid", "1").putExtra("roleid", "27").putExtra("rolename", "Hero").putExtra("productid", "gem_60")
                .putExtra("productname", "60 gems").putExtra("price", 0.99).putExtra("extension", "{}"));
        // The recorded intent is fed to buildActivity so PayActivity starts with exactly the
        // extras the game put on it.
        show(Robolectric.buildActivity(PayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get());
        game.startActivity(new Intent(game, FacebookActivity.class).putExtra("serverid", "1").putExtra("roleid", "27_mol_xuanyou_ios_1")
                .putExtra("accountid", accountId));
        show(Robolectric.buildActivity(FacebookActivity.class, shadowOf(game).getNextStartedActivity()).setup().get());
        // Counting the window manager's views before the service starts lets the difference
        // afterwards count only the views the service added.
        ShadowWindowManagerImpl windows = Shadow.extract(game.getSystemService(Context.WINDOW_SERVICE));
        int shown = windows.getViews().size();
        game.startService(new Intent(game, FloatViewService.class));
        // The service is built from the recorded start intent, created, then given one start
        // command with flags 0 and start id 1.
        Robolectric.buildService(FloatViewService.class, shadowOf(game).getNextStartedService()).create().startCommand(0, 1);
        System.out.println("FloatViewService added " + (windows.getViews().size() - shown) + " floating view(s) to the window manager");
    }

    /** Prints the screen's views that have an id, and the toast it showed. */
    private static void show(Activity screen) {
        StringBuilder views = new StringBuilder();
        // The recursive walk appends the entry name of each visible view with an app id.
        ids(screen.getWindow().getDecorView(), views);
        String toast = ShadowToast.getTextOfLatestToast();
        System.out.println(screen.getClass().getSimpleName() + " shows" + views + (toast == null ? "" : "; toast: " + toast));
        // Reset after printing so the next screen's toast is not taken for this one's.
        ShadowToast.reset();
    }

    private static void ids(View view, StringBuilder out) {
        // A hidden view ends the walk for its whole subtree, so children of a hidden group are
        // never listed.
        if (view.getVisibility() != View.VISIBLE) return;
        // getId() > 0 drops views without an id (NO_ID is -1). A top byte of 0x7f marks ids from
        // the app's own resources, so framework and generated ids are skipped and
        // getResourceEntryName can resolve the name. Disabled views get " (off)".
        if (view.getId() > 0 && view.getId() >>> 24 == 0x7f) {
            out.append(' ').append(view.getResources().getResourceEntryName(view.getId())).append(view.isEnabled() ? "" : " (off)");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) ids(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
