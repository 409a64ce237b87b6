/*
 * Holds purchases in a map keyed by sku, one per sku, which IabHelper fills through the
 * package-private addPurchase while it queries Play. Callers can look entries up, list them or
 * erase them; erasing changes only this map.
 */
package com.dalrenex.billing.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * the purchases owned, by sku
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    /**
     * @param skus the skus to look for
     * @return the ones among them that are owned, in their order
     */
    public List<String> getOwnedSkus(List<String> skus) {
        List<String> owned = new ArrayList<>();
        for (String sku : skus) {
            if (purchases.containsKey(sku)) {
                owned.add(sku);
            }
        }
        return owned;
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    public void erasePurchase(String sku) {
        purchases.remove(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
