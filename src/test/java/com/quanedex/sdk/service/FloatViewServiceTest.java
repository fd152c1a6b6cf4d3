/*
 * Tests FloatViewService's floating circle and menu by building the service with Robolectric and
 * reaching its private views and flags by field name through ReflectionHelpers. Helpers from
 * AccountsTest set up the login state (logged out with game info, a guest session, a bound
 * account, a Facebook login) and read back the token that the website button hands to the page it
 * starts. start creates the service and cancels its hiding timer. menuButton opens the menu with
 * one tap and returns a child of mFloatMenuLayout by one of the index constants. Website tests
 * check the token fields for each login type, and that a guest must bind an account first.
 */
package com.quanedex.sdk.service;

import static com.quanedex.cod.AccountsTest.PASSWORD;
import static com.quanedex.cod.AccountsTest.accessKey;
import static com.quanedex.cod.AccountsTest.answer;
import static com.quanedex.cod.AccountsTest.bindThroughDialogs;
import static com.quanedex.cod.AccountsTest.boundAccount;
import static com.quanedex.cod.AccountsTest.gameInfo;
import static com.quanedex.cod.AccountsTest.guestSession;
import static com.quanedex.cod.AccountsTest.nextStarted;
import static com.quanedex.cod.AccountsTest.sdk;
import static com.quanedex.cod.AccountsTest.token;
import static com.quanedex.cod.AccountsTest.unique;
import static com.quanedex.cod.TestSupport.latestToast;
import static com.quanedex.cod.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.quanedex.cod.AccountsTest;
import com.quanedex.cod.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** The floating button, its menu, and its website/pay button by login type. */
@RunWith(RobolectricTestRunner.class)
public class FloatViewServiceTest {
    /**
     * Child indexes in mFloatMenuLayout, as menuButton uses them.
     */
    private static final int FACEBOOK = 0, WEBSITE = 1, GIFTPACK = 2, SUPPORT = 3;
    private Application app;
    private FloatViewService service;

    @Before
    public void setUp() {
        app = AccountsTest.loggedOutWithGameInfo();
    }

    @Test
    public void circleShowsAsOverlayAndHidesAfterFiveSecondsClosingTheMenu() {
        // A service that is created and then destroyed is checked at the end, after the main
        // service has hidden: its circle is still not hidden, so destroying stops its timer.
        FloatViewService destroyed = Robolectric.buildService(FloatViewService.class).create().destroy().get();
        service = Robolectric.buildService(FloatViewService.class).create().get();
        long created = System.currentTimeMillis();
        ViewGroup layout = ReflectionHelpers.getField(service, "mFloatLayout");
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) layout.getLayoutParams()).type);
        View circle = ReflectionHelpers.getField(service, "mFloatCircleImgButton");
        assertEquals(R.drawable.sdk_btn_float_circle, shadowOf(circle.getBackground()).getCreatedFromResId());
        // The first tap opens the menu (2 children). When the flag turns true the circle has its
        // left-side drawable and the menu is closed (1 child), and a further tap opens the menu
        // again.
        circle.performClick();
        waitUntil(() -> ReflectionHelpers.<Boolean>getField(service, "mIsCircleViewHidden"));
        // More than 4 s have passed since creation, so the hiding comes from the timer and not
        // from the tap.
        assertTrue(System.currentTimeMillis() - created > 4000);
        assertEquals(R.drawable.sdk_btn_float_left, shadowOf(circle.getBackground()).getCreatedFromResId());
        assertEquals(1, layout.getChildCount());
        circle.performClick();
        assertEquals(2, layout.getChildCount());
        assertFalse(ReflectionHelpers.<Boolean>getField(destroyed, "mIsCircleViewHidden"));
    }

    @Test
    public void removeAllFloatViewTakesTheWindowAway() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        int shown = windows.getViews().size();
        start();
        service.removeAllFloatView();
        // removeAllFloatView brings the window manager's view count back to what it was before
        // start.
        assertEquals(shown, windows.getViews().size());
        service.onDestroy();
    }

    @Test
    public void menuOpensClosesAndOpensGameInfoAddresses() {
        // An empty giftpack_url makes the gift-pack button show the URL-unavailable toast instead
        // of starting a page.
        gameInfo(app).edit().putString("giftpack_url", "").commit();
        start();
        ViewGroup layout = ReflectionHelpers.getField(service, "mFloatLayout");
        View circle = ReflectionHelpers.getField(service, "mFloatCircleImgButton");
        circle.performClick();
        assertEquals(2, layout.getChildCount());
        circle.performClick();
        assertEquals(1, layout.getChildCount());

        menuButton(FACEBOOK).performClick();
        assertEquals(gameInfo(app).getString("facebook_url", null), nextStarted(app).getDataString());
        // Opening an address also closes the menu, so the next menuButton call taps it open again.
        assertEquals(1, layout.getChildCount());
        menuButton(GIFTPACK).performClick();
        assertEquals(app.getString(R.string.msg_url_unavailable), latestToast());
        menuButton(SUPPORT).performClick();
        assertEquals(gameInfo(app).getString("support_url", null), nextStarted(app).getDataString());
    }

    @Test
    public void websiteOpensWebsiteWithoutAccountOrPayIcon() throws Exception {
        start();
        // With nobody logged in, the website button opens website_url from game info.
        menuButton(WEBSITE).performClick();
        assertEquals(gameInfo(app).getString("website_url", null), nextStarted(app).getDataString());
        guestSession();
        // Once the guest session is set and _showWebPayIcon is false, the button opens the SDK's
        // default URL instead. The finally block sets the field back to true for later tests.
        ReflectionHelpers.setField(sdk(), "_showWebPayIcon", false);
        try {
            menuButton(WEBSITE).performClick();
            assertEquals(sdk().getDefaultUrl(), nextStarted(app).getDataString());
        } finally {
            ReflectionHelpers.setField(sdk(), "_showWebPayIcon", true);
        }
    }

    @Test
    public void websiteLogsNormalUserIn() throws Exception {
        String name = boundAccount();
        assertEquals(1001, answer(l -> sdk().login(name, PASSWORD, l)));
        JSONObject token = clickWebsiteForToken();
        assertEquals(name, token.getString("UserName"));
        assertEquals(PASSWORD, token.getString("Password"));
        // UserType is 1 for this normal account and 2 for a Facebook login. LoginPurpose is 0, and
        // ReturnUrl is the web pay URL with /Charge/Game/101 appended.
        assertEquals(1, token.getInt("UserType"));
        assertEquals(0, token.getInt("LoginPurpose"));
        assertEquals(sdk().getWebPayUrl() + "/Charge/Game/101", token.getString("ReturnUrl"));
    }

    @Test
    public void websiteMakesGuestBindFirst() throws Exception {
        guestSession();
        start();
        menuButton(WEBSITE).performClick();
        // A guest's tap first brings up a bind dialog as an application overlay. The token can
        // only be read once the service holds an access key.
        waitUntil(() -> accessKey(service) != null);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ShadowDialog.getLatestDialog().getWindow().getAttributes().type);
        String name = bindThroughDialogs();
        JSONObject token = token(nextStarted(app), accessKey(service));
        assertEquals(name, token.getString("UserName"));
        // After binding, the login type is 0 and the bound name is stored as userName in the user
        // info.
        assertEquals(0, sdk().getLoginType());
        assertEquals(name, AccountsTest.userInfo(app).getString("userName", null));
    }

    @Test
    public void websiteLogsFacebookUserIn() throws Exception {
        assertEquals(1001, answer(l -> sdk().facebookLogin(unique("fb"), "fb-token-5", l)));
        JSONObject token = clickWebsiteForToken();
        assertEquals("fb-token-5", token.getString("FacebookToken"));
        assertEquals(2, token.getInt("UserType"));
    }

    /** Starts the service as a game does; its 5 s hiding timer is stopped so that it cannot close the menu mid-test. */
    private void start() {
        service = Robolectric.buildService(FloatViewService.class).create().get();
        service.cancelTimer();
    }

    /** A button of the menu, opening the menu first with one tap on the circle. */
    private View menuButton(int index) {
        ViewGroup layout = ReflectionHelpers.getField(service, "mFloatLayout");
        View circle = ReflectionHelpers.getField(service, "mFloatCircleImgButton");
        circle.performClick();
        // menuButton asserts that the menu is open after its single tap, so it must only be called
        // while the menu is closed.
        assertEquals(2, layout.getChildCount());
        return ((ViewGroup) ReflectionHelpers.getField(service, "mFloatMenuLayout")).getChildAt(index);
    }

    private JSONObject clickWebsiteForToken() throws Exception {
        start();
        menuButton(WEBSITE).performClick();
        // The token is read from the intent the website button started, using the access key the
        // service holds at that moment.
        return token(nextStarted(app), accessKey(service));
    }
}
