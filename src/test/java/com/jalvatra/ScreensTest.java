/*
 * Checks each screen along the route a user takes. Launcher opens the manifest's launcher
 * activity, advances the main looper 2.5 s past the splash, and opens whichever activity the
 * previous screen started. Ui finds views by their texts, and the "adblock" prefs set each test's
 * starting state (onboarded, running, counts). The VPN toggle is checked by feeding back the
 * consent result, reading the queued service intents, and watching whether the power button still
 * asks to be redrawn.
 */
package com.jalvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvatra.host.Launcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** Jobs 1-6 and 9: the screens, opened from the launcher as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void fresh() throws Exception {
        // Only the manager reset is needed here, since these tests do not use BillingStore.
        Ui.forgetSubscriptionManager();
    }

    @Test
    public void splashShowsTheAppThenRoutesByOnboardedAndFinishes() throws Exception {
        // The splash is opened directly rather than through launch(), so it can be inspected
        // before its timer fires.
        Activity splash = Launcher.open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(splash instanceof SplashActivity);
        assertTrue(Ui.texts(splash).containsAll(List.of("Ad Blocker", "Browse Free. Live Free.")));
        // With a null text, find returns the first visible ImageView, which must be drawn from the
        // launcher icon.
        assertEquals(R.mipmap.ic_launcher, shadowOf(Ui.find(splash, ImageView.class, null).getDrawable()).getCreatedFromResId());
        // Advancing 2500 ms lets the splash forward; with "onboarded" unset it goes to onboarding.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(Launcher.next(splash) instanceof OnboardingActivity);
        assertTrue(splash.isFinishing());

        Ui.prefs().edit().putBoolean("onboarded", true).commit();
        // With "onboarded" set, the same route lands on the main screen.
        assertTrue(Launcher.launch() instanceof MainActivity);
    }

    @Test
    public void onboardingShowsThreePagesInOrderThenGetStartedOpensMain() throws Exception {
        Activity onboarding = Launcher.launch();
        int[] titles = {R.string.onboarding_title_1, R.string.onboarding_title_2, R.string.onboarding_title_3};
        int[] bodies = {R.string.onboarding_body_1, R.string.onboarding_body_2, R.string.onboarding_body_3};
        for (int page = 0; page < 3; page++) {
            assertTrue(Ui.texts(onboarding).containsAll(List.of(app.getString(titles[page]), app.getString(bodies[page]))));
            // Pages 0 and 1 are left with "Next", and the last page with the get-started text.
            Ui.click(onboarding, page < 2 ? "Next" : app.getString(R.string.get_started));
        }
        assertOnboardedIntoMain(onboarding);
    }

    @Test
    public void skipEndsOnboardingOnAnyPage() throws Exception {
        Activity onboarding = Launcher.launch();
        Ui.click(onboarding, "Next");
        // Skip is tapped on the second page, showing that it works past the first.
        Ui.click(onboarding, app.getString(R.string.skip));
        assertOnboardedIntoMain(onboarding);
    }

    @Test
    public void mainScreenShowsStateCountsAndPlanAndOpensStatisticsAndPremium() throws Exception {
        // A preset count of 42 must appear in the blocked line.
        Ui.prefs().edit().putBoolean("onboarded", true).putLong("count", 42).commit();
        Activity main = Launcher.launch();
        assertEquals(app.getString(R.string.status_not_protected), text(main, R.id.tvStatus));
        assertEquals(app.getString(R.string.enable_blocking), text(main, R.id.btnToggle));
        assertEquals(app.getString(R.string.ads_blocked, 42), text(main, R.id.tvBlocked));
        // The domain line must carry the count that DnsFilter reports for the app.
        assertTrue(text(main, R.id.tvDomains).contains(String.valueOf(DnsFilter.getDomainCount(app))));
        assertTrue(text(main, R.id.tvProtection).contains("Free"));
        assertFalse(power(main).isOn());

        // The blocked line opens statistics and the plan line opens the premium screen.
        main.findViewById(R.id.tvBlocked).performClick();
        assertTrue(Launcher.next(main) instanceof StatisticsActivity);
        main.findViewById(R.id.tvProtection).performClick();
        assertTrue(Launcher.next(main) instanceof SubscriptionActivity);
    }

    @Test
    public void toggleWithConsentStartsTheServiceAndToggleAgainStopsIt() throws Exception {
        // The controller is kept so that the same activity can later be paused, resumed and
        // destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btnToggle).performClick();
        // The toggle asks for consent through an activity for result. Returning RESULT_OK plays
        // the user accepting.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        // getNextStartedService consumes the queued intent, so the next read sees the stop intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AdBlockVpnService.class.getName(), start.getComponent().getClassName());
        assertEquals(AdBlockVpnService.ACTION_START, start.getAction());
        assertEquals(app.getString(R.string.blocker_started), ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.prefs().getBoolean("running", false));
        assertEquals(app.getString(R.string.status_protected), text(main, R.id.tvStatus));
        assertEquals(app.getString(R.string.disable_blocking), text(main, R.id.btnToggle));
        assertTrue(power(main).isOn());

        // Tapping the power button itself toggles the blocker off.
        power(main).performClick();
        assertEquals(AdBlockVpnService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
        assertEquals(app.getString(R.string.blocker_stopped), ShadowToast.getTextOfLatestToast());
        assertFalse(Ui.prefs().getBoolean("running", false));
        assertFalse(power(main).isOn());

        // Revoking the VPN clears "running"; the screen shows it when it resumes.
        Ui.prefs().edit().putBoolean("running", true).commit();
        controller.pause();
        // The service is built on its own; onRevoke reaches the activity only through the shared
        // prefs.
        Robolectric.buildService(AdBlockVpnService.class).create().get().onRevoke();
        controller.resume();
        assertEquals(app.getString(R.string.status_not_protected), text(main, R.id.tvStatus));

        // Closed while on, the power button stops pulsing.
        Ui.prefs().edit().putBoolean("running", true).commit();
        controller.pause().resume();
        PowerButtonView power = power(main);
        assertTrue(power.isOn());
        controller.pause().stop().destroy();
        // After destroy, the invalidated mark is cleared and 100 ms pass. No new redraw request
        // means the pulse has stopped.
        shadowOf(power).clearWasInvalidated();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(shadowOf(power).wasInvalidated());
    }

    @Test
    public void refusedVpnConsentStartsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnToggle).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.vpn_permission_required), ShadowToast.getTextOfLatestToast());
        // Null means no service intent was queued at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(Ui.prefs().getBoolean("running", false));
        assertEquals(app.getString(R.string.status_not_protected), text(main, R.id.tvStatus));
    }

    @Test
    public void updatesRefreshTheCountAndTheLimitOffersPremium() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The count travels as a long extra together with a blocked domain.
        app.sendBroadcast(new Intent("com.jalvatra.UPDATE").putExtra("count", 7L).putExtra("domain", "ads.yahoo.com"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.ads_blocked, 7), text(main, R.id.tvBlocked));

        // The limit broadcast is limited to the app's package. Idling delivers it, and the dialog
        // it shows offers premium.
        app.sendBroadcast(new Intent("com.jalvatra.LIMIT_REACHED").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Launcher.next(main) instanceof SubscriptionActivity);
    }

    @Test
    public void statisticsShowCountsSavedDataChartAndTopDomainsAndBackFinishes() {
        // Only the two counts come from prefs here. "4 MB", "55,000+" and the top domain are what
        // the screen shows alongside them.
        Ui.prefs().edit().putLong("count", 100).putLong("today_count", 7).commit();
        Activity stats = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        assertTrue(Ui.texts(stats).containsAll(List.of("100", "7", "4 MB", "55,000+", "googleads.g.doubleclick.net")));
        // find throws an AssertionError when no chart is visible, so this call is itself the
        // check.
        Ui.find(stats, ChartGraphView.class, null);
        Ui.click(stats, "\u2190");
        assertTrue(stats.isFinishing());
    }

    @Test
    public void privacyPolicyOpensFromPremiumAndBackFinishes() throws Exception {
        // The premium screen is built directly, since reaching the policy does not need the main
        // screen.
        Activity premium = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        Ui.click(premium, "Privacy Policy \u00b7 Terms of Service");
        Activity policy = Launcher.next(premium);
        assertTrue(policy instanceof PrivacyPolicyActivity);
        // The policy is one long text, so the check looks for a phrase inside any text.
        assertTrue(Ui.texts(policy).stream().anyMatch(t -> t.contains("does NOT collect, store, or transmit")));
        Ui.click(policy, "\u2190 Back");
        assertTrue(policy.isFinishing());
    }

    /**
     * Shared ending of both onboarding routes: the flag is saved, main opens, and onboarding
     * finishes.
     */
    private void assertOnboardedIntoMain(Activity onboarding) throws Exception {
        assertTrue(Ui.prefs().getBoolean("onboarded", false));
        assertTrue(Launcher.next(onboarding) instanceof MainActivity);
        assertTrue(onboarding.isFinishing());
    }

    private static String text(Activity screen, int id) {
        // The cast also works for buttons, since Button is a TextView.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static PowerButtonView power(Activity main) {
        // The power button has no id, so it is taken as the first child of the status card.
        return (PowerButtonView) ((ViewGroup) main.findViewById(R.id.cardStatus)).getChildAt(0);
    }
}
