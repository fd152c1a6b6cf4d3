/*
 * Tests LoginActivity's login paths and the game info it stores, GameActivity's logout and
 * PayActivity's web-pay hand-off. The static helpers are shared with FloatViewServiceTest. setUp
 * gives each test the same start: server running, no SDK or Facebook session, SDK initialized and
 * game info stored. Tests click views, then check the QuaneDexSDK singleton, the USER_INFO and
 * QUANEDEX_GAME_INFO preferences, and the next started intent. SDK answers arrive asynchronously,
 * so answer, nextStarted and waitUntil poll for them. Web-pay checks decrypt the auto-login token
 * with the key read from PayActivity by reflection.
 */
package com.quanedex.cod;

import static com.quanedex.cod.TestSupport.answerFacebookLogin;
import static com.quanedex.cod.TestSupport.latestToast;
import static com.quanedex.cod.TestSupport.waitForToast;
import static com.quanedex.cod.TestSupport.waitUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.quanedex.sdk.BindUserParams;
import com.quanedex.sdk.QuaneDexSDK;
import com.quanedex.sdk.SDKCallbackListener;
import com.quanedex.sdk.utils.DesUtils;
import com.quanedex.sdk.utils.DeviceUuidFactory;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** LoginActivity and the game info it stores, GameActivity's logout and PayActivity's web pay. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    /**
     * One password for every account the tests make; at 8 characters it passes the bind dialog's 6
     * to 20 length checks.
     */
    public static final String PASSWORD = "secret66";
    private Application app;

    @Before
    public void setUp() {
        app = loggedOutWithGameInfo();
    }

    @Test
    public void launcherStoresGameInfo() {
        // Clearing first means the wait below passes only once launching LoginActivity has stored
        // the game info again.
        gameInfo(app).edit().clear().commit();
        launch(null);
        waitUntil(() -> gameInfo(app).contains("fb_pageid"));
        for (String key : new String[] {"facebook_url", "website_url", "giftpack_url", "support_url", "shared_url", "applinkurl",
                "like_activity", "share_activity", "invite_activity", "like_imageName", "share_imageName", "invite_imageName", "activity_desc"}) {
            assertTrue(key, gameInfo(app).contains(key));
        }
        assertTrue(gameInfo(app).getBoolean("like_activity", false));
        assertEquals("100000000000101", gameInfo(app).getString("fb_pageid", null));
    }

    @Test
    public void normalLoginKeepsSessionAndOpensGame() throws Exception {
        String name = boundAccount();
        LoginActivity login = launch(null);
        type(login, R.id.txt_username, name);
        type(login, R.id.txt_password, PASSWORD);
        ((CheckBox) login.findViewById(R.id.chk_autologin)).setChecked(true);
        login.findViewById(R.id.btn_login).performClick();
        assertOpened(GameActivity.class, nextStarted(app));
        // Across these tests login type 0 is a named account, 1 a guest, 2 Facebook and -1 no
        // session.
        assertEquals(0, sdk().getLoginType());
        assertEquals(name, sdk().getUserName());
        assertEquals(PASSWORD, sdk().getPassword());
        SharedPreferences user = userInfo(app);
        assertTrue(user.getBoolean("isSavedUser", false));
        assertTrue(user.getBoolean("isAutoLogin", false));
        assertEquals(name, user.getString("userName", null));
        // The saved password is DES-encrypted with the key "QuaneDexSDK", so it is decrypted
        // before comparing.
        assertEquals(PASSWORD, new DesUtils("QuaneDexSDK").decrypt(user.getString("password", "")));
        assertEquals(0, user.getInt("loginType", -1));
    }

    @Test
    public void guestLoginUsesDeviceIdAndOpensGame() {
        LoginActivity login = launch(null);
        login.findViewById(R.id.btn_guest_login).performClick();
        assertOpened(GameActivity.class, nextStarted(app));
        // A guest's id is this device's UUID, as DeviceUuidFactory gives it.
        String deviceId = new DeviceUuidFactory(app).getDeviceUuid().toString();
        assertEquals(1, sdk().getLoginType());
        assertEquals(deviceId, sdk().getGuestId());
        assertNotNull(sdk().getUserId());
        assertEquals(1, userInfo(app).getInt("loginType", -1));
        assertEquals(deviceId, userInfo(app).getString("guestId", null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void facebookLoginOpensGame() {
        LoginActivity login = launch(null);
        login.findViewById(R.id.btn_facebook_login).performClick();
        // The Facebook button starts LoginManager's login intent. answerFacebookLogin then hands
        // the login result back to the activity.
        assertEquals(CallbackManager.ACTION_LOGIN, shadowOf(app).getNextStartedActivity().getAction());
        answerFacebookLogin(login, unique("fb"), "fb-token-9");
        assertOpened(GameActivity.class, nextStarted(app));
        assertEquals(2, sdk().getLoginType());
        assertEquals("fb-token-9", sdk().getFacebookAccessToken());
        assertEquals(2, userInfo(app).getInt("loginType", -1));
    }

    @Test
    public void loginFormShowsEmptyFieldsAndRefusals() {
        LoginActivity login = launch(null);
        login.findViewById(R.id.btn_login).performClick();
        // Both fields empty and, next, a password missing give the same local error before
        // anything is sent.
        assertEquals(app.getString(R.string.error_no_username_pwd), latestToast());
        ShadowToast.reset();
        type(login, R.id.txt_username, unique("nobody"));
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.error_no_username_pwd), latestToast());
        type(login, R.id.txt_password, "wrong-password");
        login.findViewById(R.id.btn_login).performClick();
        // A wrong password is refused by the server, so its toast arrives later and is awaited
        // rather than read at once.
        waitForToast("wrong user name or password");
        assertEquals(-1, sdk().getLoginType());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void savedUserLogsInByItselfOnlyWithAutoLogin() throws Exception {
        String name = boundAccount();
        // Writes the saved-user preferences that a checked auto-login leaves, so the next launch
        // should log in with no clicks.
        userInfo(app).edit().putBoolean("isSavedUser", true).putBoolean("isAutoLogin", true).putString("userName", name)
                .putString("password", new DesUtils("QuaneDexSDK").encrypt(PASSWORD)).putInt("loginType", 0).commit();
        launch(null);
        assertOpened(GameActivity.class, nextStarted(app));
        assertEquals(name, sdk().getUserName());

        sdk().logout();
        userInfo(app).edit().putBoolean("isAutoLogin", false).commit();
        // With the game info cleared, the wait below proves the form finished its start-up work
        // before the test checks that no screen was opened.
        gameInfo(app).edit().clear().commit();
        LoginActivity form = launch(null);
        assertEquals(name, text(form, R.id.txt_username));
        assertEquals(PASSWORD, text(form, R.id.txt_password));
        waitUntil(() -> gameInfo(app).contains("website_url"));
        assertEquals(-1, sdk().getLoginType());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logoutEndsSessionAndAutoLogin() throws Exception {
        guestSession();
        // Auto-login is switched on here so the test can see logout turn it off.
        userInfo(app).edit().putBoolean("isSavedUser", true).putBoolean("isAutoLogin", true).putInt("loginType", 1).commit();
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        game.findViewById(R.id.btnLogout).performClick();
        Intent started = shadowOf(game).getNextStartedActivity();
        assertOpened(LoginActivity.class, started);
        // LoginActivity is launched with the intent GameActivity sent, so whatever the logout put
        // on it takes effect.
        LoginActivity login = launch(started);
        assertEquals(-1, sdk().getLoginType());
        assertNull(sdk().getUserId());
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(userInfo(app).getBoolean("isAutoLogin", true));
        assertFalse(((CheckBox) login.findViewById(R.id.chk_autologin)).isChecked());
        assertFalse(login.isFinishing());
    }

    @Test
    public void webPayLogsNormalUserIn() throws Exception {
        String name = boundAccount();
        // 1001 is the answer code these tests treat as success.
        assertEquals(1001, answer(l -> sdk().login(name, PASSWORD, l)));
        PayActivity pay = startPay();
        pay.findViewById(R.id.imgbtn_website_pay).performClick();
        JSONObject token = token(nextStarted(app), accessKey(pay));
        assertEquals(name, token.getString("UserName"));
        assertEquals(PASSWORD, token.getString("Password"));
        assertEquals(1, token.getInt("UserType"));
        // roleid and productid come from payIntent(); the return address points the web page at
        // buying that product.
        assertEquals(sdk().getWebPayUrl() + "/Charge/buy?gameid=101&roleid=27&productid=gem_100", token.getString("ReturnUrl"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void webPayMakesGuestBindFirst() throws Exception {
        guestSession();
        PayActivity pay = startPay();
        pay.findViewById(R.id.imgbtn_website_pay).performClick();
        // A guest cannot pay on the web, so the click first leads through the bind dialogs. The
        // token checked next carries the newly bound name.
        String name = bindThroughDialogs();
        JSONObject token = token(nextStarted(app), accessKey(pay));
        assertEquals(name, token.getString("UserName"));
        assertEquals(PASSWORD, token.getString("Password"));
        // After binding, the session counts as a named account, with the password saved encrypted.
        assertEquals(0, userInfo(app).getInt("loginType", -1));
        assertEquals(PASSWORD, new DesUtils("QuaneDexSDK").decrypt(userInfo(app).getString("password", "")));
        assertEquals(1001, answer(l -> sdk().login(name, PASSWORD, l)));
    }

    @Test
    public void webPayLogsFacebookUserIn() throws Exception {
        assertEquals(1001, answer(l -> sdk().facebookLogin(unique("fb"), "fb-token-7", l)));
        PayActivity pay = startPay();
        pay.findViewById(R.id.imgbtn_website_pay).performClick();
        JSONObject token = token(nextStarted(app), accessKey(pay));
        assertEquals("fb-token-7", token.getString("FacebookToken"));
        assertEquals(2, token.getInt("UserType"));
    }

    @Test
    public void webPayWithoutAccessKeySaysUnavailable() {
        // Built without waiting for the access key, so the click happens before PayActivity holds
        // one and must show the unavailable message.
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent()).setup().get();
        pay.findViewById(R.id.imgbtn_website_pay).performClick();
        assertEquals(app.getString(R.string.msg_googlepay_unavailable), latestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // ---- helpers, shared with FloatViewServiceTest

    public static QuaneDexSDK sdk() {
        return QuaneDexSDK.getInstance();
    }

    public static String unique(String prefix) {
        // nanoTime in base 36 keeps names from repeating between tests that share server state.
        return prefix + Long.toString(System.nanoTime(), 36);
    }

    /** No session, the SDK's settings read and the game info stored, as after a start of the app. */
    public static Application loggedOutWithGameInfo() {
        // Order matters: the server must run before init, and both the SDK and Facebook sessions
        // are cleared before init reads settings. The wait ends once init has stored the game
        // info.
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        sdk().logout();
        LoginManager.getInstance().logOut();
        sdk().init(app);
        waitUntil(() -> gameInfo(app).contains("website_url"));
        return app;
    }

    public static SharedPreferences gameInfo(Application app) {
        return app.getSharedPreferences("QUANEDEX_GAME_INFO", 0);
    }

    public static SharedPreferences userInfo(Application app) {
        return app.getSharedPreferences("USER_INFO", 0);
    }

    private LoginActivity launch(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void assertOpened(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Waits for the next screen the app opens. */
    public static Intent nextStarted(Application app) {
        // getNextStartedActivity removes the intent it returns, so the polled value is kept in the
        // one-element array; a lambda cannot assign a local.
        Intent[] next = {null};
        waitUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    public interface Call {
        @SuppressWarnings("rawtypes")
        void with(SDKCallbackListener listener) throws Exception;
    }

    /** Makes an SDK call and waits for its answer code. */
    @SuppressWarnings("unchecked")
    public static int answer(Call call) throws Exception {
        // A code of 0 counts as no answer yet; the first nonzero state the listener gets ends the
        // wait.
        int[] code = {0};
        call.with((state, result) -> code[0] = state);
        waitUntil(() -> code[0] != 0);
        return code[0];
    }

    /** Logs a new guest in and saves its id as LoginActivity does. */
    public static String guestSession() throws Exception {
        String guestId = unique("guest-");
        assertEquals(1001, answer(l -> sdk().guestLogin(guestId, l)));
        // Saves the guest id where LoginActivity keeps it, so later screens find the same guest.
        userInfo(RuntimeEnvironment.getApplication()).edit().putString("guestId", guestId).commit();
        return guestId;
    }

    /** A named account, made as the app makes one: a guest bound to a user name; logged out after. */
    public static String boundAccount() throws Exception {
        // The game id, guest id, name, password and mail bind the new guest to a named account on
        // the server.
        BindUserParams params = new BindUserParams();
        params.set_gameId("101");
        params.set_uniqueId(guestSession());
        params.set_userName(unique("user"));
        params.set_password(PASSWORD);
        params.set_email("player@example.com");
        assertEquals(1001, answer(l -> sdk().bindGuestUser(RuntimeEnvironment.getApplication(), params, l)));
        // Logged out so callers start without a session and log in with the returned name
        // themselves.
        sdk().logout();
        return params.get_userName();
    }

    /** Answers the bind prompt, fills the bind dialog wrongly in each way it checks, then rightly; returns the user name. */
    public static String bindThroughDialogs() {
        Application app = RuntimeEnvironment.getApplication();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.lbl_webpay_bind_message), ((TextView) prompt.findViewById(R.id.sdk_dialog_message)).getText().toString());
        prompt.findViewById(R.id.sdk_dialog_positiveButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first prompt's positive button must close it and open the bind dialog in its place.
        assertTrue(dialog.isShowing() && !prompt.isShowing());
        // long21 has 21 characters, one past the 20 limit. "abcde" and "12345" have 5, one short
        // of 6.
        String name = unique("bound"), mail = "player@example.com", long21 = "abcdefghij0123456789x";
        // Each row is name, password, mail and the message expected. The long address has 52
        // characters and must fail the mail length check.
        Object[][] wrong = {
            {"", PASSWORD, mail, R.string.error_no_username_pwd},
            {"abcde", PASSWORD, mail, R.string.error_username_less6},
            {long21, PASSWORD, mail, R.string.error_username_more20},
            {name, "", mail, R.string.error_no_username_pwd},
            {name, "12345", mail, R.string.error_password_less6},
            {name, long21, mail, R.string.error_password_more20},
            {name, PASSWORD, "", R.string.msg_bind_no_emailaddress},
            {name, PASSWORD, "player-at-example.com", R.string.error_invalid_email},
            {name, PASSWORD, "p234567890123456789012345678901234567890@example.com", R.string.msg_email_length_invalid},
        };
        for (Object[] w : wrong) {
            // Reset so latestToast reports only this row's message. The dialog must stay open
            // after each refusal.
            ShadowToast.reset();
            fill(dialog, (String) w[0], (String) w[1], (String) w[2]);
            assertEquals(app.getString((Integer) w[3]), latestToast());
            assertTrue(dialog.isShowing());
        }
        // Valid fields submit the bind. Its result is awaited by the caller, for example through
        // nextStarted.
        fill(dialog, name, PASSWORD, mail);
        return name;
    }

    private static void fill(Dialog dialog, String name, String password, String mail) {
        ((EditText) dialog.findViewById(R.id.txt_dialog_username)).setText(name);
        ((EditText) dialog.findViewById(R.id.txt_dialog_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.txt_dialog_email)).setText(mail);
        dialog.findViewById(R.id.sdk_dialog_positiveButton).performClick();
    }

    /** The auto-login address's token: URL-encoded Base64 of the AES (ECB) encrypted JSON, decrypted with the access key. */
    public static JSONObject token(Intent view, String accessKey) throws Exception {
        Uri uri = view.getData();
        // Scheme, authority and path are compared without the query, which holds the token.
        assertEquals(sdk().getWebPayUrl() + "/Account/autologin", uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The access key's UTF-8 bytes form the AES key, so Cipher.init rejects a key that is not
        // 16, 24 or 32 bytes.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(accessKey.getBytes(UTF_8), "AES"));
        // getQueryParameter already URL-decodes, so the plain Base64 decoder gets the ciphertext
        // directly.
        return new JSONObject(new String(cipher.doFinal(Base64.getDecoder().decode(uri.getQueryParameter("token"))), UTF_8));
    }

    private Intent payIntent() {
        return new Intent(app, PayActivity.class).putExtra("serverid", "1").putExtra("roleid", "27").putExtra("productid", "gem_100");
    }

    /** Starts PayActivity as a game does and waits until it holds the web access key. */
    private PayActivity startPay() {
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, payIntent()).setup().get();
        // Waits until PayActivity's access key field is set, since web pay needs it.
        waitUntil(() -> accessKey(pay) != null);
        return pay;
    }

    public static String accessKey(Object payOrService) {
        // Reads the private field mAccessKey by reflection from whichever object is passed, a
        // PayActivity or the service.
        return ReflectionHelpers.getField(payOrService, "mAccessKey");
    }
}
