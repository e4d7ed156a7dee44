/*
 * Shows a subscription paywall built entirely in code and drives purchases through the shared
 * SubscriptionManager. onCreate builds the views and then connects to billing. Once connected,
 * fetchProducts writes real prices into the monthly and yearly cards and enables their buttons.
 * createPlanCard stores each card's button and price view in fields, so the layout must exist
 * before any prices arrive. Purchase, restore and voucher redemption each call into the manager
 * and report outcomes with toasts or dialogs, and their success paths leave this screen.
 */
package com.jalvatra;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.ProductDetails;

/**
 * View references and product details are kept in fields because billing callbacks arrive after
 * buildUI has returned and must reach back into the built layout.
 */
public class SubscriptionActivity extends AppCompatActivity {

    /**
     * The manager comes from getInstance with this activity as the context, and every billing
     * action on this screen goes through it.
     */
    private SubscriptionManager billingManager;
    /**
     * One dialog is reused for every purchase attempt. It is shown before launchPurchase, and each
     * of the three purchase callbacks dismisses it.
     */
    private ProgressDialog progressDialog;

    /**
     * The monthly purchase button is assigned inside createPlanCard rather than here. It stays
     * disabled until fetchProducts has a non-null monthly product.
     */
    private Button btnMonthly;
    /**
     * The yearly purchase button is assigned the same way, from the best-value branch of
     * createPlanCard.
     */
    private Button btnYearly;

    /**
     * This stays null until fetchProducts runs. The click handler reads the field when tapped, not
     * when the listener is created.
     */
    private ProductDetails monthlyDetails; // Store details
    private ProductDetails yearlyDetails; // Store details

    // UI Components for updating price
    private TextView tvMonthlyPrice;
    private TextView tvYearlyPrice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        billingManager = SubscriptionManager.getInstance(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Processing...");
        // Back and outside taps cannot close the dialog, so only a purchase callback can hide it.
        progressDialog.setCancelable(false);

        // The UI must be built before billConnect. fetchProducts writes to tvMonthlyPrice,
        // btnMonthly and the yearly pair, which are only set while createPlanCard runs, so the
        // opposite order could dereference null views.
        setContentView(buildUI());

        // Connect to Billing Service Manager
        billConnect();
    }

    private void billConnect() {
        // Both callbacks hop to the UI thread with runOnUiThread before touching views or showing
        // a toast.
        billingManager.connect(new SubscriptionManager.BillingReadyListener() {
            @Override
            public void onReady() {
                runOnUiThread(() -> fetchProducts());
            }

            @Override
            public void onError(String error) {
                // On a connection error the buttons are never enabled, so purchases stay blocked.
                // The restore and redeem links still work.
                runOnUiThread(() -> {
                    Toast.makeText(SubscriptionActivity.this, "Billing unavailable: " + error, Toast.LENGTH_LONG)
                            .show();
                });
            }
        });
    }

    private void fetchProducts() {
        // Each product may be null on its own, and that card then keeps its hardcoded price and a
        // disabled button.
        billingManager.fetchProductDetails((monthly, yearly) -> {
            runOnUiThread(() -> {
                // The details are stored before the null checks, so a null result also clears any
                // previous value.
                this.monthlyDetails = monthly;
                this.yearlyDetails = yearly;

                if (monthly != null) {
                    // The displayed price is the formatted price of the first pricing phase of the
                    // first subscription offer, so it replaces the "$1.99" placeholder text with
                    // the store's localized string.
                    String price = monthly.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList()
                            .get(0).getFormattedPrice();
                    tvMonthlyPrice.setText(price);
                    btnMonthly.setEnabled(true);
                }
                if (yearly != null) {
                    String price = yearly.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList()
                            .get(0).getFormattedPrice();
                    tvYearlyPrice.setText(price);
                    btnYearly.setEnabled(true);
                }
            });
        });
    }

    /**
     * The layout, from top to bottom, is: header, feature rows, spacer, monthly card, yearly card,
     * trust footer, then the restore, redeem and privacy links, all wrapped in a ScrollView so it
     * fits small screens.
     */
    private ScrollView buildUI() {
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(UIUtils.COLOR_NAVY_BG);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // UIUtils.dp converts density-independent units to pixels, so the 20 dp padding scales
        // with screen density.
        root.setPadding(UIUtils.dp(this, 20), UIUtils.dp(this, 20), UIUtils.dp(this, 20), UIUtils.dp(this, 20));

        // Header / Trust Badge
        TextView icon = new TextView(this);
        icon.setText("\ud83d\udee1\ufe0f");
        icon.setTextSize(40);
        icon.setGravity(Gravity.CENTER);
        root.addView(icon);

        TextView title = new TextView(this);
        title.setText("Unlock ShieldGuard Pro");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, UIUtils.dp(this, 10), 0, UIUtils.dp(this, 5));
        root.addView(title);

        TextView sub = new TextView(this);
        sub.setText("Join 50,000+ protected users");
        sub.setTextColor(UIUtils.COLOR_GREY);
        sub.setTextSize(14);
        sub.setGravity(Gravity.CENTER);
        sub.setPadding(0, 0, 0, UIUtils.dp(this, 30));
        root.addView(sub);

        // Features List
        String[] features = { "Unlimited ad blocking", "Zero daily limits", "Real-time statistics",
                "Priority blocklist updates", "No interruptions ever" };

        // Each feature gets a horizontal row with a cyan marker and white text, with 12 dp of
        // space below it.
        for (String f : features) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, 0, 0, UIUtils.dp(this, 12));
            row.setGravity(Gravity.CENTER_VERTICAL);

            TextView check = new TextView(this);
            check.setText("\u2728");
            check.setTextColor(UIUtils.COLOR_CYAN);
            check.setTextSize(16);
            check.setPadding(0, 0, UIUtils.dp(this, 10), 0);
            row.addView(check);

            TextView txt = new TextView(this);
            txt.setText(f);
            txt.setTextColor(Color.WHITE);
            txt.setTextSize(16);
            row.addView(txt);

            root.addView(row);
        }

        // The 30 dp height makes a blank spacer before the plan cards.
        root.addView(new View(this), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UIUtils.dp(this, 30)));

        // 1. MONTHLY CARD
        LinearLayout monthlyCard = createPlanCard("MONTHLY", "$1.99", "/month", false);
        // The bottom margin separates the monthly card from the yearly one.
        LinearLayout.LayoutParams monthlyParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        monthlyParams.bottomMargin = UIUtils.dp(this, 20);
        root.addView(monthlyCard, monthlyParams);

        // 2. YEARLY CARD (Best Value)
        LinearLayout yearlyCard = createPlanCard("YEARLY", "$9.99", "/year", true);
        root.addView(yearlyCard);

        // Restore & Trust Footer
        TextView trust = new TextView(this);
        trust.setText("\ud83d\udd12 Secure  |  \u21a9\ufe0f Cancel Anytime  |  \u2b50 Top Rated");
        trust.setTextColor(UIUtils.COLOR_GREY);
        trust.setGravity(Gravity.CENTER);
        trust.setTextSize(12);
        trust.setPadding(0, UIUtils.dp(this, 30), 0, UIUtils.dp(this, 20));
        root.addView(trust);

        LinearLayout linkContainer = new LinearLayout(this);
        linkContainer.setGravity(Gravity.CENTER);
        linkContainer.setOrientation(LinearLayout.VERTICAL);

        TextView restoreBtn = new TextView(this);
        restoreBtn.setText("Restore Purchases");
        restoreBtn.setTextColor(UIUtils.COLOR_TEXT_GREY);
        restoreBtn.setPaintFlags(restoreBtn.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        // The restore link goes through restore(), which checks premium status again after a fixed
        // delay.
        restoreBtn.setOnClickListener(v -> restore());
        restoreBtn.setPadding(0, UIUtils.dp(this, 10), 0, UIUtils.dp(this, 10));
        linkContainer.addView(restoreBtn);

        TextView redeemBtn = new TextView(this);
        redeemBtn.setText("Redeem Code");
        redeemBtn.setTextColor(UIUtils.COLOR_CYAN);
        redeemBtn.setPaintFlags(redeemBtn.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        redeemBtn.setOnClickListener(v -> showRedeemDialog());
        redeemBtn.setPadding(0, 0, 0, UIUtils.dp(this, 10));
        linkContainer.addView(redeemBtn);

        TextView privacy = new TextView(this);
        privacy.setText("Privacy Policy \u00b7 Terms of Service");
        privacy.setTextColor(Color.DKGRAY);
        privacy.setTextSize(10);
        // The legal link opens PrivacyPolicyActivity without finishing this screen, so Back
        // returns here.
        privacy.setOnClickListener(v -> startActivity(new Intent(this, PrivacyPolicyActivity.class)));
        linkContainer.addView(privacy);

        root.addView(linkContainer);

        scroll.addView(root);
        return scroll;
    }

    /**
     * One builder makes both plan cards. isBestValue picks the gradient styling, the badge, the
     * savings line and which set of fields receives the button and price view.
     */
    private LinearLayout createPlanCard(String title, String price, String period, boolean isBestValue) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(UIUtils.dp(this, 20), UIUtils.dp(this, 20), UIUtils.dp(this, 20), UIUtils.dp(this, 20));

        if (isBestValue) {
            // Cyan-to-blue gradient background for best plan
            card.setBackground(UIUtils.getGradient(UIUtils.COLOR_CYAN, UIUtils.COLOR_BLUE, UIUtils.dp(this, 16)));
        } else {
            card.setBackground(UIUtils.getCardBg(this));
        }

        // Header
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);

        TextView planName = new TextView(this);
        planName.setText(title);
        planName.setTextColor(isBestValue ? Color.WHITE : UIUtils.COLOR_GREY);
        planName.setTypeface(null, Typeface.BOLD);
        planName.setTextSize(14);
        // Zero width with a weight of 1 lets the plan name take all leftover width, which pushes
        // the badge to the right edge.
        header.addView(planName, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)); // Left align

        if (isBestValue) {
            TextView badge = new TextView(this);
            badge.setText("\ud83c\udfc6 BEST VALUE");
            badge.setTextColor(UIUtils.COLOR_GOLD);
            badge.setTextSize(12);
            badge.setTypeface(null, Typeface.BOLD);
            header.addView(badge);
        }
        card.addView(header);

        // Price Row
        LinearLayout priceRow = new LinearLayout(this);
        priceRow.setOrientation(LinearLayout.HORIZONTAL);
        priceRow.setPadding(0, UIUtils.dp(this, 10), 0, UIUtils.dp(this, 20));
        // Bottom gravity lines up the smaller period text with the baseline area of the large
        // price.
        priceRow.setGravity(Gravity.BOTTOM);

        TextView bigPrice = new TextView(this);
        bigPrice.setText(price);
        bigPrice.setTextSize(28);
        bigPrice.setTypeface(null, Typeface.BOLD);
        bigPrice.setTextColor(Color.WHITE);
        priceRow.addView(bigPrice);

        TextView perPeriod = new TextView(this);
        perPeriod.setText(period);
        perPeriod.setTextColor(isBestValue ? Color.parseColor("#E0E0E0") : UIUtils.COLOR_GREY);
        perPeriod.setTextSize(16);
        perPeriod.setPadding(UIUtils.dp(this, 5), 0, 0, 5);
        priceRow.addView(perPeriod);

        card.addView(priceRow);

        // Savings Row
        if (isBestValue) {
            TextView save = new TextView(this);
            // The savings text is fixed and is not updated by fetchProducts. It works out from the
            // placeholders: 1.99 × 12 = 23.88, and 23.88 − 9.99 = 13.89, which is about 58% of
            // 23.88.
            save.setText("YOU SAVE $13.89 (58% OFF)");
            save.setTextColor(UIUtils.COLOR_GOLD);
            save.setTextSize(12);
            save.setTypeface(null, Typeface.BOLD);
            save.setPadding(0, 0, 0, UIUtils.dp(this, 15));
            card.addView(save);
        }

        // Action Button
        Button btn = new Button(this);
        btn.setText(isBestValue ? "Start Yearly \u2192" : "Start Monthly");
        if (isBestValue) {
            btn.setBackground(UIUtils.getButtonBg(Color.WHITE, UIUtils.dp(this, 8)));
            btn.setTextColor(UIUtils.COLOR_BLUE);
        } else {
            btn.setBackground(UIUtils.getButtonBg(Color.TRANSPARENT, UIUtils.dp(this, 8)));
            btn.setTextColor(UIUtils.COLOR_CYAN);
        }
        // Every card's button starts disabled. Only fetchProducts enables a button, once it has
        // that product's details.
        btn.setEnabled(false);

        if (isBestValue) {
            btnYearly = btn;
            tvYearlyPrice = bigPrice; // Allow updating this big price
            // The lambda reads yearlyDetails when the button is tapped, so it sees the value
            // fetchProducts set later.
            btn.setOnClickListener(v -> purchase(yearlyDetails));
        } else {
            btnMonthly = btn;
            tvMonthlyPrice = bigPrice;
            btn.setOnClickListener(v -> purchase(monthlyDetails));
        }
        card.addView(btn);

        return card;
    }

    private void purchase(ProductDetails details) {
        // A null product returns silently, without showing the progress dialog.
        if (details == null)
            return;
        progressDialog.show();
        billingManager.launchPurchase(this, details, new SubscriptionManager.PurchaseListener() {
            @Override
            public void onSuccess(String plan) {
                progressDialog.dismiss();
                // The success dialog cannot be cancelled, so the user must tap OK, which navigates
                // away.
                new AlertDialog.Builder(SubscriptionActivity.this)
                        .setTitle("Success! \ud83c\udf89")
                        .setMessage("Welcome to Premium! Unlimited blocking activated.")
                        .setPositiveButton("OK", (d, w) -> {
                            // MainActivity is started and this screen is finished, so Back does
                            // not return to the paywall after buying.
                            startActivity(new Intent(SubscriptionActivity.this, MainActivity.class));
                            finish();
                        })
                        .setCancelable(false).show();
            }

            @Override
            public void onError(String err) {
                progressDialog.dismiss();
                Toast.makeText(SubscriptionActivity.this, "Failed: " + err, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled() {
                // A user cancel only hides the progress dialog and shows no message.
                progressDialog.dismiss();
            }
        });
    }

    private void restore() {
        // The outcome is not taken from a callback. The result is judged by polling isPremium
        // once, later on.
        billingManager.checkAndRestorePurchases();
        Toast.makeText(this, "Restoring...", Toast.LENGTH_SHORT).show();
        // Posting to the decor view runs the check on the UI thread after 3000 ms. Whatever
        // isPremium reports at that moment decides between closing the screen and showing the
        // not-found toast.
        getWindow().getDecorView().postDelayed(() -> {
            if (billingManager.isPremium()) {
                Toast.makeText(this, "Premium restored!", Toast.LENGTH_SHORT).show();
                finish();
            } else
                Toast.makeText(this, "No subscription found.", Toast.LENGTH_SHORT).show();
        }, 3000);
    }

    private void showRedeemDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Redeem Voucher");
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("Enter Code");
        builder.setView(input);

        builder.setPositiveButton("Redeem", (dialog, which) -> {
            // The code is sent exactly as typed, with no trimming or length check here.
            String code = input.getText().toString();
            Toast.makeText(this, "Verifying...", Toast.LENGTH_SHORT).show();

            billingManager.redeemVoucherAsync(code, new SubscriptionManager.VoucherListener() {
                @Override
                public void onSuccess(int days) {
                    Toast.makeText(SubscriptionActivity.this, "Premium Activated (" + days + " Days)!",
                            Toast.LENGTH_LONG).show();
                    // recreate rebuilds the activity, so onCreate runs again, reconnects billing
                    // and reloads prices into fresh views.
                    recreate(); // Refresh UI
                }

                @Override
                public void onError(String msg) {
                    Toast.makeText(SubscriptionActivity.this, "Error: " + msg, Toast.LENGTH_LONG).show();
                }
            });
        });
        // A null listener means Cancel only closes the dialog.
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }
}
