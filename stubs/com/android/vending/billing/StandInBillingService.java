/*
 * Stand-in for Google Play's in-app billing service, which can't be had here: it keeps what is owned in memory,
 * per item type. Billing is supported and nothing is owned at first. A buy is answered as canceled (unpaid),
 * unless a test's own call to answerBuysAsPaid(true) makes it answer paid: then the item becomes owned and the
 * answer carries the purchase JSON with the only signature the stand-in can make, none.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    // item type -> sku -> purchase JSON
    private final Map<String, Map<String, JSONObject>> owned = new HashMap<>();
    private boolean paid;
    private int purchases;
    private int buyResultCode;
    private Intent buyAnswer;

    public StandInBillingService(Context context) {
        this.context = context;
    }

    /** only a test's own call makes buys answer paid */
    public void answerBuysAsPaid(boolean paid) {
        this.paid = paid;
    }

    /** the result code with which Play's buy screen answers the last buy */
    public int buyResultCode() {
        return buyResultCode;
    }

    /** the data with which Play's buy screen answers the last buy */
    public Intent buyAnswer() {
        return buyAnswer;
    }

    private Map<String, JSONObject> owned(String type) {
        return owned.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Every API version and item type is reported as supported here, whereas Play answers per
        // version and type.
        return RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned(type).containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
            return bundle;
        }
        buyResultCode = paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        buyAnswer = new Intent().putExtra("RESPONSE_CODE", paid ? RESULT_OK : RESULT_USER_CANCELED);
        if (paid) {
            try {
                JSONObject purchase = new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseState", 0).put("developerPayload", developerPayload)
                        .put("purchaseToken", "token-" + (++purchases));
                // The item becomes owned as soon as the buy intent is made, while Play records a
                // purchase only once its buy screen completes.
                owned(type).put(sku, purchase);
                // Play signs the purchase data it returns; here the signature is always empty.
                buyAnswer.putExtra("INAPP_PURCHASE_DATA", purchase.toString()).putExtra("INAPP_DATA_SIGNATURE", "");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0,
                new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        // The continuation token is ignored and every owned item comes back in one page, with no
        // continuation token in the answer.
        for (JSONObject purchase : owned(type).values()) {
            data.add(purchase.toString());
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        boolean consumed = owned("inapp").values()
                .removeIf(purchase -> purchase.optString("purchaseToken").equals(purchaseToken));
        return consumed ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }
}
