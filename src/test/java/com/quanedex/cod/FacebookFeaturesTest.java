/*
 * Drives FacebookActivity under Robolectric, playing Facebook's share, invite and login screens
 * through TestSupport and checking what the server returned by server() records for each like,
 * share and invite sync. Most tests first call loadGameInfo, which initialises QuaneDexSDK and
 * waits until the QUANEDEX_GAME_INFO preferences hold activity_desc; assertions then read the
 * shared URL, app-link URL and description back from those preferences. open builds the activity
 * from the serverid, roleid and accountid extras. sync returns the single record for a kind and
 * account, so each syncing test uses its own account id. Other tests cover the empty-content and
 * no-network messages, the description page, the page link, closing, and the timed close when an
 * id is missing.
 */
package com.quanedex.cod;

import static com.quanedex.cod.TestSupport.answerFacebookLogin;
import static com.quanedex.cod.TestSupport.latestToast;
import static com.quanedex.cod.TestSupport.server;
import static com.quanedex.cod.TestSupport.startedForResult;
import static com.quanedex.cod.TestSupport.waitForToast;
import static com.quanedex.cod.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.CallbackManager;
import com.facebook.share.widget.LikeView;
import com.quanedex.sdk.QuaneDexSDK;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/** FacebookActivity's like, share and invite synced to the server, and its other buttons. */
@RunWith(RobolectricTestRunner.class)
public class FacebookFeaturesTest {

    @Test
    public void likeSyncsAndTheStoredFlagSkipsItOnLaterLaunches() {
        loadGameInfo();
        FacebookActivity activity = open("1", "like-role", "like-account");
        // The inner button of LikeView gets a bare ACTION_UP touch through touchUp. The activity
        // answers by starting Facebook's login screen, which answerFacebookLogin then answers as
        // fb-liker.
        touchUp(likeButton(activity));
        answerFacebookLogin(activity, "fb-liker", "like-token");
        waitForToast("success");

        // sync also asserts that there is exactly one like record for like-account, so a second
        // sync from this flow would fail here.
        Map<String, String> sync = sync("like", "like-account");
        assertEquals("1", sync.get("server_id"));
        assertEquals("like-role", sync.get("role_id"));
        assertEquals("fb-liker", sync.get("fb_user_id"));
        assertEquals("like-token", sync.get("token"));
        assertTrue(gameInfo().getBoolean("isLiked", false));

        // A second activity with the same ids starts no login screen when the like button is
        // touched. This shows that the stored isLiked flag, not the server, stops a repeat like.
        FacebookActivity later = open("1", "like-role", "like-account");
        touchUp(likeButton(later));
        assertNull(shadowOf(later).getNextStartedActivityForResult());
    }

    @Test
    public void shareOpensTheShareDialogThenLogsInAndSyncsThePost() {
        loadGameInfo();
        FacebookActivity activity = open("1", "share-role", "share-account");
        // share presses btnShare, answers the share dialog with post-1 and then the login that
        // follows it; the sync record then carries that post id as fb_post_id.
        share(activity, "post-1");
        waitForToast("success");
        assertEquals("post-1", sync("share", "share-account").get("fb_post_id"));
    }

    @Test
    public void aRepeatedSyncIsRefusedAndShown() {
        loadGameInfo();
        FacebookActivity activity = open("1", "repeat-role", "repeat-account");
        share(activity, "post-2");
        waitForToast("success");
        // The second share for the same account gets the already-synced toast. The count below
        // then confirms that the server kept only the record for post-2.
        share(activity, "post-3");
        waitForToast("already synced");
        assertEquals(1, server().facebookSyncs().stream().filter(s -> "repeat-account".equals(s.get("account_id"))).count());
    }

    @Test
    public void inviteLogsInOpensTheInviteDialogSyncsAndTracksTheEvent() {
        loadGameInfo();
        FacebookActivity activity = open("1", "invite-role", "invite-account");
        click(activity, "btnInvite");
        answerFacebookLogin(activity, "fb-inviter", "invite-token");
        // Invite asks for the login first, and only then starts the app-invite screen. The test
        // expects that screen with request code 10000 and the game info's applinkurl as its link.
        ShadowActivity.IntentForResult invite = startedForResult(activity, CallbackManager.ACTION_APP_INVITE);
        assertEquals(10000, invite.requestCode);
        assertEquals(gameInfo().getString("applinkurl", null), invite.intent.getStringExtra(CallbackManager.EXTRA_LINK));
        // RESULT_OK with didComplete true completes the invite. The activity then syncs with
        // fb_invited "1" and logs an af_invite event under the AppsFlyer tag.
        shadowOf(activity).receiveResult(invite.intent, Activity.RESULT_OK, new Intent().putExtra("didComplete", true));
        waitForToast("success");

        Map<String, String> sync = sync("invite", "invite-account");
        assertEquals("fb-inviter", sync.get("fb_user_id"));
        assertEquals("1", sync.get("fb_invited"));
        assertTrue(ShadowLog.getLogsForTag("AppsFlyer").stream().anyMatch(l -> l.msg.contains("af_invite")));
    }

    @Test
    public void emptyContentAndNoNetworkShowTheirMessagesInsteadOfFacebook() {
        FacebookActivity activity = open("1", "role", "account"); // no game info: no shared or app-link URL
        // With no game info the share and invite buttons each show their own empty-content toast.
        click(activity, "btnShare");
        assertEquals("Shared content is empty.", latestToast());
        click(activity, "btnInvite");
        assertEquals("Invite content is empty.", latestToast());

        // Game info is still missing here, yet both buttons now show the no-connection toast
        // rather than the empty-content one. So the network check comes before the content check.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        click(activity, "btnShare");
        assertEquals("No internet connection.", latestToast());
        click(activity, "btnInvite");
        assertEquals("No internet connection.", latestToast());
        // Without a network the like button starts no login screen either.
        touchUp(likeButton(activity));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void descriptionPageSliderAndCloseFollowTheGameInfo() {
        loadGameInfo();
        FacebookActivity activity = open("1", "role", "account");

        // The slider must hold one child for each of like.png, share.png and invite.png appended
        // to the SDK's image URL, matched by content description. Comparing as a set ignores their
        // order.
        String base = QuaneDexSDK.getInstance().getFacebookImageURL();
        ViewGroup slider = activity.findViewById(id(activity, "slider"));
        Set<String> slides = new HashSet<>();
        for (int i = 0; i < slider.getChildCount(); i++) slides.add(slider.getChildAt(i).getContentDescription().toString());
        assertEquals(Set.of(base + "like.png", base + "share.png", base + "invite.png"), slides);

        // btnDesc starts FacebookActivityDesc. The test builds that activity from the started
        // intent and checks that its WebView was given activity_desc as text/html through
        // loadDataWithBaseURL.
        click(activity, "btnDesc");
        Intent descIntent = shadowOf(activity).getNextStartedActivity();
        FacebookActivityDesc desc = Robolectric.buildActivity(FacebookActivityDesc.class, descIntent).setup().get();
        WebView web = desc.findViewById(id(desc, "webViewDesc"));
        ShadowWebView.LoadDataWithBaseURL html = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals(gameInfo().getString("activity_desc", null), html.data);
        assertEquals("text/html", html.mimeType);

        // The page button opens the facebook_page_url string resource in an ACTION_VIEW intent and
        // also finishes the activity. btnClose is therefore tried on a fresh activity.
        click(activity, "btnFbPageUrl");
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(activity.getString(R.string.facebook_page_url), page.getDataString());
        assertTrue(activity.isFinishing());

        FacebookActivity other = open("1", "role", "account");
        click(other, "btnClose");
        assertTrue(other.isFinishing());
    }

    @Test
    public void missingServerOrRoleIdShowsAMessageAndClosesAfterTwoSeconds() {
        FacebookActivity activity = open("1", null, "account");
        assertEquals("Server id or role id is empty.", latestToast());
        // the close is posted in onCreate; starting the screen already took a few frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        // The two idle steps bracket the posted delay: the activity is not finishing after 1900 ms
        // more, and it is finishing after a further 100 ms.
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    /** Plays the share dialog (posted as postId), then the login that follows it. */
    private static void share(FacebookActivity activity, String postId) {
        click(activity, "btnShare");
        ShadowActivity.IntentForResult dialog = startedForResult(activity, CallbackManager.ACTION_SHARE);
        // The share dialog's link must be the shared_url from game info; with no shared_url the
        // button toasts instead (see the empty-content test).
        assertEquals(gameInfo().getString("shared_url", null), dialog.intent.getStringExtra(CallbackManager.EXTRA_LINK));
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent().putExtra(CallbackManager.EXTRA_POST_ID, postId));
        // The activity asks for the login only after the dialog's answer, so the login is answered
        // last, as fb-sharer.
        answerFacebookLogin(activity, "fb-sharer", "share-token");
    }

    private static void loadGameInfo() {
        // Called only to start the server on TestSupport.PORT before init, so that the game info
        // init loads can be answered.
        server();
        QuaneDexSDK.getInstance().init(RuntimeEnvironment.getApplication());
        // waitUntil idles the main looper until activity_desc is stored, or fails after 10 s.
        waitUntil(() -> gameInfo().contains("activity_desc"));
    }

    private static SharedPreferences gameInfo() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("QUANEDEX_GAME_INFO", Context.MODE_PRIVATE);
    }

    private static FacebookActivity open(String serverId, String roleId, String accountId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookActivity.class)
                .putExtra("serverid", serverId).putExtra("roleid", roleId).putExtra("accountid", accountId);
        // setup runs the activity through create, start and resume. A null extra, as in the
        // missing-role test, is passed through as is.
        return Robolectric.buildActivity(FacebookActivity.class, intent).setup().get();
    }

    /** The one accepted sync of this kind for the account. */
    private static Map<String, String> sync(String kind, String accountId) {
        List<Map<String, String>> syncs = server().facebookSyncs().stream()
                .filter(s -> kind.equals(s.get("kind")) && accountId.equals(s.get("account_id"))).collect(Collectors.toList());
        // Exactly one matching record is required: none means the sync never reached the server,
        // and two means a repeat was accepted.
        assertEquals(1, syncs.size());
        return syncs.get(0);
    }

    private static View likeButton(FacebookActivity activity) {
        LikeView likeView = activity.findViewById(id(activity, "likeView"));
        // The clickable button is taken as the first child of LikeView's first child, so this
        // depends on the view tree LikeView builds.
        return ((ViewGroup) likeView.getChildAt(0)).getChildAt(0);
    }

    private static void touchUp(View view) {
        // The arguments are down time 0, event time 0, ACTION_UP, x 0, y 0 and meta state 0: a
        // lone up event with no preceding down.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static void click(Activity activity, String name) {
        activity.findViewById(id(activity, name)).performClick();
    }

    private static int id(Activity activity, String name) {
        // Ids are resolved by resource name at run time; getIdentifier returns 0 for a name it
        // does not know.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
