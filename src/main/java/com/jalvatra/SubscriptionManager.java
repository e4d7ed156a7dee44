/*
 * Tracks whether the user has premium access by combining a Play Billing subscription flag with a
 * time-based expiry that vouchers extend, both kept in the private "adblock" SharedPreferences.
 * One shared instance owns a single BillingClient. Callers run connect before fetchProductDetails
 * and launchPurchase. Purchase results then arrive through purchaseUpdateListener, which
 * acknowledges them in handlePurchase and reports to the listener saved by the latest
 * launchPurchase. Vouchers are validated locally, either as fixed codes or by a SHA-256 prefix
 * match, and the async path also marks them used in Firestore. isPremium reads both stored values,
 * so either source grants access.
 */
package com.jalvatra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SubscriptionManager {

    /**
     * Receives the outcome of connect: onReady when setup returns OK, onError with the debug
     * message otherwise. onError also fires if the service disconnects later, so it can follow an
     * earlier onReady.
     */
    public interface BillingReadyListener {
        void onReady();
        void onError(String message);
    }

    /**
     * Either argument may be null when the query is not OK or that product is not returned.
     */
    public interface DetailsListener {
        void onDetails(ProductDetails monthly, ProductDetails yearly);
    }

    /**
     * Only the listener passed to the most recent launchPurchase receives results, including those
     * from purchases it did not start.
     */
    public interface PurchaseListener {
        void onSuccess(String productId);
        void onCancelled();
        void onError(String message);
    }

    /**
     * On success daysAdded is 1, 2 or 10, the only durations the voucher rules produce.
     */
    public interface VoucherListener {
        void onSuccess(int daysAdded);
        void onError(String message);
    }

    // Basit Hash Tuzu
    private static final String SECRET = "VOUCHER_SECRET_PLACEHOLDER";

    /**
     * Queried as subscription products, and used to sort the query results into the monthly and
     * yearly slots.
     */
    public static final String MONTHLY = "adblocker_monthly";
    public static final String YEARLY = "adblocker_yearly";

    private final Context context;
    private final SharedPreferences prefs;
    private static SubscriptionManager instance;

    private BillingClient billingClient;
    /**
     * Replaced on every launchPurchase and null until the first one, so purchase updates arriving
     * earlier reach no listener.
     */
    private PurchaseListener activePurchaseListener;

    /**
     * The context argument matters only on the first call; later calls return the existing
     * instance whatever is passed.
     */
    public static synchronized SubscriptionManager getInstance(Context context) {
        if (instance == null) instance = new SubscriptionManager(context);
        return instance;
    }

    private SubscriptionManager(Context context) {
        // Keeps the application context, so the long-lived singleton does not hold on to an
        // Activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences("adblock", Context.MODE_PRIVATE);
        // purchaseUpdateListener is a field initializer, which Java runs before the constructor
        // body, so it is already assigned here.
        this.billingClient = BillingClient.newBuilder(this.context)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build();
    }

    public boolean isPremium() {
        // Basit bir süre kontrolü veya bayrak
        boolean manual = prefs.getBoolean("is_premium", false);
        long expiry = prefs.getLong("premium_expiry", 0);
        // Either source grants premium: the billing flag or an expiry still in the future. An
        // unset expiry reads as 0 and counts as expired.
        return manual || expiry > System.currentTimeMillis();
    }

    /**
     * Milliseconds since the epoch, or 0 if no voucher has ever been redeemed.
     */
    public long getExpiry() {
        return prefs.getLong("premium_expiry", 0);
    }

    // === HASH LOGIC (VOUCHER) ===
    
    public boolean redeemVoucher(String code) {
        if (code == null) return false;
        // Normalizes input so " ab-c1 " and "ABC1" match the same rules and the same entry in the
        // redeemed-codes cache.
        code = code.trim().toUpperCase().replace("-", "");
        
        // Cihaz bazlı (Lokal) cache
        java.util.Set<String> redeemed = prefs.getStringSet("redeemed_codes", new java.util.HashSet<>());
        // The cache lives in this install's prefs, so it blocks reuse on this device only.
        if (redeemed.contains(code)) return false;

        int daysToAdd = 0;
        
        // 1. Statik (Test) Kodlar
        if (code.equals("FREE1")) daysToAdd = 1;
        else if (code.equals("PRO2")) daysToAdd = 2;
        else if (code.equals("TEST10")) daysToAdd = 10;
        
        // 2. Hash Kodları (13 Karakter: P[Salt8][Hash4])
        if (daysToAdd == 0 && code.length() == 13) {
            // Any exception inside leaves daysToAdd at 0, so the code is treated as invalid.
            try {
                char p = code.charAt(0);
                String salt = code.substring(1, 9);
                String hash = code.substring(9);
                
                // The prefix is hashed together with the salt, so changing only the prefix changes
                // the expected hash.
                String raw = p + salt + SECRET;
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                byte[] bytes = digest.digest(raw.getBytes("UTF-8"));
                
                StringBuilder hex = new StringBuilder();
                // Builds 64 uppercase hex digits. The input was uppercased too, so letter digits
                // compare equal.
                for (byte b : bytes) hex.append(String.format("%02X", b));
                
                // Only the first four hex digits are compared. A code passes when its last four
                // characters equal the start of the digest of its first nine characters plus
                // SECRET.
                if (hex.toString().startsWith(hash)) {
                    // The prefix sets the duration: '1' gives one day, '2' two and 'A' ten. Any
                    // other prefix leaves 0 even with a matching hash.
                    if (p == '1') daysToAdd = 1;
                    else if (p == '2') daysToAdd = 2;
                    else if (p == 'A') daysToAdd = 10;
                }
            } catch (Exception e) { }
        }

        if (daysToAdd > 0) {
            long currentExpiry = getExpiry();
            // Time is added from the later of now and the current expiry, so grants stack: with 5
            // days left, a 1-day code leaves 6.
            long start = Math.max(System.currentTimeMillis(), currentExpiry);
            // The long literals keep the product in long arithmetic; for example, 2 days gives
            // 172,800,000 ms.
            long dim = daysToAdd * 24L * 60L * 60L * 1000L;
            long newExpiry = start + dim;
            
            prefs.edit().putLong("premium_expiry", newExpiry).apply();
            
            // Lokal kullanılmış olarak işaretle
            java.util.Set<String> newSet = new java.util.HashSet<>(redeemed);
            // The set from getStringSet is copied rather than edited in place, and the whole new
            // set is written back.
            newSet.add(code);
            prefs.edit().putStringSet("redeemed_codes", newSet).apply();
            
            return true;
        }
        
        return false;
    }


    // === Redeem Voucher (Online) ===
    public void redeemVoucherAsync(String inputCode, VoucherListener listener) {
        // Every outcome of this method, including bad input, is reported through the listener
        // rather than a return value.
        if (inputCode == null) { listener.onError("Invalid Code"); return; }
        String code = inputCode.trim().toUpperCase().replace("-", "");
        
        // Lokal cache kontrolü
        java.util.Set<String> redeemed = prefs.getStringSet("redeemed_codes", new java.util.HashSet<>());
        // Uses the same cache as redeemVoucher, so a code redeemed by either path is rejected by
        // both.
        if (redeemed.contains(code)) { listener.onError("Already used on this device"); return; }

        // Süre hesapla (Hash Logic)
        int daysToAdd = 0;
        // Applies the same fixed codes and hash rules as redeemVoucher.
        if (code.equals("FREE1")) daysToAdd = 1;
        else if (code.equals("PRO2")) daysToAdd = 2;
        else if (code.equals("TEST10")) daysToAdd = 10;
        else if (code.length() == 13) {
            // Any exception leaves daysToAdd at 0, which is reported as "Invalid Code or
            // Signature".
            try {
                char p = code.charAt(0);
                String salt = code.substring(1, 9);
                String reqHash = code.substring(9);
                String raw = p + salt + SECRET; 
                java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
                byte[] bytes = digest.digest(raw.getBytes("UTF-8"));
                StringBuilder hex = new StringBuilder();
                for (byte b : bytes) hex.append(String.format("%02X", b));
                if (hex.toString().startsWith(reqHash)) {
                    if (p == '1') daysToAdd = 1;
                    else if (p == '2') daysToAdd = 2;
                    else if (p == 'A') daysToAdd = 10;
                }
            } catch (Exception e) {}
        }

        if (daysToAdd == 0) { listener.onError("Invalid Code or Signature"); return; }
        // Copied into a final local so the Firestore callbacks can capture it.
        final int days = daysToAdd;

        // ONLINE KONTROL
        try {
            // The surrounding catch reports a failure to obtain Firestore or start the request,
            // including the exception message.
            com.google.firebase.firestore.FirebaseFirestore db = com.google.firebase.firestore.FirebaseFirestore.getInstance();
            // The document id is the normalized code, so each code maps to one record shared
            // across devices.
            db.collection("vouchers").document(code).get()
                .addOnSuccessListener(doc -> {
                    // A missing document, or one whose used field is not true, counts as unused.
                    if (doc.exists() && Boolean.TRUE.equals(doc.getBoolean("used"))) {
                        listener.onError("Code already used"); return;
                    }
                    
                    Map<String, Object> update = new HashMap<>();
                    update.put("used", true); update.put("days", days); update.put("date", System.currentTimeMillis());
                    // set replaces the whole document with the used flag, the days and the
                    // redemption time in ms.
                    db.collection("vouchers").document(code).set(update)
                        .addOnSuccessListener(v -> {
                            // Local expiry and cache change only after the Firestore write
                            // succeeds, so a failed write grants no time.
                            long currentExpiry = getExpiry();
                            long start = Math.max(System.currentTimeMillis(), currentExpiry);
                            long newExpiry = start + ((long)days * 24L * 60L * 60L * 1000L);
                            prefs.edit().putLong("premium_expiry", newExpiry).apply();
                            java.util.Set<String> newSet = new java.util.HashSet<>(redeemed); newSet.add(code);
                            prefs.edit().putStringSet("redeemed_codes", newSet).apply();
                            listener.onSuccess(days);
                        })
                        .addOnFailureListener(e -> listener.onError("Network Error: " + e.getMessage()));
                })
                .addOnFailureListener(e -> listener.onError("Check Failed: " + e.getMessage()));
        } catch (Exception e) { listener.onError("Firebase Error (Missing google-services.json?): " + e.getMessage()); }
    }

    // === Billing Setup ===
    public void connect(BillingReadyListener listener) {
        // Each call starts a new connection attempt and reports its result to the given listener.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    listener.onReady();
                } else {
                    listener.onError("Billing error: " + result.getDebugMessage());
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                listener.onError("Billing service disconnected");
            }
        });
    }

    public void fetchProductDetails(DetailsListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        products.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(MONTHLY).setProductType(BillingClient.ProductType.SUBS).build());
        products.add(QueryProductDetailsParams.Product.newBuilder()
            .setProductId(YEARLY).setProductType(BillingClient.ProductType.SUBS).build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(products).build();

        billingClient.queryProductDetailsAsync(params, (result, productDetailsList) -> {
            // Both values stay null when the response is not OK.
            ProductDetails monthly = null, yearly = null;
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                for (ProductDetails pd : productDetailsList) {
                    if (pd.getProductId().equals(MONTHLY)) monthly = pd;
                    // If an id appears more than once, the later entry wins.
                    if (pd.getProductId().equals(YEARLY)) yearly = pd;
                }
            }
            listener.onDetails(monthly, yearly);
        });
    }

    public void launchPurchase(Activity activity, ProductDetails details, PurchaseListener listener) {
        // The listener is saved before the null check, so even a failed launch replaces the
        // previous one.
        this.activePurchaseListener = listener;
        if (details == null) {
            listener.onError("Product not found");
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> params = new ArrayList<>();
        // Uses the offer token of the first subscription offer listed for the product.
        params.add(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details)
            .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
            .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(params)
            .build();

        // The outcome arrives later through purchaseUpdateListener.
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    private final PurchasesUpdatedListener purchaseUpdateListener = (result, purchases) -> {
        // An OK response with a null list falls through to the final branch and is reported as an
        // error.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            if (activePurchaseListener != null) activePurchaseListener.onCancelled();
        } else {
            if (activePurchaseListener != null) activePurchaseListener.onError("Error: " + result.getDebugMessage());
        }
    };

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases are handled; pending or other states change nothing.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
                // The flag and success callback follow only an OK acknowledgement; if it fails,
                // the flag is unchanged and no callback is made.
                billingClient.acknowledgePurchase(ackParams, ackResult -> {
                    if (ackResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        prefs.edit().putBoolean("is_premium", true).apply();
                        // Reports the first product id of the purchase.
                        if (activePurchaseListener != null) activePurchaseListener.onSuccess(purchase.getProducts().get(0));
                    }
                });
            } else {
                // Already acknowledged: the flag is set, but no listener is called.
                prefs.edit().putBoolean("is_premium", true).apply();
            }
        }
    }

    public void checkAndRestorePurchases() {
        // Opens its own connection instead of relying on connect. A failed setup or a disconnect
        // leaves the stored flag untouched.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();
                    billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
                        boolean active = false;
                        for (Purchase p : list) {
                            if (p.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                // Unacknowledged purchases are acknowledged through
                                // handlePurchase, whose callback may set the flag to true again
                                // after the write below.
                                if (!p.isAcknowledged()) handlePurchase(p);
                                active = true;
                            }
                        }
                        // Overwrites the flag, writing false when no subscription is purchased. A
                        // future voucher expiry can still make isPremium true.
                        prefs.edit().putBoolean("is_premium", active).apply();
                    });
                }
            }
            @Override public void onBillingServiceDisconnected() {}
        });
    }
}
