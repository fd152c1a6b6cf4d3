package com.quanedex.cod;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.CallbackManager;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** What the tests share: the stand-in server on the settings' port, waiting for answers, Facebook's screens. */
public final class TestSupport {
    public static final int PORT = 18090;

    private TestSupport() {
    }

    public static StandInServer server() {
        return StandInServer.start(PORT);
    }

    /** Runs the main looper until the condition holds (answers come from other threads), or fails after 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a toast with this text. */
    public static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The next screen the activity started for a result; fails when there is none with the action. */
    public static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null || !action.equals(started.intent.getAction())) fail("no " + action + " screen started");
        return started;
    }

    /** Plays the person on Facebook's login screen: it answers with this user and token. */
    public static void answerFacebookLogin(Activity activity, String userId, String token) {
        ShadowActivity.IntentForResult login = startedForResult(activity, CallbackManager.ACTION_LOGIN);
        Intent data = new Intent().putExtra(CallbackManager.EXTRA_USER_ID, userId).putExtra(CallbackManager.EXTRA_ACCESS_TOKEN, token);
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);
    }
}
