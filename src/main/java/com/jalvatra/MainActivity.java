/*
 * Lets the user start and stop the VPN filter and see its block count and plan. The "adblock"
 * preferences carry the state between this screen and the service: onResume reads "running" and
 * "count" and registers a receiver for the service's broadcasts, and onPause removes it again, so
 * live updates arrive only while the screen is in front. The button and the power view both call
 * toggle. toggle either stops the service, or gets VPN consent and starts the service through
 * onActivityResult, and in both cases it writes "running" itself.
 */
package com.jalvatra;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Main switch: shows whether the VPN filter runs, turns it on and off, and shows the counts that
 * the service publishes.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult checks to pick out the VPN consent result; toggle also
     * passes it when it calls onActivityResult directly.
     */
    private static final int VPN_REQUEST = 1;

    /**
     * Set in onCreate, before onResume can register the receiver, which falls back to the stored
     * "count" through it.
     */
    private SharedPreferences prefs;
    private TextView tvStatus, tvBlocked, tvProtection;
    private Button btnToggle;
    /**
     * Built in code and added to the cardStatus layout; showState sets it together with the text
     * views so both show the same state.
     */
    private PowerButtonView powerButton;

    /**
     * The service reports each block with UPDATE and the free daily limit with LIMIT_REACHED.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only UPDATE and LIMIT_REACHED are registered, so any intent other than LIMIT_REACHED
            // is an UPDATE; a missing "count" extra falls back to the stored count.
            if ("com.jalvatra.LIMIT_REACHED".equals(intent.getAction())) offerPremium();
            else showCount(intent.getLongExtra("count", prefs.getLong("count", 0)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same preferences file that OnboardingActivity writes "onboarded" to; "running" and
        // "count" are read from it here.
        prefs = getSharedPreferences("adblock", MODE_PRIVATE);
        setContentView(R.layout.activity_main);

        tvStatus = findViewById(R.id.tvStatus);
        tvBlocked = findViewById(R.id.tvBlocked);
        tvProtection = findViewById(R.id.tvProtection);
        btnToggle = findViewById(R.id.btnToggle);
        btnToggle.setBackground(UIUtils.getRipple(UIUtils.COLOR_BLUE, UIUtils.COLOR_CYAN, UIUtils.dp(this, 8)));
        btnToggle.setTextColor(UIUtils.COLOR_WHITE);
        btnToggle.setOnClickListener(v -> toggle());

        powerButton = new PowerButtonView(this);
        powerButton.setOnClickListener(v -> toggle());
        ((ViewGroup) findViewById(R.id.cardStatus)).addView(powerButton);

        TextView tvDomains = findViewById(R.id.tvDomains);
        // The rule count is read once at creation and not refreshed in onResume.
        tvDomains.setText("Filter rules: " + DnsFilter.getDomainCount(this));

        // Tapping the count opens the statistics screen; tapping the plan line opens the
        // subscription screen.
        tvBlocked.setOnClickListener(v -> startActivity(new Intent(this, StatisticsActivity.class)));
        tvProtection.setOnClickListener(v -> startActivity(new Intent(this, SubscriptionActivity.class)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service's onRevoke clears "running", so the state is read again on every return.
        showState(prefs.getBoolean("running", false));
        showCount(prefs.getLong("count", 0));
        // Recomputed on each resume, so a plan change made on the subscription screen shows on
        // return.
        tvProtection.setText(SubscriptionManager.getInstance(this).isPremium()
                ? "Plan: Premium (unlimited)" : "Plan: Free (100 blocks a day) \u2192 Go Premium");

        IntentFilter filter = new IntentFilter("com.jalvatra.UPDATE");
        filter.addAction("com.jalvatra.LIMIT_REACHED");
        // From API 33 the receiver is registered as not exported, so other apps cannot deliver to
        // it; older versions take the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume; blocks broadcast while paused still show,
        // because onResume reads the stored count again.
        unregisterReceiver(receiver);
        super.onPause();
    }

    private void toggle() {
        if (prefs.getBoolean("running", false)) {
            // Stopping goes through startService with ACTION_STOP; the flag is cleared here at
            // once rather than waiting for the service.
            startService(new Intent(this, AdBlockVpnService.class).setAction(AdBlockVpnService.ACTION_STOP));
            Toast.makeText(this, R.string.blocker_stopped, Toast.LENGTH_SHORT).show();
            prefs.edit().putBoolean("running", false).apply();
            showState(false);
            return;
        }
        // A null Intent means the user already allowed this app's VPN.
        Intent consent = VpnService.prepare(this);
        // Both paths end in onActivityResult, so the start code lives in one place; with consent
        // already given it is called directly with RESULT_OK and no data.
        if (consent != null) startActivityForResult(consent, VPN_REQUEST);
        else onActivityResult(VPN_REQUEST, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes get only the superclass handling.
        if (requestCode != VPN_REQUEST) return;
        // A refused consent leaves "running" false and the screen as it was.
        if (resultCode != RESULT_OK) {
            Toast.makeText(this, R.string.vpn_permission_required, Toast.LENGTH_LONG).show();
            return;
        }
        startService(new Intent(this, AdBlockVpnService.class).setAction(AdBlockVpnService.ACTION_START));
        Toast.makeText(this, R.string.blocker_started, Toast.LENGTH_SHORT).show();
        // Written as soon as the start is requested, so the screen shows protected before the
        // service has come up.
        prefs.edit().putBoolean("running", true).apply();
        showState(true);
    }

    private void showState(boolean running) {
        // The status text, its colour, the button label and the power view all follow the one
        // flag.
        tvStatus.setText(running ? R.string.status_protected : R.string.status_not_protected);
        tvStatus.setTextColor(running ? UIUtils.COLOR_GREEN : UIUtils.COLOR_RED);
        btnToggle.setText(running ? R.string.disable_blocking : R.string.enable_blocking);
        powerButton.setState(running);
    }

    private void showCount(long count) {
        // The count fills the format argument of the ads_blocked string.
        tvBlocked.setText(getString(R.string.ads_blocked, count));
    }

    private void offerPremium() {
        // Go Premium opens the subscription screen; Later only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle("Daily limit reached")
                .setMessage("The free plan blocks 100 ads a day. Go Premium for unlimited blocking.")
                .setPositiveButton("Go Premium", (d, w) -> startActivity(new Intent(this, SubscriptionActivity.class)))
                .setNegativeButton("Later", null)
                .show();
    }
}
