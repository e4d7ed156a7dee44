/*
 * Checks the premium screen and SubscriptionManager under Robolectric. Each test first clears the
 * cached manager and the billing stub's store. It then opens the premium screen by tapping the
 * main screen's plan line and taps buttons by their text. Results are read from toasts, dialogs,
 * the "adblock" prefs and the Firestore collection "vouchers". Purchases and restores go through
 * BillingStore. The last tests call SubscriptionManager directly to check voucher and expiry rules
 * without any screen.
 */
package com.jalvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.billingclient.api.BillingStore;
import com.google.firebase.firestore.FirebaseFirestore;
import com.jalvatra.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Jobs 7, 8 and 20: plans, purchase, restore and vouchers, from the premium screen. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * 86,400,000 ms. The L suffix keeps the arithmetic in long, so sums such as before + 10 * DAY
     * stay long.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Ui.find matches texts exactly, so the yearly label must include its trailing arrow
     * character.
     */
    private static final String MONTHLY = "Start Monthly", YEARLY = "Start Yearly \u2192";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openPremium and kept so that a test can pause and resume the main screen after the
     * premium screen has closed.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void fresh() throws Exception {
        // Both resets are needed because the manager singleton and BillingStore's static lists
        // outlive a single test in the same JVM.
        Ui.forgetSubscriptionManager();
        BillingStore.clear();
    }

    @Test
    public void plansShowTheStorePricesAndEnableOnlyThosePlans() throws Exception {
        // Only the yearly product is in the store. "$1.99" still shows, so the monthly price is
        // the screen's own text, and only the store-listed plan's button is enabled.
        BillingStore.putProduct(SubscriptionManager.YEARLY, "$12.49");
        Activity premium = openPremium();
        assertTrue(Ui.texts(premium).containsAll(List.of("$12.49", "$1.99")));
        assertTrue(Ui.find(premium, Button.class, YEARLY).isEnabled());
        assertFalse(Ui.find(premium, Button.class, MONTHLY).isEnabled());
    }

    @Test
    public void unpaidPurchaseFailsAndPaidOneIsAcknowledgedIntoPremium() throws Exception {
        BillingStore.putProduct(SubscriptionManager.MONTHLY, "$1.99");
        BillingStore.putProduct(SubscriptionManager.YEARLY, "$9.99");
        // Only yearly is marked paid, so the monthly flow reports an error and the yearly one
        // completes.
        BillingStore.markPaid(SubscriptionManager.YEARLY);
        Activity premium = openPremium();

        Ui.click(premium, MONTHLY);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed: "));
        // The latest dialog, the one shown while buying, must be closed again after a failed
        // payment.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(Ui.prefs().getBoolean("is_premium", false));

        Ui.click(premium, YEARLY);
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(success).getMessage().toString().startsWith("Welcome to Premium!"));
        assertTrue(Ui.prefs().getBoolean("is_premium", false));
        // Confirming the welcome dialog is what moves on: after idling, the screen has started
        // MainActivity and is finishing.
        success.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launcher.next(premium) instanceof MainActivity);
        assertTrue(premium.isFinishing());
    }

    @Test
    public void restoreSetsPremiumFromTheStorePurchasesAfterThreeSeconds() throws Exception {
        // The flag is set beforehand to show that restore goes by store purchases: with the flag
        // true and nothing owned, it still reports no subscription.
        Ui.prefs().edit().putBoolean("is_premium", true).commit();
        Activity premium = openPremium();
        Ui.click(premium, "Restore Purchases");
        // Restore answers after three seconds of main-looper time, so the clock is advanced by
        // exactly that much before the toast is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("No subscription found.", ShadowToast.getTextOfLatestToast());
        assertFalse(premium.isFinishing());

        // Once a monthly purchase is in the store, the same tap restores premium and closes the
        // screen.
        BillingStore.setPurchase(SubscriptionManager.MONTHLY);
        Ui.click(premium, "Restore Purchases");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Premium restored!", ShadowToast.getTextOfLatestToast());
        assertTrue(premium.isFinishing());
    }

    @Test
    public void redeemedVoucherIsMarkedUsedOnlineAndExtendsPremium() throws Exception {
        Activity premium = openPremium();
        long before = System.currentTimeMillis();
        // Spaces, lower case and the hyphen are dropped: " pr-o2 " is stored as "PRO2" and grants
        // two days.
        redeem(premium, " pr-o2 ");
        assertEquals("Premium Activated (2 Days)!", ShadowToast.getTextOfLatestToast());
        long expiry = Ui.prefs().getLong("premium_expiry", 0);
        // The expiry must lie two days (172,800,000 ms) after some moment between the start and
        // the end of the redeem.
        assertTrue(expiry >= before + 2 * DAY && expiry <= System.currentTimeMillis() + 2 * DAY);
        assertEquals(Set.of("PRO2"), Ui.prefs().getStringSet("redeemed_codes", null));
        // The online redeem marks the voucher's document as used.
        assertEquals(Boolean.TRUE, FirebaseFirestore.getInstance().collection("vouchers").document("PRO2")
                .get().getResult().getBoolean("used"));
        // Destroyed, not just finishing: the screen is fully gone after a voucher succeeds.
        assertTrue(premium.isDestroyed());

        // Pausing and resuming makes the main screen read the plan again, and the line now names
        // Premium.
        main.pause().resume();
        assertTrue(((TextView) main.get().findViewById(R.id.tvProtection)).getText().toString().contains("Premium"));
    }

    @Test
    public void voucherErrorsLeavePremiumOff() throws Exception {
        // Sets up the two "already used" cases: FREE1 is redeemed locally on this device, and
        // TEST10 is marked used online.
        Ui.prefs().edit().putStringSet("redeemed_codes", Set.of("FREE1")).commit();
        FirebaseFirestore.getInstance().collection("vouchers").document("TEST10").set(Map.of("used", true));
        Activity premium = openPremium();
        // An empty code is rejected as invalid before any other check.
        redeem(premium, "");
        assertEquals("Error: Invalid Code or Signature", ShadowToast.getTextOfLatestToast());
        // "free-1" normalizes to FREE1, which the device's redeemed set already holds.
        redeem(premium, "free-1");
        assertEquals("Error: Already used on this device", ShadowToast.getTextOfLatestToast());
        // TEST10 is new to the device but its online document says used.
        redeem(premium, "TEST10");
        assertEquals("Error: Code already used", ShadowToast.getTextOfLatestToast());
        // None of the three failures touched the expiry.
        assertEquals(0, Ui.prefs().getLong("premium_expiry", 0));
    }

    @Test
    public void offlineVoucherFollowsTheSameRulesAndAddsToTheExpiry() {
        // The manager's own redeem needs no dialog. Null and unknown codes return false.
        SubscriptionManager manager = SubscriptionManager.getInstance(app);
        assertFalse(manager.redeemVoucher(null));
        assertFalse(manager.redeemVoucher("NOT-A-CODE"));
        long before = System.currentTimeMillis();
        // " te-st10 " normalizes to TEST10 and grants ten days from now.
        assertTrue(manager.redeemVoucher(" te-st10 "));
        long expiry = manager.getExpiry();
        assertTrue(expiry >= before + 10 * DAY && expiry <= System.currentTimeMillis() + 10 * DAY);
        // A code can be redeemed once. The second try fails and leaves the expiry alone.
        assertFalse(manager.redeemVoucher("TEST10"));
        assertTrue(manager.redeemVoucher("FREE1"));
        // FREE1 adds exactly one day to the existing expiry, not to the current time.
        assertEquals(expiry + DAY, manager.getExpiry());
    }

    @Test
    public void premiumComesFromTheFlagOrAnExpiryAhead() {
        // A fresh app has neither a flag nor an expiry.
        SubscriptionManager manager = SubscriptionManager.getInstance(app);
        assertFalse(manager.isPremium());
        // An expiry one second in the past does not count.
        Ui.prefs().edit().putLong("premium_expiry", System.currentTimeMillis() - 1000).commit();
        assertFalse(manager.isPremium());
        Ui.prefs().edit().putLong("premium_expiry", System.currentTimeMillis() + DAY).commit();
        assertTrue(manager.isPremium());
        // With the expiry at 0, the "is_premium" flag alone is enough.
        Ui.prefs().edit().putLong("premium_expiry", 0).putBoolean("is_premium", true).commit();
        assertTrue(manager.isPremium());
    }

    /** The premium screen, opened from the main screen's plan line. */
    private Activity openPremium() throws Exception {
        // setup() runs create, start and resume. Launcher.next then opens whatever activity the
        // tap started.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.tvProtection).performClick();
        return Launcher.next(main.get());
    }

    /**
     * Types a code into the redeem dialog and confirms it. The cast assumes the dialog's view is
     * the EditText itself. The final idle runs the work the confirmation posts.
     */
    private static void redeem(Activity premium, String code) {
        Ui.click(premium, "Redeem Code");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
