/*
 * Drives ExampleShop screens under Robolectric against StandInBillingService, registered as the
 * service bound for Play's billing component, and checks the order of the listener calls each shop
 * records. Posted billing work runs only when a test idles the main looper, so every step that
 * expects a callback idles first, and idleFor moves the clock on for the ten-minute inventory
 * checks. Buys are answered through callOnActivityResult with the result code and intent that play
 * supplies.
 */
package com.dalrenex.billing;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.android.vending.billing.StandInBillingService;
import com.dalrenex.billing.errors.BillingErrors;
import com.dalrenex.billing.example.ExampleShop;
import com.dalrenex.billing.iab.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {
    private static final String PLAY_BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final Duration CHECK_INTERVAL = Duration.ofMinutes(10);
    // BillingActivity keeps the first screen's listener for the whole run
    private static ExampleShop firstShop;

    private Application application;
    private StandInBillingService play;
    private ActivityController<ExampleShop> controller;
    private ExampleShop shop;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        play = new StandInBillingService(application);
        // Every bindService for Play's component gets this one play object, so all shops in a test
        // talk to the same service.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "StandInBillingService"), play);
    }

    @After
    public void tearDown() {
        // Each test leaves its last shop in controller, and that shop is torn down here.
        controller.pause().stop().destroy();
    }

    private ActivityController<ExampleShop> startShop() {
        // setup() runs create, start and resume; idling then lets the connection and the posted
        // inventory query finish.
        ActivityController<ExampleShop> started = Robolectric.buildActivity(ExampleShop.class).setup();
        if (firstShop == null) firstShop = started.get();
        idle();
        return started;
    }

    private void openShop() {
        controller = startShop();
        shop = controller.get();
        // Clearing drops the setup calls, so a test sees only the calls it causes.
        shop.calls.clear();
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private void buy(String sku, boolean isSubs, String extraData) {
        shop.purchase(sku, isSubs, extraData);
        // The shop's purchase must use 99999, because handleActivityResult ignores an answer
        // carrying any other request code.
        assertEquals(99999, shadowOf(shop).getLastIntentSenderRequest().requestCode);
        // play's result code and intent are fed back as the buy screen's answer, and idling lets
        // the shop's follow-up work run.
        shadowOf(shop).callOnActivityResult(99999, play.buyResultCode(), play.buyAnswer());
        idle();
    }

    private static List<String> calls(String... calls) {
        return Arrays.asList(calls);
    }

    @Test
    public void setupRunsWhenTheShopResumes_andFailsWithoutPlaysBillingService() {
        controller = startShop();
        assertEquals(calls("disableUi", "onSetupStarted", "onSetupSucceeded", "onQueryInventorySucceeded", "enableUi"),
                controller.get().calls);
        controller.pause().stop().destroy();

        // With Play's bind action unbindable, bindService returns false, so setup fails
        // synchronously with code 3 and no inventory query follows.
        shadowOf(application).declareActionUnbindable(PLAY_BIND);
        controller = startShop();
        assertEquals(calls("disableUi", "onSetupStarted", "onSetupFailed"), controller.get().calls);
        assertEquals(3, controller.get().lastResult.getResponse());
    }

    @Test
    public void ownedItemWhoseSignatureDoesNotVerifyIsNotHandedOn() {
        // play, answering buys as paid, is asked for a buy intent before any shop opens. The test
        // then expects the inventory query to succeed without coins_100, since queryPurchases
        // leaves out any entry whose signature doesn't verify.
        play.answerBuysAsPaid(true);
        play.getBuyIntent(3, application.getPackageName(), "coins_100", "inapp", "");
        controller = startShop();
        ExampleShop shop = controller.get();
        assertEquals(calls("disableUi", "onSetupStarted", "onSetupSucceeded", "onQueryInventorySucceeded", "enableUi"),
                shop.calls);
        assertFalse(shop.lastInventory.hasPurchase("coins_100"));
    }

    @Test
    public void paidPurchaseIsRefusedByTheSignatureCheckAndCarriesItsSkuAndExtraData() {
        openShop();
        play.answerBuysAsPaid(true);
        buy("coins_100", false, "player-42");
        // The purchase is parsed before its signature is checked, so the -1003 failure still
        // carries the sku and the payload that were passed to purchase.
        assertEquals(calls("disableUi", "onPurchaseFailed", "enableUi"), shop.calls);
        assertEquals(-1003, shop.lastResult.getResponse());
        assertEquals("coins_100", shop.lastPurchase.getSku());
        assertEquals("player-42", shop.lastPurchase.getDeveloperPayload());
    }

    @Test
    public void purchaseErrors() {
        openShop();
        // Without answerBuysAsPaid the answer is a cancellation, which handleActivityResult turns
        // into -1005.
        buy("coins_100", false, "player-42");
        assertEquals(calls("disableUi", "onPurchaseFailed", "enableUi"), shop.calls);
        assertEquals(-1005, shop.lastResult.getResponse());

        play.answerBuysAsPaid(true);
        // After this paid buy, getBuyIntent refuses a second buy of coins_100 with 7.
        // launchPurchaseFlow posts that failure, which is why the test idles before checking.
        buy("coins_100", false, "");
        shop.calls.clear();
        shop.purchase("coins_100", false, "");
        idle();
        assertEquals(calls("disableUi", "onPurchaseFailed", "enableUi"), shop.calls);
        assertEquals(7, shop.lastResult.getResponse());

        // An empty sku is refused with an exception, before any callback.
        assertThrows(BillingErrors.InvalidSkuException.class, () -> shop.purchase("", false, ""));

        // The no_ads buy is launched and never answered, so its async flag stays held. The premium
        // buy then fails at once with -1012, with no idle and no enableUi.
        shop.purchase("no_ads", false, "");
        shop.calls.clear();
        shop.purchase("premium", true, "");
        assertEquals(calls("disableUi", "onPurchaseFailed"), shop.calls);
        assertEquals(-1012, shop.lastResult.getResponse());
    }

    private Purchase openShopAndBuyPaid(String sku) {
        openShop();
        play.answerBuysAsPaid(true);
        buy(sku, false, "");
        return shop.lastPurchase;
    }

    @Test
    public void consumedPurchaseIsNoLongerOwned() {
        Purchase bought = openShopAndBuyPaid("coins_100");
        shop.calls.clear();

        // The consume is posted; once the test idles, play's in-app purchase list is empty.
        shop.consume(bought);
        idle();
        assertEquals(calls("disableUi", "onConsumeSucceeded", "enableUi"), shop.calls);
        assertTrue(play.getPurchases(3, application.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
    }

    @Test
    public void consumeRefusals() {
        Purchase bought = openShopAndBuyPaid("coins_100");
        // The second consume comes before any idle, while the first still holds the async flag,
        // and is refused with -1012.
        shop.consume(bought);
        shop.consume(bought);
        assertEquals(-1012, shop.lastResult.getResponse());
        idle();
        // Once the first consume has finished, consuming the same purchase again reaches Play,
        // which answers 8; one more call follows onConsumeFailed.
        shop.consume(bought);
        idle();
        assertEquals("onConsumeFailed", shop.calls.get(shop.calls.size() - 2));
        assertEquals(8, shop.lastResult.getResponse());

        // A subscription is refused by consume's type check with -1010, before Play is called.
        buy("premium", true, "");
        shop.consume(shop.lastPurchase);
        idle();
        assertEquals(-1010, shop.lastResult.getResponse());

        // With buys not answered as paid, the test expects the next consume to fail with -1007,
        // consume's missing-token code.
        play.answerBuysAsPaid(false);
        buy("coins_100", false, "");
        shop.consume(shop.lastPurchase);
        idle();
        assertEquals(-1007, shop.lastResult.getResponse());

        shop.calls.clear();
        // A null purchase produces no listener call at all.
        shop.consume(null);
        idle();
        assertEquals(calls(), shop.calls);
    }

    private int inventoryChecks() {
        return Collections.frequency(shop.calls, "onQueryInventorySucceeded");
    }

    @Test
    public void inventoryIsCheckedEveryTenMinutesUnlessPaused() {
        openShop();
        // While the shop is resumed, each ten-minute wait triggers exactly one inventory check.
        shadowOf(getMainLooper()).idleFor(CHECK_INTERVAL);
        shadowOf(getMainLooper()).idleFor(CHECK_INTERVAL);
        assertEquals(2, inventoryChecks());

        // No check runs while the shop is paused. After it resumes, the next interval checks
        // again, and a buy in between doesn't stop the schedule.
        shop.pause();
        shadowOf(getMainLooper()).idleFor(CHECK_INTERVAL);
        assertEquals(2, inventoryChecks());
        shop.resume();
        shadowOf(getMainLooper()).idleFor(CHECK_INTERVAL);
        assertEquals(3, inventoryChecks());

        buy("coins_100", false, "");
        shadowOf(getMainLooper()).idleFor(CHECK_INTERVAL);
        assertEquals(4, inventoryChecks());
    }

    @Test
    public void closingHandsCallbacksBackAndALaterShopSetsUpAfresh() {
        ActivityController<ExampleShop> first = startShop();
        openShop();
        // Once the second shop is finished, a purchase on the first shop reaches firstShop with
        // disableUi, and nothing reaches the finished shop.
        shop.finish();
        firstShop.calls.clear();
        shop.calls.clear();
        first.get().purchase("coins_100", false, "");
        assertEquals(calls("disableUi"), firstShop.calls);
        assertEquals(calls(), shop.calls);

        first.pause().stop().destroy();
        // Destroying the first shop unbinds exactly one service connection, and its ten-minute
        // check no longer reaches firstShop.
        assertEquals(1, shadowOf(application).getUnboundServiceConnections().size());
        shadowOf(getMainLooper()).idleFor(CHECK_INTERVAL);
        assertEquals(calls("disableUi"), firstShop.calls);

        // A new shop runs the full setup again, and its own scheduled check then adds disableUi,
        // onQueryInventorySucceeded and enableUi.
        controller = startShop();
        shop = controller.get();
        shadowOf(getMainLooper()).idleFor(CHECK_INTERVAL);
        assertEquals(calls("disableUi", "onSetupStarted", "onSetupSucceeded", "onQueryInventorySucceeded", "enableUi",
                "disableUi", "onQueryInventorySucceeded", "enableUi"), shop.calls);
    }
}
