/*
 * Drives in-app billing through IabHelper and turns its asynchronous callbacks into
 * BillingListener events. The constructor validates its arguments and calls setup(), which starts
 * the helper and then queries inventory with isFromSetup true. inventoryListener stores each
 * result and passes setup and scheduled queries to verifyPurchases. That method reports one owned
 * listed sku at a time through onExpectPurchaseResponse, or else queues the next check after
 * checkIntervalMs. Purchases run through launchPurchase and purchaseListener, and consumes through
 * consume and consumeListener. The flags purchaseInProgress, checkingOwned and cancelScheduled
 * decide which of these paths continues.
 */
package com.dalrenex.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.dalrenex.billing.iab.IabHelper;
import com.dalrenex.billing.iab.IabResult;
import com.dalrenex.billing.iab.Inventory;
import com.dalrenex.billing.iab.Purchase;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {
    private final String logTag = "INAPP_PURCHASE";
    // key used to encrypt the developer payload
    private final String cipherKey = "PLACEHOLDER_CIPHER_KEY";
    /**
     * encrypt and decrypt share this key and fixed IV, so a payload encrypted here decrypts back
     * only while both stay unchanged.
     */
    private final byte[] iv = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    // The helper object
    private IabHelper helper;
    private String packageName = "";
    // base64 encoded public key passed to the helper
    private String publicKey;
    /**
     * Reset to false by setup() and set to true after each successful inventory query.
     */
    private boolean initialized = false;
    private Context context;
    private BillingListener listener;
    /**
     * Read through isConsumeAfterSetup by verifyPurchases to decide whether owned skus found by
     * the post-setup query are reported.
     */
    private boolean consumeAfterSetup = true;
    /**
     * True while verifyPurchases is working through owned skus. consumeListener then re-queries
     * inventory instead of ending the flow.
     */
    private boolean checkingOwned = false;
    /**
     * While false, a consumable purchase is passed to waitForPurchaseResponse for the app to
     * consume, instead of being consumed here.
     */
    private boolean consumeAfterPurchase = false;
    private ArrayList<String> skus = new ArrayList<>();
    /**
     * Set by cancel() and cleared by resume(). While set, scheduled runs skip their query and
     * verifyPurchases does not report owned skus from scheduled queries.
     */
    private boolean cancelScheduled = false;
    /**
     * True from a successful launchPurchase until the purchase or consume flow ends. Scheduled
     * runs skip their query while it is set.
     */
    private boolean purchaseInProgress = false;
    private Inventory inventory;
    private Handler mainHandler;
    /**
     * 10 * 60 * 1000 = 600000 ms, so checks are ten minutes apart.
     */
    private long checkIntervalMs = 10 * 60 * 1000;
    private int responseWaitMs = 5000;
    /**
     * Static, so one task and one handler are shared by every manager in the process.
     * scheduleCheck creates them once, and dispose() clears the handler.
     */
    public static Runnable scheduledTask;

    /**
     * Elapsed-realtime stamp taken when consume() starts. At 0 the wait check passes once the
     * device has been up longer than responseWaitMs.
     */
    private long lastPurchaseTime = 0;
    public static Handler handler;

    IabHelper.BaseListener noopListener = new IabHelper.BaseListener() {
    };

    /**
     * if set to false the encryption will not occur
     */
    private boolean encryptionEnabled = true;

    /**
     * Encrypts with AES/CBC/PKCS5Padding and returns Base64 without line wrapping. On any checked
     * crypto or encoding error it prints the exception and returns the input unchanged. Input must
     * not be null.
     */
    private String encrypt(String input) {

        if (!encryptionEnabled) {
            return input;
        }

        // Starting from the input means every failure path returns the plain text.
        String output = input;
        try {
            byte[] cipherKeyBytes = cipherKey.getBytes("UTF-8");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            // The AES key size is the UTF-8 byte length of cipherKey. Any length other than 16, 24
            // or 32 bytes makes init throw InvalidKeyException, which returns the plain text.
            SecretKeySpec skeySpec = new SecretKeySpec(cipherKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
            output = Base64.encodeToString(cipher.doFinal(input.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return output;
    }


    /**
     * @param context         application context
     * @param base64PublicKey base64 encoded public key used to verify purchases
     * @param listener        receives all billing callbacks
     * @param skuList         skus checked for owned purchases
     */
    public BillingManager(Context context, String base64PublicKey, BillingListener listener, ArrayList<String> skuList) {
        // A null list keeps the empty default, so verifyPurchases never finds an owned sku to
        // report.
        if (skuList != null) {
            skus = skuList;
        }

        if (context == null)
            throw new NullPointerException("Context can not be null, Please provide valid activity object.");

        if (base64PublicKey == null)
            throw new NullPointerException("base64EncodedPublicKey can not be null, Please provide valid key.");

        if (base64PublicKey.length() == 0)
            throw new com.dalrenex.billing.errors.BillingErrors.InvalidKeyException("base64EncodedPublicKey is not valid, Please provide valid key.");

        if (listener == null)
            throw new NullPointerException("Listener can not be null");

        this.context = context;
        publicKey = base64PublicKey;
        packageName = context.getPackageName();
        this.listener = listener;
        // Creates a Handler on the calling thread's looper, so the constructor must run on a
        // thread that has a Looper.
        mainHandler = new Handler();
        Log.d(logTag, "base64EncodedPublicKey : " + base64PublicKey + " , Package Name : " + packageName);

        // Setup is asynchronous, so the constructor returns before billing is ready.
        setup();
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory, boolean isFromSetup, boolean isScheduledTask) {
            Log.d(logTag, "Query inventory finished.");

            // helper is null after dispose(), so late results are dropped without any listener
            // call.
            if (helper == null) {
                Log.e(logTag, "Someone killed mHelper!");
                return;
            }

            // Is it a failure?
            if (result.isFailure()) {
                // On failure neither enableUi nor scheduleCheck runs. The UI stays disabled, and
                // no further periodic check is queued from this result.
                listener.onQueryInventoryFailed(result, isFromSetup);
                logError("Failed to query inventory: " + result);
                return;
            }

            Log.d(logTag, "Query inventory was successful.");

            listener.onQueryInventorySucceeded(result, inventory, isFromSetup);
            Log.d(logTag, "Initial inventory query finished; enable main UI.");
            initialized = true;
            BillingManager.this.inventory = inventory;

            // A query started by consumeListener carries the flags of the purchase it consumed, so
            // consuming a purchase found by setup re-enters verification. Any other query simply
            // ends the purchase flow.
            if (isFromSetup || isScheduledTask) {
                verifyPurchases(isFromSetup, isScheduledTask);
            } else {
                purchaseInProgress = false;
                Log.d(logTag, "purchase process finished mGotInventoryListener");
            }
        }
    };

    /**
     * when we finish the consume we should check if there is more to consume
     */
    IabHelper.ConsumeListener consumeListener = new IabHelper.ConsumeListener() {
        @Override
        public void onConsumeFinished(final Purchase purchase, final IabResult result) {
            Log.d(logTag, "Consumption finished. PurchaseImpl: " + purchase + ", result: " + result);

            if (helper == null) return;

            if (result.isSuccess()) {
                Log.d(logTag, "Consumption successful. Provisioning.");
                listener.onConsumeSucceeded(purchase, result);
            } else {
                logError("Error while consuming: " + result);
                listener.onConsumeFailed(purchase, result);
            }

            // Re-queries with the consumed purchase's own flags so that verifyPurchases can move
            // on to the next owned sku.
            if (checkingOwned) {
                Log.d(logTag, "Checking for owned sku");
                try {
                    helper.queryInventoryAsync(inventoryListener, purchase.isFromSetup(), purchase.isScheduledTask());
                } catch (IabHelper.AsyncInProgressException e) {
                    // Reported with isFromSetup true whatever the source. Neither the UI nor
                    // purchaseInProgress is reset here.
                    listener.onQueryInventoryFailed(
                            new IabResult(-1012, "Error querying inventory. Another async operation in progress."),
                            true
                    );
                    logError("Error querying inventory. Another async operation in progress.");
                }
            } else {
                Log.d(logTag, "No items to consume");
                Log.d(logTag, "enabling UI consume finished");
                // A consume made outside verification ends the purchase flow and unlocks the UI.
                listener.enableUi();
                purchaseInProgress = false;
                Log.d(logTag, "purchase process finished onConsumeFinishedListener");
            }

            Log.d(logTag, "End consumption flow.");
        }
    };

    IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase, boolean isConsumable) {
            Log.d(logTag, "PurchaseImpl finished: " + result + ", purchase: " + purchase);

            if (helper == null) return;
            // A null result is replaced by an empty "inapp" Purchase with both flags false, so the
            // callbacks below receive an object.
            if (purchase == null) {
                try {
                    Log.d(logTag, "PurchaseImpl finished: " + result + ", purchase: " + purchase);
                    purchase = new Purchase("inapp", new JSONObject().toString(), "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                purchase.setScheduledTask(false);
                purchase.setFromSetup(false);
            }

            // Restores the extraData that launchPurchase encrypted into the payload. An empty
            // payload stays empty.
            purchase.setDeveloperPayload(decrypt(purchase.getDeveloperPayload()));

            Log.d(logTag, "PurchaseImpl finished: " + result + ", purchase: " + purchase);

            // A failure ends the flow: the UI is re-enabled and there is no consume or response
            // wait.
            if (result.isFailure()) {
                logError("Error purchasing: " + result);
                listener.onPurchaseFailed(result, purchase);
                Log.d(logTag, "enabling UI purchase failure");
                listener.enableUi();
                purchaseInProgress = false;
                return;
            } else {
                Log.d(logTag, "PurchaseImpl successful.");
                listener.onPurchaseSucceeded(result, purchase);
            }

            // Because consumeAfterPurchase is false, a consumable leaves purchaseInProgress true
            // and the UI disabled until the app calls consume() and consumeListener clears both.
            if (isConsumable) {
                if (consumeAfterPurchase) {
                    Log.d(logTag, "Consuming after purchase");
                    try {
                        // A busy helper is reported through onConsumeFailed with code -1012 and
                        // the sku in the message.
                        helper.consumeAsync(purchase, consumeListener);
                    } catch (IabHelper.AsyncInProgressException e) {
                        String error = "Error consuming .";
                        if (purchase != null) {
                            error = "Error consuming " + purchase.getSku() + ".";
                        }
                        error += " Another async operation in progress.";
                        listener.onConsumeFailed(
                                purchase,
                                new IabResult(
                                        -1012,
                                        error
                                )
                        );
                        logError(error);
                    }
                } else {
                    waitForPurchaseResponse(purchase);
                    Log.d(logTag, "Not consuming after purchase");
                    Log.d(logTag, "purchase process finished mPurchaseFinishedListener");
                }
            } else {
                // A non-consumable purchase ends the flow at once.
                Log.d(logTag, "enabling UI purchase finished not consumable");
                listener.enableUi();
                purchaseInProgress = false;
                Log.d(logTag, "purchase process finished mPurchaseFinishedListener2");
            }
        }
    };

    /**
     * Reports at most one owned purchase per call: the first sku in skus that the inventory owns.
     * Reporting is allowed for a setup query when consumeAfterSetup is true, or for a scheduled
     * query that is not cancelled. It then returns with the UI still disabled and no check queued,
     * and the chain goes on only when the app consumes, because consumeListener then re-queries.
     * For example, with skus [a, b] both owned, a is reported first, then b after a's consume, and
     * then the method unlocks the UI and schedules a check.
     */
    private void verifyPurchases(boolean isFromSetup, boolean isScheduledTask) {
        if (helper == null) return;

        if (inventory != null) {
            // owned skus among the ones to verify
            List<String> ownedSkus = inventory.getOwnedSkus(skus);
            Log.d(logTag, "will verify " + ownedSkus.size() + " purchases");

            if (
                    ownedSkus.size() > 0
                            &&
                            (
                                    (isConsumeAfterSetup() && isFromSetup)
                                            ||
                                            (isScheduledTask && !cancelScheduled)
                            )
                    ) {
                String owned = ownedSkus.get(0);
                checkingOwned = true;

                // If the sku is listed but has no Purchase object, its entry is erased and the
                // method retries with the same flags.
                if (inventory.hasPurchase(owned) && inventory.getPurchase(owned) != null) {
                    Purchase ownedPurchase = inventory.getPurchase(owned);
                    ownedPurchase.setFromSetup(isFromSetup);
                    ownedPurchase.setScheduledTask(isScheduledTask);
                    // Decrypts the payload in place so that the listener sees the original
                    // extraData.
                    ownedPurchase.setDeveloperPayload(decrypt(ownedPurchase.getDeveloperPayload()));
                    waitForPurchaseResponse(inventory.getPurchase(owned));
                    Log.d(logTag, "waiting for event response");
                    return;
                } else {
                    Log.d(logTag, "null erasing purchase");
                    inventory.erasePurchase(owned);
                    verifyPurchases(isFromSetup, isScheduledTask);
                    return;
                }
            } else {
                Log.d(
                        logTag,
                        " isConsumeAfterSetup : " + isConsumeAfterSetup() +
                                " , isFromSetup : " + isFromSetup +
                                " , isScheduledTask : " + isScheduledTask +
                                " , scheduledForCancel : " + cancelScheduled
                );
                // Nothing is left to report, so verification ends.
                checkingOwned = false;
                Log.d(logTag, "enabling scheduled queue finished");
            }
        } else {
            Log.e(logTag, "Inventory null???");
            checkingOwned = false;
            Log.d(logTag, "enabling UI scheduled local inventory null");
        }

        // Both branches that do not report end here: the UI is unlocked and the next periodic
        // check is queued.
        listener.enableUi();
        scheduleCheck();
    }

    /**
     * this function will decrypt a given data based on the cipher key and iv
     *
     * @param input
     * @return
     */
    private String decrypt(String input) {

        if (!encryptionEnabled) {
            return input;
        }

        Log.d(logTag, "decrypting data : \"" + input + "\"");

        if (input.equals("")) return "";
        String output = input;
        try {
            byte[] cipherKeyBytes = cipherKey.getBytes("UTF-8");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            SecretKeySpec skeySpec = new SecretKeySpec(cipherKeyBytes, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
            output = new String(cipher.doFinal(Base64.decode(input.getBytes("UTF-8"), Base64.NO_WRAP)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return output;
    }

    /**
     * if the last consume started less than responseWaitMs ago, the response callback is delayed until that time has passed
     *
     * @param purchase
     */
    private void waitForPurchaseResponse(final Purchase purchase) {
        Log.d(logTag, "last purchase was on " + lastPurchaseTime + " , and difference : " + (SystemClock.elapsedRealtime() - lastPurchaseTime));
        // Example: consume() at t=100000 ms and this check at t=102000 gives a gap of 2000, which
        // is not above 5000. waitTime is then 5000 - 2000 = 3000 ms. A check at t=106000 gives a
        // gap of 6000 and calls the listener at once.
        if ((SystemClock.elapsedRealtime() - lastPurchaseTime) > responseWaitMs) {
            Log.d(logTag, "calling onExpectPurchaseResponse()");
            listener.onExpectPurchaseResponse(purchase);
        } else {
            int waitTime = (int) (responseWaitMs - (SystemClock.elapsedRealtime() - lastPurchaseTime));
            Log.d(logTag, "Will wait for " + waitTime);
            // If the helper has been disposed, the delayed callback is never posted and the
            // purchase is not reported.
            if (helper != null && mainHandler != null) {
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(logTag, "calling delayed onExpectPurchaseResponse()");
                        // Uses the listener held when the callback fires, which setListener may
                        // have changed in the meantime.
                        listener.onExpectPurchaseResponse(purchase);
                    }
                }, waitTime);
            }
        }
    }

    private void logError(String errorMessage) {
        Log.e(logTag, "**** TrivialDrive Error: " + errorMessage);
    }

    private void setup() {
        // The UI stays disabled until verification ends after the first inventory query. A setup
        // failure never re-enables it.
        initialized = false;
        Log.d(logTag, "disabling UI initialize");
        listener.disableUi();

        // Create the helper, passing it our context and the public key to verify signatures with
        Log.d(logTag, "Creating IAB helper.");

        helper = new IabHelper(context, publicKey);

        // debug logging is disabled
        helper.enableDebugLogging(false);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Log.d(logTag, "Starting setup.");
        listener.onSetupStarted();

        helper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onSetupFinished(IabResult result) {
                Log.d(logTag, "Setup finished.");

                // Success is checked before the helper-null check, so onSetupFailed still fires
                // after dispose().
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    listener.onSetupFailed(result);
                    logError("Problem setting up in-app billing: " + result);
                    return;
                }

                if (helper == null) {
                    Log.e(logTag, "Someone killed mHelper while it was sleeping.");
                    return;
                }

                listener.onSetupSucceeded();

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Log.d(logTag, "Setup successful. Querying inventory.");
                try {
                    // Marks this as the setup query: isFromSetup true, isScheduledTask false.
                    helper.queryInventoryAsync(inventoryListener, true, false);
                } catch (IabHelper.AsyncInProgressException e) {
                    listener.onQueryInventoryFailed(
                            new IabResult(-1012, "Error querying inventory. Another async operation in progress."),
                            true
                    );
                    logError("Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * The periodic query: it locks the UI and queries with isFromSetup false and isScheduledTask
     * true. Any exception, including one from a null helper, is reported with the busy-helper
     * message.
     */
    private void queryInventory() {
        Log.d(logTag, "Querying inventory.");
        Log.d(logTag, "disabling UI scheduled check");
        listener.disableUi();
        try {
            if (inventoryListener != null) {
                helper.queryInventoryAsync(inventoryListener, false, true);
            }
        } catch (Exception e) {
            listener.onQueryInventoryFailed(
                    new IabResult(-1012, "Error querying inventory. Another async operation in progress."),
                    true
            );
            logError("Error querying inventory. Another async operation in progress.");
        }
    }

    /**
     * Creates the static task and handler once, then posts one run after checkIntervalMs on each
     * call. The task belongs to the manager that first created it.
     */
    private void scheduleCheck() {
        if (handler == null) {
            scheduledTask = new Runnable() {
                @Override
                public void run() {
                    // A run skipped because of cancel or an active purchase just re-posts itself,
                    // so polling continues every ten minutes.
                    if (!cancelScheduled && !purchaseInProgress) {
                        Log.d(logTag, "scheduled task checking");
                        // A run that queries does not re-post itself. The next post comes from
                        // verifyPurchases once the query completes.
                        queryInventory();
                    } else {
                        Log.d(logTag, "skipped scheduled task");
                        scheduleCheck();
                    }
                }
            };
            handler = new Handler();
            Log.d(logTag, "scheduled task started");
        }
        handler.postDelayed(scheduledTask, checkIntervalMs);
    }

    /**
     * Only sets the flag. Runs already posted stay queued and are skipped when they fire.
     */
    void cancel() {
        cancelScheduled = true;
    }

    /**
     * starts the purchase flow; the extra data is encrypted and sent as developer payload
     *
     * @param productId
     * @param isSubs
     */
    void launchPurchase(final Activity activity, final String productId, final boolean isSubs, final String extraData) {
        // Validation order is null sku, then null activity, then empty sku.
        if (productId == null)
            throw new NullPointerException("Sku ID can not be null, Please pass valid sku ID.");

        if (activity == null)
            throw new NullPointerException("Activity can not be null");

        if (productId.length() == 0)
            throw new com.dalrenex.billing.errors.BillingErrors.InvalidSkuException("Invalid Sku ID, Please provide valid sku ID.");

        Log.d(logTag, "disabling purchase pack");
        listener.disableUi();
        Log.d(logTag, "Launching purchase flow for gas.");

        try {
            // The developer payload is encrypt(extraData), so extraData must be non-null.
            // purchaseInProgress is set only once the launch call returns without throwing.
            helper.launchPurchaseFlow(activity, productId, 99999, purchaseListener, encrypt(extraData), isSubs);
            purchaseInProgress = true;
            Log.d(logTag, "purchase process started");
        } catch (IabHelper.AsyncInProgressException e) {
            // A busy helper is reported with an empty Purchase. enableUi is not called here, so
            // the UI stays disabled.
            try {
                Purchase emptyPurchase = new Purchase("", new JSONObject().toString(), "");
                listener.onPurchaseFailed(
                        new IabResult(-1012, "Error purchasing \"" + productId + "\" . Another async operation in progress."),
                        emptyPurchase
                );
                logError("Error purchasing \"" + productId + "\" . Another async operation in progress.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Does nothing for a null purchase, leaving the UI untouched.
     */
    void consume(Purchase purchase) {
        Log.d(logTag, "Started consuming");

        if (purchase != null) {
            Log.d(logTag, "disabling consume pack");
            listener.disableUi();
            try {
                // Stamped before the consume starts, which opens the responseWaitMs window that
                // waitForPurchaseResponse checks.
                lastPurchaseTime = SystemClock.elapsedRealtime();
                helper.consumeAsync(purchase, consumeListener);
            } catch (IabHelper.AsyncInProgressException e) {
                try {
                    Purchase emptyPurchase = new Purchase("", new JSONObject().toString(), "");
                    // The failure callback receives an empty Purchase, not the one passed in.
                    listener.onConsumeFailed(
                            emptyPurchase,
                            new IabResult(-1012, "Error consuming \"" + emptyPurchase.getSku() + "\" . Another async operation in progress.")
                    );
                    logError("Error consuming \"" + purchase.getSku() + "\" . Another async operation in progress.");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }

    /**
     * No null check is made. Every later callback, including delayed ones already posted, goes to
     * the new listener.
     */
    void setListener(BillingListener billingListener) {
        listener = billingListener;
    }

    //skip if not handled so the app can process the request
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(logTag, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        return helper != null && !helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only clears the flag. The self-re-posting task picks it up on its next run.
     */
    void resume() {
        cancelScheduled = false;
    }

    void dispose() {
        if(handler != null){
            // Removes every pending scheduled run. Nulling the handler makes the next
            // scheduleCheck build a new task and handler.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        Log.d(logTag, "Destroying helper.");
        if (helper != null) {
            helper.dispose();
            // With helper null, any helper callback still pending returns early without notifying
            // the listener.
            helper = null;
        }
    }

    boolean isConsumeAfterSetup() {
        return consumeAfterSetup;
    }
}
