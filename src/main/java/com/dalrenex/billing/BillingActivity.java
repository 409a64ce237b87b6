/*
 * Abstract activity that ties every subclass to one static BillingManager shared by all instances.
 * onCreate caches the public key and listener in static fields, and the first onResume builds the
 * manager; every later onResume only points it at the current activity's listener. purchase,
 * consume, pause and resume forward to the manager, so they need onResume to have run first.
 * dispose tears the manager down, and the next onResume then builds a fresh one.
 */
package com.dalrenex.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalrenex.billing.iab.Purchase;

import java.util.ArrayList;

public abstract class BillingActivity extends Activity {
    /**
     * Null until the first onResume, and null again after dispose().
     */
    private static BillingManager manager;
    private final String tag = "INAPP_PURCHASE_ACTIVITY";
    /**
     * Holds the first non-null listener returned in any onCreate; finish() hands it back to the
     * manager.
     */
    private static BillingListener listener;
    private static boolean paused;
    private static String publicKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";

    /**
     * this method will return the public key
     * this will be used if no public key is set
     * @return
     */
    public abstract String getPublicKey();

    /**
     * the listener that receives all billing callbacks
     * @return
     */
    public abstract BillingListener getListener();

    /**
     * this method will return all skus to be verified
     * @return
     */
    public abstract ArrayList<String> getSkus();

    /**
     * starts the purchase flow for the given sku
     * @param sku
     * @param isSubs
     */
    public void purchase(String sku, boolean isSubs, String extraData){
        // Throws NullPointerException if called before onResume has created the manager, or after
        // dispose.
        manager.launchPurchase(this, sku, isSubs, extraData);
    }
    public void consume(Purchase purchase){
        manager.consume(purchase);
    }
    @Override
    public void finish() {
        Log.d("INAPP_PURCHASE", "onFinish()");
        try {
            // Replaces the listener that this activity's onResume set with the one cached at first
            // onCreate. The catch covers a manager that was never built or has been disposed.
            manager.setListener(listener);
        } catch (NullPointerException e){
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * you have to call this method when your app is destroying
     */
    protected void dispose(){
        manager.dispose();
        // Clearing the static reference makes the next onResume build a new manager, which creates
        // a new helper and runs setup again.
        manager = null;
    }

    /**
     * Prevent any background checks if the activity is on pause
     */
    public void pause(){
        Log.d(tag, "paused scheduled task paused");
        try {
            // Only sets the manager's cancel flag. The scheduled task keeps re-posting itself but
            // skips its inventory query while the flag is set.
            manager.cancel();
            paused = true;
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }

    /**
     * re-enables the background checks stopped by pause()
     */
    public void resume(){
        Log.d(tag, "paused scheduled task resumed");

        // Unlike pause(), there is no catch here, so this throws if the manager is null.
        manager.resume();
        paused = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any exception, including a null manager, is printed and swallowed, so the result never
        // reaches the base class in that case.
        try {
            if (manager.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }

            // delegate to the base class
            if (data != null) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass key is used only when the stored static key is empty. Once stored, that
        // value is kept for every later activity.
        if (publicKey.length() == 0) {
            publicKey = getPublicKey();
        }
        if (listener == null) {
            listener = getListener();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (manager == null){
            // Built once, with this activity's listener and skus. Later activities only swap the
            // listener on the next line, so their getSkus() is never consulted.
            manager = new BillingManager(getApplicationContext(), publicKey, getListener(), getSkus());
        }
        Log.d("INAPP_PURCHASE", "onResume()");
        // Each resume redirects all billing callbacks to the foreground activity's listener.
        manager.setListener(getListener());
    }
}
