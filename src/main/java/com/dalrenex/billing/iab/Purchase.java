/*
 * Parses the purchase JSON once in the constructor, keeping the raw text for toString and reading
 * productId, purchaseToken and developerPayload into fields. A missing key gives an empty string,
 * as JSONObject.optString does, while text that isn't JSON throws JSONException. The signature
 * argument is not stored, and the item type comes from the caller, not from the JSON.
 * developerPayload and the two flags can be changed afterwards; nothing here sets the flags.
 */
package com.dalrenex.billing.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * an in-app purchase, read from the purchase JSON that Google Play signs
 */
public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String sku;
    private final String token;
    private String developerPayload;
    private boolean fromSetup;
    private boolean scheduledTask;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        originalJson = jsonPurchaseInfo;
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(String developerPayload) {
        this.developerPayload = developerPayload;
    }

    public boolean isFromSetup() {
        return fromSetup;
    }

    public void setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
    }

    public boolean isScheduledTask() {
        return scheduledTask;
    }

    public void setScheduledTask(boolean scheduledTask) {
        this.scheduledTask = scheduledTask;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + originalJson;
    }
}
