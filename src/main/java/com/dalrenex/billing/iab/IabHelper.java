/*
 * Talks to Google Play's billing service through a bound IInAppBillingService. startSetup binds
 * it, and the service field is set just before the setup listener runs, so every other call needs
 * setup to have got that far. queryInventoryAsync and consumeAsync post their work to the main
 * looper. launchPurchaseFlow calls Play at once and keeps the request code, item type and listener
 * in fields until handleActivityResult gets Play's answer. All three take the single async flag
 * first, and dispose sets a flag that silences posted work and later connection callbacks.
 */
package com.dalrenex.billing.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * the client of Google Play's in-app billing service (API 3).
 * Every purchase's signature is verified with the public key: one that doesn't verify is never reported as owned
 * or bought. One async operation runs at a time; its listener is called on the main thread.
 */
public class IabHelper {
    /**
     * 0 and 3 are Play's codes, and 3 is also built here when binding fails; the negative codes
     * are built only by this class, for failures found on its own side of the call.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_INVALID_CONSUMPTION = -1010;

    /**
     * Item types as Play's API names them; consume accepts only inapp, so subscriptions are never
     * consumable.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * API 3 of Play's billing service, and the keys of the Bundles and Intent extras it answers
     * with.
     */
    private static final int API_VERSION = 3;
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private final String logTag = "IabHelper";
    private final Context context;
    private final String base64PublicKey;
    /**
     * Posted work and the listeners it calls run on the main thread, after the posting method has
     * returned.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    /**
     * Set once by dispose and never cleared; posted runnables and the connection callback check it
     * before doing anything.
     */
    private boolean disposed = false;
    /**
     * Null until onServiceConnected and again after a disconnect or dispose; the operations call
     * it directly, so they assume setup has connected.
     */
    private IInAppBillingService service;
    /**
     * Kept so dispose can unbind; null when binding failed or after dispose.
     */
    private ServiceConnection serviceConnection;

    // the async operation running, or null
    private String asyncOperation;

    // the purchase flow waiting for Play's answer
    private int requestCode;
    /**
     * Read in handleActivityResult to give the Purchase its type and to decide isConsumable.
     */
    private String purchasingItemType;
    /**
     * Non-null only while a launched purchase waits for its answer; handleActivityResult and the
     * send failure clear it, so each answer is delivered once.
     */
    private PurchaseListener purchaseListener;

    public interface BaseListener {
    }

    public interface SetupListener extends BaseListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener extends BaseListener {
        /**
         * isFromSetup and isScheduledTask are not read here; queryInventoryAsync hands them back
         * to the listener exactly as it was given them.
         */
        void onQueryInventoryFinished(IabResult result, Inventory inventory, boolean isFromSetup, boolean isScheduledTask);
    }

    public interface PurchaseListener extends BaseListener {
        /**
         * @param isConsumable whether the item is an in-app item, which can be consumed
         */
        void onPurchaseFinished(IabResult result, Purchase purchase, boolean isConsumable);
    }

    public interface ConsumeListener extends BaseListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * thrown when an async operation is asked for while another one runs
     */
    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }

    public IabHelper(Context context, String base64PublicKey) {
        // The application context is used both to bind and to unbind, so the same context does
        // both even when an Activity is passed in.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    /**
     * binds Google Play's billing service and asks whether it supports in-app billing
     */
    public void startSetup(final SetupListener listener) {
        // The connection is stored before binding so that dispose can unbind it later.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored: service stays null and the
                // setup listener is never called.
                if (disposed) return;
                logDebug("Billing service connected.");
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Only inapp support is checked; any code other than 0 goes to the listener as
                    // it came, so 3 gives a failed IabResult with response 3.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                listener.onSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // The connection stays bound; a later onServiceConnected on it sets the service
                // again and runs the setup listener once more.
                service = null;
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false there is nothing to unbind, so the field is cleared and
        // the listener hears code 3 synchronously, before startSetup returns.
        if (!context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            serviceConnection = null;
            listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * queries the owned in-app items and subscriptions; the listener gets the ones whose signature verifies
     */
    public void queryInventoryAsync(final InventoryListener listener, final boolean isFromSetup,
                                    final boolean isScheduledTask) throws AsyncInProgressException {
        // Throws before anything is posted when another operation holds the flag; the flag stays
        // set until the posted run ends.
        flagStartAsync("refresh inventory");
        handler.post(new Runnable() {
            @Override
            public void run() {
                // After dispose the runnable stops here, and the listener is never called.
                if (disposed) return;
                Inventory inventory = new Inventory();
                // One Inventory collects both types. Subscriptions are queried only when the
                // in-app query succeeded; on a failure the listener gets that result along with
                // any in-app items added before it.
                IabResult result = queryPurchases(inventory, ITEM_TYPE_INAPP);
                if (result.isSuccess()) {
                    result = queryPurchases(inventory, ITEM_TYPE_SUBS);
                }
                // The flag is cleared before the listener runs, so the listener can start the next
                // operation itself.
                flagEndAsync();
                listener.onQueryInventoryFinished(result, inventory, isFromSetup, isScheduledTask);
            }
        });
    }

    /**
     * Fills the inventory page by page: each getPurchases call may return a continuation token,
     * and the loop repeats with it until the token is null or empty. For example, a first page
     * ending in a token and a second with none take two calls. A page code other than 0, a
     * RemoteException or purchase JSON that won't parse ends the query with that result, and items
     * added from earlier entries stay in the inventory.
     */
    private IabResult queryPurchases(Inventory inventory, String itemType) {
        String continuationToken = null;
        try {
            do {
                Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    return new IabResult(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> purchases = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
                // The data and signature lists are paired by index. An entry is added only when
                // its signature verifies, keyed by sku, so a later entry with the same sku
                // replaces an earlier one.
                for (int i = 0; i < purchases.size(); i++) {
                    if (verifyPurchase(purchases.get(i), signatures.get(i))) {
                        inventory.addPurchase(new Purchase(itemType, purchases.get(i), signatures.get(i)));
                    } else {
                        Log.w(logTag, "Purchase signature verification FAILED, not adding item: " + purchases.get(i));
                    }
                }
                continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continuationToken));
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * starts Play's buy screen for result; its answer goes to handleActivityResult
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final PurchaseListener listener,
                                   String developerPayload, boolean isSubs) throws AsyncInProgressException {
        // After a successful launch this flag stays held; only handleActivityResult clears it, so
        // no other operation can start while the buy screen is open.
        flagStartAsync("launchPurchaseFlow");
        String itemType = isSubs ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
        IabResult result;
        try {
            // getBuyIntent's code picks the path: 0 launches the buy screen, and anything else
            // becomes the failure result below, so 7 gives an IabResult with response 7.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType,
                    developerPayload);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // The pending flow's state is stored before the launch, so an answer delivered to
                // handleActivityResult finds it in place.
                this.requestCode = requestCode;
                purchasingItemType = itemType;
                purchaseListener = listener;
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (IntentSender.SendIntentException e) {
            // With the listener cleared, a later handleActivityResult for this request code
            // returns false instead of answering a flow that never started.
            purchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow.");
        }
        // Every failure path ends the async flag before it reports the failure.
        flagEndAsync();
        // the caller learns of the failure after launchPurchaseFlow has returned, as of any other answer
        final IabResult failure = result;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is skipped if dispose ran before the post was handled; a failure
                // has no purchase and is never consumable.
                if (!disposed) listener.onPurchaseFinished(failure, null, false);
            }
        });
    }

    /**
     * hands Play's answer to the purchase flow's listener
     *
     * @return true when the result was the answer to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for an answer with another request code, and for one that arrives with no
        // flow pending: already answered, failed to send, or after dispose.
        if (requestCode != this.requestCode || purchaseListener == null) return false;
        PurchaseListener listener = purchaseListener;
        // The pending listener is taken and cleared first, so a repeated answer returns false and
        // the listener is called only once.
        purchaseListener = null;
        flagEndAsync();

        boolean isConsumable = ITEM_TYPE_INAPP.equals(purchasingItemType);
        // A null data counts as a bad response; data without a RESPONSE_CODE extra counts as 0.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra(INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(INAPP_DATA_SIGNATURE);
        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked first and wins over any code in data, giving -1005.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            // Other failures keep Play's code when it isn't 0; a RESULT_OK answer with code 0 but
            // no purchase data becomes -1002.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
                    "Problem purchasing item.");
        } else {
            try {
                // The Purchase is parsed before its signature is checked, so a purchase that fails
                // verification still reaches the listener under -1003, carrying its sku and
                // payload.
                purchase = new Purchase(purchasingItemType, purchaseData, signature);
                result = verifyPurchase(purchaseData, signature)
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku " + purchase.getSku());
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        // Called synchronously from handleActivityResult, unlike the posted listener calls of the
        // other operations.
        listener.onPurchaseFinished(result, purchase, isConsumable);
        return true;
    }

    /**
     * asks Play to consume an owned in-app item
     */
    public void consumeAsync(final Purchase purchase, final ConsumeListener listener) throws AsyncInProgressException {
        // The flag is taken at once; Play is called only when the main looper runs the posted
        // work.
        flagStartAsync("consume");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disposed) return;
                IabResult result = consume(purchase);
                flagEndAsync();
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    private IabResult consume(Purchase purchase) {
        // Both checks run before Play is called: a subscription gets -1010, and a purchase with an
        // empty token gets -1007.
        if (!ITEM_TYPE_INAPP.equals(purchase.getItemType())) {
            return new IabResult(IABHELPER_INVALID_CONSUMPTION,
                    "Items of type '" + purchase.getItemType() + "' can't be consumed.");
        }
        if (TextUtils.isEmpty(purchase.getToken())) {
            return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing a token for sku: " + purchase.getSku());
        }
        try {
            // Play's code is passed through unchanged, and only 0 counts as success.
            int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
            return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                    ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
        } catch (RemoteException e) {
            return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming: " + purchase);
        }
    }

    /**
     * unbinds Play's billing service; no listener is called after this
     */
    public void dispose() {
        logDebug("Disposing.");
        // Set before unbinding, so any runnable already posted and any connection callback still
        // to come find it and return.
        disposed = true;
        // Unbinds only after a successful bind; a second dispose finds the field null and skips
        // this step.
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
            serviceConnection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /**
     * RSA (SHA1withRSA) signature of the purchase JSON, checked with the public key
     */
    private boolean verifyPurchase(String signedData, String signature) {
        // A missing data or signature fails at once, before the key is touched.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(logTag, "Purchase verification failed: missing data or signature.");
            return false;
        }
        try {
            // The key is decoded and built again on every call. A key or signature that Base64
            // can't decode throws IllegalArgumentException, which is caught below as a failed
            // check.
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(logTag, "Purchase verification failed: " + e);
            return false;
        }
    }

    /**
     * synchronized makes the check and the set one step; the running operation's name goes into
     * the message of the exception.
     */
    private synchronized void flagStartAsync(String operation) throws AsyncInProgressException {
        if (asyncOperation != null) {
            throw new AsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    /**
     * Clears the flag whatever operation holds it, so each caller must end only the operation it
     * started.
     */
    private synchronized void flagEndAsync() {
        logDebug("Ending async operation: " + asyncOperation);
        asyncOperation = null;
    }

    private void logDebug(String message) {
        if (debugLog) Log.d(logTag, message);
    }
}
