package com.talbetix.payments.inapppurchase.google;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases owned by the user, by SKU. */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<>();

    /** The owned purchase of the SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
