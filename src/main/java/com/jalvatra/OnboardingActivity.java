/*
 * Builds a three-page introduction entirely in code: a centered title and body, with a Skip and
 * Next row pinned to the bottom. The page index selects from two parallel arrays of string
 * resources, and showPage rewrites both texts and the Next label whenever the index changes. Next
 * moves forward until the last page, where it finishes the same way Skip does. Finishing stores
 * "onboarded" in the "adblock" preferences, opens MainActivity and closes this screen.
 */
package com.jalvatra;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Three introduction pages shown once; Skip or Get Started marks the user as onboarded and opens
 * the main screen.
 */
public class OnboardingActivity extends AppCompatActivity {

    /**
     * TITLES and BODIES are read at the same index, so they must keep the same length;
     * TITLES.length decides which page is last.
     */
    private static final int[] TITLES = {
            R.string.onboarding_title_1, R.string.onboarding_title_2, R.string.onboarding_title_3 };
    private static final int[] BODIES = {
            R.string.onboarding_body_1, R.string.onboarding_body_2, R.string.onboarding_body_3 };

    /**
     * Index into both arrays, from 0 up to TITLES.length - 1; only the Next handler raises it.
     */
    private int page = 0;
    private TextView titleView, bodyView;
    private Button nextBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A FrameLayout lets the text block sit centered while the button row is pinned to the
        // bottom edge of the same area.
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.navy_background));
        setContentView(rootLayout);

        // Page text, centered
        LinearLayout contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);
        contentLayout.setPadding(UIUtils.dp(this, 32), 0, UIUtils.dp(this, 32), 0);
        FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Wrap-content height with CENTER gravity centers the text block vertically instead of
        // stretching it over the screen.
        contentParams.gravity = Gravity.CENTER;
        rootLayout.addView(contentLayout, contentParams);

        titleView = new TextView(this);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        titleView.setTextColor(Color.WHITE);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        contentLayout.addView(titleView);

        bodyView = new TextView(this);
        bodyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        bodyView.setTextColor(UIUtils.COLOR_TEXT_GREY);
        bodyView.setGravity(Gravity.CENTER);
        bodyView.setPadding(0, UIUtils.dp(this, 16), 0, 0);
        contentLayout.addView(bodyView);

        // Skip and Next at the bottom
        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // BOTTOM gravity with a 32dp bottom margin keeps the row clear of the lower edge, whatever
        // the height of the text block.
        rowParams.gravity = Gravity.BOTTOM;
        rowParams.setMargins(UIUtils.dp(this, 24), 0, UIUtils.dp(this, 24), UIUtils.dp(this, 32));
        rootLayout.addView(buttonRow, rowParams);

        Button skipBtn = new Button(this);
        skipBtn.setText(R.string.skip);
        skipBtn.setTextColor(UIUtils.COLOR_GREY);
        skipBtn.setBackgroundColor(Color.TRANSPARENT);
        skipBtn.setOnClickListener(v -> finishOnboarding());
        // Zero width with weight 1 on both buttons splits the row into two equal halves.
        buttonRow.addView(skipBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        nextBtn = new Button(this);
        nextBtn.setTextColor(Color.WHITE);
        nextBtn.setBackground(UIUtils.getRipple(UIUtils.COLOR_BLUE, UIUtils.COLOR_CYAN, UIUtils.dp(this, 8)));
        nextBtn.setOnClickListener(v -> {
            // On the last page (index 2 with three titles) Next finishes; on pages 0 and 1 it
            // advances and redraws, e.g. from 0 to 1.
            if (page == TITLES.length - 1) finishOnboarding();
            else { page++; showPage(); }
        });
        buttonRow.addView(nextBtn, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        // Fills page 0 before the screen is first drawn; without this the texts and the Next label
        // would start empty.
        showPage();
    }

    private void showPage() {
        titleView.setText(TITLES[page]);
        bodyView.setText(BODIES[page]);
        // The last page relabels the button, matching the finish branch in the Next handler.
        if (page == TITLES.length - 1) nextBtn.setText(R.string.get_started);
        else nextBtn.setText("Next");
    }

    /**
     * Writes the same "onboarded" flag that SplashActivity reads.
     */
    private void finishOnboarding() {
        getSharedPreferences("adblock", MODE_PRIVATE).edit().putBoolean("onboarded", true).apply();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing takes onboarding off the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
