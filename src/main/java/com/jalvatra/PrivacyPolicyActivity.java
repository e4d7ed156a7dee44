/*
 * Shows a fixed privacy statement on a white scrolling page built in code, with a back button that
 * closes the screen and returns to whatever opened it.
 */
package com.jalvatra;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildUI());
    }

    /**
     * Builds the whole view tree by hand. ScrollView takes a single direct child, so the button,
     * title and text all go into one vertical LinearLayout, which is added last.
     */
    private ScrollView buildUI() {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(20), dp(20), dp(20), dp(20));

        Button backBtn = new Button(this);
        backBtn.setText("\u2190 Back");
        // finish() pops this activity, returning to the one below it on the back stack.
        backBtn.setOnClickListener(v -> finish());
        
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, 
                LinearLayout.LayoutParams.WRAP_CONTENT);
        root.addView(backBtn, btnParams);

        TextView title = new TextView(this);
        title.setText("Privacy Policy");
        title.setTextSize(24);
        title.setTextColor(Color.BLACK);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(20), 0, dp(20));
        root.addView(title);

        TextView content = new TextView(this);
        // The statement is a literal string in code rather than a string resource, so changing the
        // wording means editing this literal.
        String policyText = 
            "Effective Date: October 2023\n\n" +
            "1. Data Collection\n" +
            "This app does NOT collect, store, or transmit any user data. " +
            "We do not track your browsing history or personal information.\n\n" +
            
            "2. VPN Usage\n" +
            "This app uses a local VPN service on your device to intercept and filter " +
            "DNS requests. This is done strictly locally. No traffic is routed to any " +
            "remote VPN server.\n\n" +
            
            "3. Third Party Sharing\n" +
            "We do not share any data with third parties because we do not collect any data.\n\n" +
            
            "4. Contact Us\n" +
            "If you have questions, please contact us at: support@app.example";
            
        content.setText(policyText);
        content.setTextSize(16);
        content.setTextColor(Color.DKGRAY);
        // With zero extra spacing and a 1.2 multiplier, each line is 20% taller than the font's
        // default.
        content.setLineSpacing(0, 1.2f);
        root.addView(content);

        scrollView.addView(root);
        return scrollView;
    }

    /**
     * Converts dp to pixels with rounding; for example, 20 dp at density 2.75 is 55 px.
     */
    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
