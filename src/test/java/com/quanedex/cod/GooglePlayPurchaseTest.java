/*
 * Tests PayActivity's Google Play purchase under Robolectric. playDevice installs a Play Store
 * package and routes the billing bind intent to a PlayBilling instance, and start builds
 * PayActivity from fixed order extras. The tests follow the lines logged under the QuaneDexSDK and
 * IabHelper tags as setup, the inventory query, the purchase and the consume run. A paid purchase
 * is answered by callOnActivityResult on request code 10001. The outcome is read from the server's
 * recorded order ids and from the tokens PlayBilling saw consumed. setUp starts the server,
 * initialises QuaneDexSDK and clears the log before each test.
 */
package com.quanedex.cod;

import static com.quanedex.cod.TestSupport.server;
import static com.quanedex.cod.TestSupport.waitForToast;
import static com.quanedex.cod.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.android.vending.billing.BillingStandIn;
import com.quanedex.sdk.QuaneDexSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** PayActivity's purchase through IabHelper, the billing stand-in and /order/sync. */
@RunWith(RobolectricTestRunner.class)
public class GooglePlayPurchaseTest {
    /**
     * The action and package of the billing bind intent; playDevice routes an intent with exactly
     * this pair to PlayBilling.
     */
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING = "com.android.vending";

    /** The payload PayActivity builds from the extras of start(). */
    private static final String PAYLOAD = "{\"server_id\":\"7\",\"account_id\":\"acc-1\",\"role_id\":\"r-9\","
            + "\"total_price\":\"6.99\",\"game_order_id\":\"g-42\",\"extension\":\"ext\"}";

    private Application app;

    /** The device's Play billing as the test plays it: owns the purchases given, gives a buy screen when asked to, records consumes. */
    private static class PlayBilling extends BillingStandIn {
        /**
         * owned is returned by getPurchases at every query. consumed is written by consumePurchase
         * and polled by waitUntil on the test thread, so a copy-on-write list lets those reads run
         * alongside the adds.
         */
        final List<String> owned = new ArrayList<>();
        final List<String> consumed = new CopyOnWriteArrayList<>();
        /**
         * While pays is false, getBuyIntent falls back to BillingStandIn's answer. The tests show
         * that this ends as User canceled, with no purchase screen launched.
         */
        boolean pays;
        String sku;
        String payload;

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // The requested sku and developer payload are kept, so that tests can compare them
            // with gem_60 and PAYLOAD.
            if (!pays) return super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            this.sku = sku;
            this.payload = developerPayload;
            Bundle answer = new Bundle();
            answer.putInt(RESPONSE_CODE, RESULT_OK);
            // The buy intent is a PendingIntent for the purchase action. Launching it is recorded
            // by Robolectric as an IntentSenderRequest, which the tests read back.
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            // The parent's bundle supplies the three lists. Each owned purchase adds one entry to
            // each list at the same index: its productId as the item, its JSON as the data and
            // "sig" as the signature.
            Bundle answer = super.getPurchases(apiVersion, packageName, type, continuationToken);
            for (String json : owned) {
                answer.getStringArrayList(ITEM_LIST).add(sku(json));
                answer.getStringArrayList(DATA_LIST).add(json);
                answer.getStringArrayList(SIGNATURE_LIST).add("sig");
            }
            return answer;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            consumed.add(purchaseToken);
            // The token is recorded before delegating, so a consume is seen even if the parent's
            // answer fails it.
            return super.consumePurchase(apiVersion, packageName, purchaseToken);
        }

        private static String sku(String json) {
            try {
                return new JSONObject(json).getString("productId");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server();
        QuaneDexSDK.getInstance().init(app);
        // Clearing the log keeps the exact-match log checks from seeing lines logged during init.
        ShadowLog.clear();
    }

    @Test
    public void withoutGooglePlayOrItsBillingServiceNothingIsBought() {
        // With no Play Store package, the error toast shows and nothing is bound. The button then
        // only logs that _mHelper cannot be null.
        Activity pay = start();
        waitForToast(app.getString(R.string.error_no_googleplay_installed));
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        pay.findViewById(R.id.imgbtn_google_pay).performClick();
        assertTrue(logged("payListener:_mHelper cannot be null."));

        // Play Store installed, but its billing service binds to nothing (null binder): setup fails, nothing is launched.
        shadowOf(app.getPackageManager()).installPackage(vending());
        pay = start();
        waitUntil(() -> logged("Fail onIabSetupFinished : Billing service unavailable on device."));
        pay.findViewById(R.id.imgbtn_google_pay).performClick();
        // No purchase screen is launched when setup failed; IabHelper refuses launchPurchaseFlow
        // instead.
        assertNull(shadowOf(pay).getLastIntentSenderRequest());
        assertTrue(logged("Fail onIabPurchaseFinished: IAB helper is not set up. Can't perform operation: launchPurchaseFlow"));
    }

    @Test
    public void googlePlayButtonBuysWithThePayloadAndSyncsTheOrder() throws Exception {
        PlayBilling billing = playDevice();
        billing.pays = true;
        Activity pay = start();
        // The button is pressed only after the inventory query has finished, because a purchase
        // launched earlier would overlap that async operation.
        waitUntil(() -> logged("Success onQueryInventoryFinished."));
        pay.findViewById(R.id.imgbtn_google_pay).performClick();

        ShadowActivity.IntentSenderRequest screen = shadowOf(pay).getLastIntentSenderRequest();
        // 10001 is the request code the answer must carry back through callOnActivityResult. The
        // sku comes from the productid extra.
        assertEquals(10001, screen.requestCode);
        assertEquals("gem_60", billing.sku);
        assertEquals(PAYLOAD, billing.payload);

        // nanoTime makes the order id new to the server on each run; the server refuses a repeated
        // one, as aRepeatedOrderIsConsumed shows.
        String orderId = "GPA." + System.nanoTime();
        answerPurchaseScreen(pay, purchase(orderId, "tok-paid", billing.payload), "sig");
        // The consume follows the server's answer to the sync, so once the token is consumed the
        // order id must already be recorded.
        waitUntil(() -> billing.consumed.contains("tok-paid"));
        assertTrue(server().orderIds().contains(orderId));
    }

    @Test
    public void unpaidEndIsLoggedAndNothingIsSynced() {
        PlayBilling billing = playDevice();
        Activity pay = start();
        waitUntil(() -> logged("Success onQueryInventoryFinished."));
        pay.findViewById(R.id.imgbtn_google_pay).performClick();
        // With pays false, no screen is launched and the purchase ends as cancelled.
        assertNull(shadowOf(pay).getLastIntentSenderRequest());
        assertTrue(logged("Fail onIabPurchaseFinished: User canceled."));

        // A purchase screen that is left without paying.
        billing.pays = true;
        pay = start();
        waitUntil(() -> logged("Success onQueryInventoryFinished."));
        // Clearing the log here means the Execute syncSalesOrder check below sees only lines from
        // this purchase attempt.
        ShadowLog.clear();
        pay.findViewById(R.id.imgbtn_google_pay).performClick();
        // RESULT_CANCELED with no data ends as User canceled: nothing is synced and nothing is
        // consumed.
        shadowOf(pay).callOnActivityResult(10001, Activity.RESULT_CANCELED, null);
        assertTrue(logged("Fail onIabPurchaseFinished: User canceled."));
        assertFalse(logged("Execute syncSalesOrder"));
        assertTrue(billing.consumed.isEmpty());
    }

    @Test
    public void ownedPurchasesAtStartAreSyncedAndConsumed() throws Exception {
        PlayBilling billing = playDevice();
        String orderId = "GPA." + System.nanoTime();
        // A purchase already owned when the activity starts is found by the inventory query. It is
        // shown with the consuming toast, synced and consumed without any button press.
        billing.owned.add(purchase(orderId, "tok-owned", PAYLOAD));
        start();
        waitForToast(app.getString(R.string.msg_consuming_product));
        waitUntil(() -> billing.consumed.contains("tok-owned"));
        assertTrue(server().orderIds().contains(orderId));
    }

    @Test
    public void aRepeatedOrderIsConsumed() throws Exception {
        String orderId = "GPA." + System.nanoTime();
        PlayBilling billing = playDevice();
        billing.owned.add(purchase(orderId, "tok-first", PAYLOAD));
        start();
        waitUntil(() -> billing.consumed.contains("tok-first"));

        // The same order id comes back with a new token. The server answers that the order is
        // already synced, and the purchase is consumed all the same.
        billing.owned.set(0, purchase(orderId, "tok-again", PAYLOAD));
        start();
        waitUntil(() -> logged("syncSalesOrder-Fail: order already synced"));
        waitUntil(() -> billing.consumed.contains("tok-again"));
    }

    @Test
    public void aServerErrorKeepsThePurchase() throws Exception {
        PlayBilling billing = playDevice();
        billing.pays = true;
        Activity pay = start();
        waitUntil(() -> logged("Success onQueryInventoryFinished."));
        pay.findViewById(R.id.imgbtn_google_pay).performClick();
        // Paid, but the screen's answer carries no signature: the server cannot verify it and answers 1003.
        answerPurchaseScreen(pay, purchase("GPA." + System.nanoTime(), "tok-unsigned", billing.payload), null);
        waitUntil(() -> logged("syncSalesOrder-Fail: cannot verify the purchase: no signature"));
        // No async consume is started after the server error, so the purchase stays owned.
        assertFalse(logged("IabHelper", "Starting async operation: consume"));
        assertTrue(billing.consumed.isEmpty());
    }

    @Test
    public void closeFinishesAndReleasesBilling() {
        playDevice();
        // The activity is kept in a controller so the test can destroy it. Clicking close only
        // finishes the activity, and the unbind is checked after destroy.
        ActivityController<PayActivity> controller = controller().setup();
        controller.get().findViewById(R.id.btnClose).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Exactly one service connection is unbound: the billing connection made in setup.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    private PlayBilling playDevice() {
        shadowOf(app.getPackageManager()).installPackage(vending());
        PlayBilling billing = new PlayBilling();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage(VENDING),
                new ComponentName(VENDING, "com.android.vending.billing.InAppBillingService"), billing);
        return billing;
    }

    private static PackageInfo vending() {
        PackageInfo info = new PackageInfo();
        info.packageName = VENDING;
        return info;
    }

    private Activity start() {
        return controller().setup().get();
    }

    private ActivityController<PayActivity> controller() {
        // The price goes in as a double, while every other extra is a string.
        Intent intent = new Intent(app, PayActivity.class)
                .putExtra("gameorderid", "g-42").putExtra("accountid", "acc-1").putExtra("serverid", "7")
                .putExtra("roleid", "r-9").putExtra("rolename", "Hero").putExtra("productid", "gem_60")
                .putExtra("productname", "60 gems").putExtra("price", 6.99).putExtra("extension", "ext");
        return Robolectric.buildActivity(PayActivity.class, intent);
    }

    private static String purchase(String orderId, String token, String payload) throws Exception {
        // Every purchase is for gem_60 in com.quanedex.cod with purchaseState 0; only the order
        // id, token and payload vary.
        return new JSONObject().put("orderId", orderId).put("packageName", "com.quanedex.cod").put("productId", "gem_60")
                .put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("developerPayload", payload)
                .put("purchaseToken", token).toString();
    }

    /** Plays the person on the Play purchase screen: paid. */
    private static void answerPurchaseScreen(Activity pay, String purchaseJson, String signature) {
        // RESPONSE_CODE 0 with RESULT_OK is a paid answer. A null signature, as
        // aServerErrorKeepsThePurchase passes, is put in as a null extra.
        Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchaseJson)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(pay).callOnActivityResult(10001, Activity.RESULT_OK, data);
    }

    private static boolean logged(String message) {
        return logged("QuaneDexSDK", message);
    }

    /**
     * Messages must match exactly; a line with extra text does not count.
     */
    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.equals(message)) return true;
        }
        return false;
    }
}
