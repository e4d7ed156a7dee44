/*
 * Shows a branded launch screen built in code, fills a progress bar over a fixed delay, then hands
 * off to onboarding or the main screen. One constant drives both the bar's animation and the
 * delayed route call, so navigation fires as the bar reaches full. The route call is posted to a
 * main-thread handler, and onDestroy clears that handler so a splash closed early never starts
 * another screen.
 */
package com.jalvatra;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SplashActivity extends AppCompatActivity {

    /**
     * Milliseconds, shared by the progress animation and the navigation delay, so changing it
     * moves both.
     */
    private static final int SPLASH_DURATION = 2500;
    /**
     * Bound to the main looper so that route runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Create main layout
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.navy_background));
        // Children added after setContentView still appear, since they join a tree that is already
        // the content view.
        setContentView(rootLayout);

        // Center content container
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, 
                FrameLayout.LayoutParams.WRAP_CONTENT);
        contentParams.gravity = Gravity.CENTER;
        rootLayout.addView(contentLayout, contentParams);

        // App Icon
        ImageView logoView = new ImageView(this);
        logoView.setImageResource(R.mipmap.ic_launcher);
        int iconSize = dp(120);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        logoParams.bottomMargin = dp(16);
        contentLayout.addView(logoView, logoParams);

        // App Name
        TextView nameView = new TextView(this);
        nameView.setText(getString(R.string.app_name));
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);
        nameView.setTextColor(Color.WHITE);
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setGravity(Gravity.CENTER);
        contentLayout.addView(nameView);

        // Tagline
        TextView taglineView = new TextView(this);
        taglineView.setText("Browse Free. Live Free.");
        taglineView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        taglineView.setTextColor(ContextCompat.getColor(this, R.color.cyan_accent));
        taglineView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        taglineView.setGravity(Gravity.CENTER);
        taglineView.setPadding(0, dp(8), 0, 0);
        contentLayout.addView(taglineView);

        // Progress bar at bottom
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.cyan_accent)));
        FrameLayout.LayoutParams pbParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, dp(4));
        pbParams.gravity = Gravity.BOTTOM;
        pbParams.bottomMargin = dp(48);
        pbParams.leftMargin = dp(48);
        pbParams.rightMargin = dp(48);
        rootLayout.addView(progressBar, pbParams);

        // Animate progress
        ObjectAnimator progressAnim = ObjectAnimator.ofInt(progressBar, "progress", 0, 100);
        progressAnim.setDuration(SPLASH_DURATION);
        // Decelerating makes the bar move quickly at first and creep near the end instead of
        // advancing at a steady rate.
        progressAnim.setInterpolator(new DecelerateInterpolator());
        progressAnim.start();

        // Navigation decision
        handler.postDelayed(this::route, SPLASH_DURATION);
    }

    /** Leaving the splash early (Back) drops the pending route. */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void route() {
        SharedPreferences prefs = getSharedPreferences("adblock", MODE_PRIVATE);
        // A missing flag reads as false, so only a stored true sends the user straight to
        // MainActivity.
        boolean onboarded = prefs.getBoolean("onboarded", false);
        
        Intent intent;
        if (!onboarded) {
            intent = new Intent(this, OnboardingActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        
        startActivity(intent);
        // Must follow startActivity so that this cross-fade replaces the default transition.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash from the back stack, so pressing Back on the next screen
        // does not return here.
        finish();
    }

    /**
     * Rounds dp to pixels; for example, the 120 dp logo is 360 px at density 3.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
