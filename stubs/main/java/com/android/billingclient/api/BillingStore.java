/*
 * Stand-in for Google Play Billing, part of stubs/: the store app's billing service does not
 * exist off a device. Only the members that SubscriptionManager and SubscriptionActivity call.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the store holds: its products, the payments a test has made, and the purchases it owns.
 * It starts empty and unpaid; only a test's own call fills it.
 */
public final class BillingStore {
    static final Map<String, String> products = new LinkedHashMap<>();
    static final List<String> paid = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();

    private BillingStore() {}

    /** Puts a subscription with its formatted price in the store. */
    public static synchronized void putProduct(String productId, String formattedPrice) {
        products.put(productId, formattedPrice);
    }

    /** The next purchase flow for this product is paid. */
    public static synchronized void markPaid(String productId) {
        paid.add(productId);
    }

    /** Gives the user an owned, unacknowledged purchase of this product. */
    public static synchronized void setPurchase(String productId) {
        owned.add(new Purchase(productId));
    }

    public static synchronized void clear() {
        products.clear();
        paid.clear();
        owned.clear();
    }
}
