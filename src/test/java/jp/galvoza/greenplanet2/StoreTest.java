/*
 * Tests StoreManager end to end through MainActivity, with a PlayBillingStandIn bound as Play's
 * billing service. The store may answer from other threads through its Listener, so each event is
 * queued as text and next() waits up to 10 s for it; every test first sees the connection event.
 * Products and owned items are seeded on App.billing, and purchase results are fed back through
 * onActivityResult with request code 1001. Each answer is followed by a check of getLastError().
 */
package jp.galvoza.greenplanet2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayBillingStandIn;

import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.galvoza.os.iab.Payment;
import jp.galvoza.os.iab.Product;
import jp.galvoza.os.iab.StoreManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Passed with owned items and purchase results; the tests need it only to fail verification.
     */
    private static final String SIGNATURE = "c2lnbmVkIGJ5IHBsYXk=";

    /** The game side: records what the store tells it, in order. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final StoreManager.Listener game = new StoreManager.Listener() {
        @Override public void onServiceConnected(boolean canMakePayments) { events.add("connected " + canMakePayments); }
        @Override public void onServiceDisconnected() { events.add("disconnected"); }
        @Override public void onStoreFetchProductsRequest() { events.add("fetched"); }
        @Override public void onStoreRestore() { events.add("restored"); }
        @Override public void onStorePurchase() { events.add("purchase"); }
        @Override public void onStoreConsume(String productId) { events.add("consumed " + productId); }
    };

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private StoreManager store;

    /**
     * Binds play, installs game as the listener and requires the first event to be a successful
     * connection, so later next() calls see only each test's own events.
     */
    private void launch(PlayBillingStandIn play) throws InterruptedException {
        controller = App.launch(play, game);
        activity = controller.get();
        store = activity.getStoreManager();
        assertEquals("connected true", next());
    }

    private void launch() throws InterruptedException {
        launch(new PlayBillingStandIn(RuntimeEnvironment.getApplication()));
    }

    private String next() throws InterruptedException {
        // poll rather than take, so a store that never answers fails the test after 10 s instead
        // of hanging it.
        String event = events.poll(10, TimeUnit.SECONDS);
        assertNotNull("the store did not answer", event);
        return event;
    }

    private Product fetchOne(String productId) throws Exception {
        store.fetchProducts(new String[] {productId});
        assertEquals("fetched", next());
        // Returns the first fetched product, for passing to purchase.
        return store.getAvailableProducts().get(0);
    }

    /** Waits up to 10 s for a purchase thread that tells the listener nothing. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 1000 x 10 ms = 10 s; on timeout it returns quietly and the assertions that follow report
        // the failure.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }

    /** Waits until the purchase thread has opened the store's purchase screen. */
    private IntentSenderRequest purchaseScreen() throws InterruptedException {
        waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        return shadowOf(activity).getLastIntentSenderRequest();
    }

    /** The purchase screen's result, as Play returns it. */
    private String finishPurchase(int resultCode, Object responseCode, String data, String signature) throws InterruptedException {
        Intent result = new Intent();
        Bundle extras = new Bundle();
        extras.putString("INAPP_PURCHASE_DATA", data);
        extras.putString("INAPP_DATA_SIGNATURE", signature);
        // A Long goes in with putLong; anything else must be an Integer, so the tests can give
        // RESPONSE_CODE either type.
        if (responseCode instanceof Long) {
            extras.putLong("RESPONSE_CODE", (Long) responseCode);
        } else {
            extras.putInt("RESPONSE_CODE", (Integer) responseCode);
        }
        // Sent through MainActivity, so the result reaches the store the way the purchase screen's
        // result would.
        activity.onActivityResult(1001, resultCode, result.putExtras(extras));
        return next();
    }

    @Test
    public void connectsAtLaunchAndUnbindsOnDestroy() throws Exception {
        launch();
        assertTrue(store.canMakePayments());

        controller.destroy();
        // onDestroy deactivates the store, which leaves exactly one service connection unbound.
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void fetchesTheProductsTheStoreHolds() throws Exception {
        launch();
        App.billing.addProduct("seeds");
        App.billing.addProduct("water");

        // gold isn't held by the store, so only seeds and water come back.
        store.fetchProducts(new String[] {"seeds", "gold", "water"});
        assertEquals("fetched", next());
        ArrayList<Product> products = store.getAvailableProducts();
        assertEquals(2, products.size());
        assertEquals("seeds", products.get(0).getProductIdentifier());
        assertEquals("water", products.get(1).getProductIdentifier());
        assertEquals(StoreManager.BILLING_RESPONSE_RESULT_OK, store.getLastError());
    }

    @Test
    public void fetchReportsTheStoresErrorCode() throws Exception {
        final ArrayList<Bundle> answers = new ArrayList<>();
        Bundle unavailable = new Bundle();
        unavailable.putLong("RESPONSE_CODE", StoreManager.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE);
        answers.add(unavailable);
        answers.add(new Bundle());
        // Answers the two fetches in turn from answers, first the error code, then the empty
        // Bundle.
        launch(new PlayBillingStandIn(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                return answers.remove(0);
            }
        });

        store.fetchProducts(new String[] {"seeds"});
        assertEquals("fetched", next());
        // The fetched event comes even on failure; only getLastError tells the fetch failed.
        assertEquals(StoreManager.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE, store.getLastError());
        // Neither a code nor a list.
        store.fetchProducts(new String[] {"seeds"});
        assertEquals("fetched", next());
        assertEquals(StoreManager.IAB_BAD_RESPONSE, store.getLastError());
    }

    @Test
    public void restoreWithNothingOwnedOrUnverifiedItems() throws Exception {
        launch();
        store.restore();
        assertEquals("restored", next());
        assertTrue(store.getProductsRestored().isEmpty());
        assertEquals(StoreManager.BILLING_RESPONSE_RESULT_OK, store.getLastError());

        // The app's key can't verify what Play signed.
        App.billing.addOwned("seeds", "token-1", SIGNATURE);
        store.restore();
        assertEquals("restored", next());
        assertTrue(store.getProductsRestored().isEmpty());
        assertEquals(StoreManager.IAB_VERIFICATION_FAILED, store.getLastError());
    }

    @Test
    public void purchaseOpensThePurchaseScreenAndItsResultIsVerified() throws Exception {
        launch();
        App.billing.addProduct("seeds");
        // purchase works on a thread, so the test waits for the screen instead of expecting it at
        // once.
        store.purchase(activity, fetchOne("seeds"), 1001, "payload");

        IntentSenderRequest screen = purchaseScreen();
        assertNotNull(screen);
        assertEquals(1001, screen.requestCode);
        String data = "{\"productId\":\"seeds\",\"purchaseToken\":\"token-1\"}";
        // A well-formed RESULT_OK with response 0 still reports purchase, but verification fails,
        // so nothing is recorded and no purchased ID is set.
        assertEquals("purchase", finishPurchase(Activity.RESULT_OK, 0L, data, SIGNATURE));
        assertEquals(StoreManager.IAB_VERIFICATION_FAILED, store.getLastError());
        assertTrue(store.getProductsPurchased().isEmpty());
        assertNull(store.getPurchasedID());
    }

    @Test
    public void purchaseResultsOtherThanASignedPurchase() throws Exception {
        launch();
        App.billing.addProduct("seeds");
        store.purchase(activity, fetchOne("seeds"), 1001, "payload");
        assertNotNull(purchaseScreen());

        // Every result fires purchase and the error tells them apart: RESULT_CANCELED gives
        // IAB_USER_CANCELLED, a non-zero response passes through as the error, OK with 0 but no
        // data gives IAB_UNKNOWN_ERROR, and a null Intent gives IAB_BAD_RESPONSE.
        assertEquals("purchase", finishPurchase(Activity.RESULT_CANCELED, StoreManager.BILLING_RESPONSE_RESULT_USER_CANCELED, null, null));
        assertEquals(StoreManager.IAB_USER_CANCELLED, store.getLastError());
        assertEquals("purchase", finishPurchase(Activity.RESULT_OK, StoreManager.BILLING_RESPONSE_RESULT_ERROR, null, null));
        assertEquals(StoreManager.BILLING_RESPONSE_RESULT_ERROR, store.getLastError());
        assertEquals("purchase", finishPurchase(Activity.RESULT_OK, 0, null, null));
        assertEquals(StoreManager.IAB_UNKNOWN_ERROR, store.getLastError());
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("purchase", next());
        assertEquals(StoreManager.IAB_BAD_RESPONSE, store.getLastError());
    }

    @Test
    public void ownedOrUnknownProductsOpenNoScreen() throws Exception {
        launch();
        App.billing.addProduct("seeds");
        App.billing.addOwned("seeds", "token-1", SIGNATURE);

        // seeds is already owned, so purchase answers at once with OK and the owned ID, opening no
        // screen.
        store.purchase(activity, fetchOne("seeds"), 1001, "payload");
        assertEquals("purchase", next());
        assertEquals(StoreManager.BILLING_RESPONSE_RESULT_OK, store.getLastError());
        assertEquals("seeds", store.getPurchasedID());

        store.purchase(activity, new Product("{\"productId\":\"gold\"}"), 1001, "payload");
        // gold isn't in the store; the thread sets ITEM_UNAVAILABLE without telling the listener,
        // so the test polls getLastError.
        waitUntil(() -> store.getLastError() != StoreManager.BILLING_RESPONSE_RESULT_OK);
        assertEquals(StoreManager.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, store.getLastError());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void consumeUsesUpTheOwnedItem() throws Exception {
        launch();
        // addOwned returns the purchase data JSON it stored, which Payment parses for the product
        // and token.
        String data = App.billing.addOwned("seeds", "token-1", SIGNATURE);

        // Consuming succeeds for an item whose signature fails verification on restore, and
        // afterwards both lists are empty.
        store.consume(new Payment(data, SIGNATURE));
        assertEquals("consumed seeds", next());
        assertTrue(store.getProductsPurchased().isEmpty());
        assertTrue(store.getProductsRestored().isEmpty());
        // Nothing is owned any more, so nothing fails verification.
        store.restore();
        assertEquals("restored", next());
        assertEquals(StoreManager.BILLING_RESPONSE_RESULT_OK, store.getLastError());
    }
}
