/*
 * A BillingActivity that supplies a public key, the skus coins_100 and no_ads, and a listener. The
 * listener records each callback's name in calls and prints it with its result and purchase. Tests
 * read calls, lastResult, lastPurchase and lastInventory to check what the billing layer reported.
 */
package com.dalrenex.billing.example;

import com.dalrenex.billing.BillingActivity;
import com.dalrenex.billing.BillingListener;
import com.dalrenex.billing.iab.IabResult;
import com.dalrenex.billing.iab.Inventory;
import com.dalrenex.billing.iab.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * a game's shop screen: its listener prints each billing callback
 */
public class ExampleShop extends BillingActivity {
    /**
     * The tests clear this between steps, so its order shows only one step's calls.
     */
    public final List<String> calls = new ArrayList<>();
    public IabResult lastResult;
    public Purchase lastPurchase;
    public Inventory lastInventory;

    private final BillingListener listener = new BillingListener() {
        private void print(String call, IabResult result, Purchase purchase) {
            calls.add(call);
            // A null result or purchase keeps the previous value, so lastPurchase still holds the
            // last purchase after calls such as enableUi.
            lastResult = result != null ? result : lastResult;
            lastPurchase = purchase != null ? purchase : lastPurchase;
            System.out.println(call + (result != null ? " " + result : "") + (purchase != null ? " " + purchase : ""));
        }

        public void onSetupStarted() { print("onSetupStarted", null, null); }
        public void onSetupSucceeded() { print("onSetupSucceeded", null, null); }
        public void enableUi() { print("enableUi", null, null); }
        public void disableUi() { print("disableUi", null, null); }
        public void onSetupFailed(IabResult result) { print("onSetupFailed", result, null); }
        public void onPurchaseSucceeded(IabResult result, Purchase purchase) { print("onPurchaseSucceeded", result, purchase); }
        public void onConsumeFailed(Purchase purchase, IabResult result) { print("onConsumeFailed", result, purchase); }
        public void onConsumeSucceeded(Purchase purchase, IabResult result) { print("onConsumeSucceeded", result, purchase); }
        public void onQueryInventoryFailed(IabResult result, boolean isFromSetup) { print("onQueryInventoryFailed", result, null); }
        public void onExpectPurchaseResponse(Purchase purchase) { print("onExpectPurchaseResponse", null, purchase); }
        public void onPurchaseFailed(IabResult result, Purchase purchase) { print("onPurchaseFailed", result, purchase); }

        public void onQueryInventorySucceeded(IabResult result, Inventory products, boolean isFromSetup) {
            // Only this callback sets lastInventory; isFromSetup is ignored.
            lastInventory = products;
            print("onQueryInventorySucceeded", result, null);
        }
    };

    @Override
    public String getPublicKey() {
        return "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";
    }

    @Override
    public BillingListener getListener() {
        return listener;
    }

    @Override
    public ArrayList<String> getSkus() {
        return new ArrayList<>(Arrays.asList("coins_100", "no_ads"));
    }

    @Override
    protected void onDestroy() {
        // dispose runs before super.onDestroy; the tests expect destroying a shop to unbind its
        // service connection.
        dispose();
        super.onDestroy();
    }
}
