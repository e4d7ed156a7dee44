/*
 * Stand-in for Google Play Billing, part of stubs/: the store app's billing service does not
 * exist off a device. Only the members that SubscriptionManager and SubscriptionActivity call.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Answers from BillingStore at once: the connection is OK, product details list the store's
 * products, and a purchase flow is paid only when a test marked it so.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ERROR = 6;
        private BillingResponseCode() {}
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        private ProductType() {}
    }

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // This stub reports setup at once on the caller's thread; Play Billing reports it
        // asynchronously.
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (BillingStore.class) {
            for (QueryProductDetailsParams.Product p : params.products) {
                String price = BillingStore.products.get(p.productId);
                if (price != null) found.add(new ProductDetails(p.productId, price));
            }
        }
        detailsListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetails.get(0).getProductId();
        Purchase bought = null;
        synchronized (BillingStore.class) {
            // This stub reports the purchase to the listener before returning, and only for
            // products a test marked paid. In Play Billing the flow shows the store's purchase
            // screen and the listener hears later.
            if (BillingStore.paid.remove(productId)) {
                bought = new Purchase(productId);
                BillingStore.owned.add(bought);
            }
        }
        if (bought == null) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.ERROR, "Payment not completed"), null);
        } else {
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(bought);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        synchronized (BillingStore.class) {
            for (Purchase p : BillingStore.owned) {
                if (p.getPurchaseToken().equals(params.purchaseToken)) p.acknowledged = true;
            }
        }
        ackListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases;
        synchronized (BillingStore.class) {
            // This stub ignores the product type in params and returns every owned purchase.
            purchases = new ArrayList<>(BillingStore.owned);
        }
        purchasesListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
    }
}
