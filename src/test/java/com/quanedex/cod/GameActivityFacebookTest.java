/*
 * Exercises GameActivity's Facebook buttons under Robolectric. Each test clicks a button on the
 * activity held in game, answers the Facebook login or app-invite screen it starts, and checks
 * toasts, lines logged under the QuaneDexSDK tag and started intents. Share and like tests expect
 * a login that asks only for publish_actions before anything is posted. The posted item is then
 * read back from the log or through a Graph request. The invite test builds a fresh activity for
 * each answer, because each answer finishes the activity.
 */
package com.quanedex.cod;

import static com.quanedex.cod.TestSupport.answerFacebookLogin;
import static com.quanedex.cod.TestSupport.latestToast;
import static com.quanedex.cod.TestSupport.startedForResult;
import static com.quanedex.cod.TestSupport.waitForToast;
import static com.quanedex.cod.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** GameActivity's Facebook demo (photo and link shares, invite, like view, user like). */
@RunWith(RobolectricTestRunner.class)
public class GameActivityFacebookTest {

    /**
     * JUnit creates a new test instance for each test method, so each test gets its own set-up
     * GameActivity.
     */
    private final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

    @Test
    public void sharePhotoLogsInForPublishPostsThePhotoAndFetchesThePostBack() throws Exception {
        click("btnSharePhoto");
        assertPublishLogin();
        answerFacebookLogin(game, "fb-photo", "photo-token");

        waitForToast("FB Share Successful");
        // The activity logs the fetched post as JSON, and loggedJson picks the first log line that
        // starts with "{". The post id begins with the user id and an underscore, as in fb-photo_.
        waitUntil(() -> loggedJson() != null);
        JSONObject post = loggedJson();
        assertTrue(post.getString("id").startsWith("fb-photo_"));
        assertTrue(post.getString("caption").startsWith("We all feel special"));
        assertEquals("http://www.google.com", post.getString("url"));
    }

    @Test
    public void sharePhotoLogsAFailedFetchOfThePost() {
        click("btnSharePhoto");
        answerFacebookLogin(game, "fb-photo-lost", "photo-token");
        // Clearing the current access token right after the login leaves the later fetch of the
        // post without a token. The test then waits for its failure to be logged as the text null.
        AccessToken.setCurrentAccessToken(null);
        waitForToast("FB Share Successful");
        waitUntil(() -> ShadowLog.getLogsForTag("QuaneDexSDK").stream().anyMatch(l -> l.msg.equals("null")));
    }

    @Test
    public void shareLinkPostsTheLinkOnlyAfterTheLogin() throws Exception {
        click("btnShareLink");
        ShadowActivity.IntentForResult login = startedForResult(game, CallbackManager.ACTION_LOGIN);
        // A cancelled login posts nothing: after the looper is idled there is still no toast.
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(latestToast());

        click("btnShareLink");
        assertPublishLogin();
        answerFacebookLogin(game, "fb-link", "link-token");
        waitForToast("FB Share Successful");

        // The post id is taken as the first log line that begins with the user id and an
        // underscore. The test then fetches that id itself with a GET Graph request and checks its
        // link field.
        String postId = ShadowLog.getLogsForTag("QuaneDexSDK").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("fb-link_")).findFirst().get();
        JSONObject[] post = new JSONObject[1];
        new GraphRequest(AccessToken.getCurrentAccessToken(), postId, null, HttpMethod.GET,
                response -> post[0] = response.getJSONObject()).executeAsync();
        waitUntil(() -> post[0] != null);
        assertEquals("http://www.google.com", post[0].getString("link"));
    }

    @Test
    public void inviteToastsAndFinishesOnSuccessCancelAndError() {
        // Each call builds its own activity, since every outcome ends with the activity finishing.
        invite(Activity.RESULT_OK, new Intent().putExtra("didComplete", true), "Invitation Sent Successfully!");
        invite(Activity.RESULT_CANCELED, null, "Cancelled");
        invite(Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_ERROR_MESSAGE, "refused"), "FB Invite Error");
    }

    @Test
    public void likeViewLogsInForPublishAndUserLikeOpensFacebookActivity() {
        game.findViewById(id("like_view")).performClick();
        assertPublishLogin();
        answerFacebookLogin(game, "fb-like", "like-token");
        assertTrue(ShadowLog.getLogsForTag("QuaneDexSDK").stream().anyMatch(l -> l.msg.equals("Like>>getUserId: fb-like")));

        click("btnUserLike");
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("serverid"));
        assertEquals("27_mol_xuanyou_ios_1", started.getStringExtra("roleid"));
    }

    private void invite(int resultCode, Intent data, String toast) {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        activity.findViewById(id("btnInvite")).performClick();
        ShadowActivity.IntentForResult invite = startedForResult(activity, CallbackManager.ACTION_APP_INVITE);
        assertEquals("https://fb.me/YOUR_APP_LINK_ID", invite.intent.getStringExtra(CallbackManager.EXTRA_LINK));
        shadowOf(activity).receiveResult(invite.intent, resultCode, data);
        assertEquals(toast, latestToast());
        // Success, cancel and error each end with the activity finishing.
        assertTrue(activity.isFinishing());
    }

    private void assertPublishLogin() {
        Intent login = shadowOf(game).peekNextStartedActivityForResult().intent;
        // peek leaves the login intent in the queue, so answerFacebookLogin can still take it
        // afterwards with getNextStartedActivityForResult.
        assertEquals(Collections.singletonList("publish_actions"), login.getStringArrayListExtra(CallbackManager.EXTRA_PERMISSIONS));
    }

    /** The post GameActivity fetched back and logged as JSON, or null. */
    private static JSONObject loggedJson() {
        return ShadowLog.getLogsForTag("QuaneDexSDK").stream().filter(l -> l.msg.startsWith("{")).findFirst()
                .map(l -> {
                    try {
                        return new JSONObject(l.msg);
                    } catch (JSONException e) {
                        // A log line that starts with "{" but does not parse fails the test,
                        // rather than being treated as no post.
                        throw new AssertionError(e);
                    }
                }).orElse(null);
    }

    private void click(String name) {
        game.findViewById(id(name)).performClick();
    }

    private int id(String name) {
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }
}
