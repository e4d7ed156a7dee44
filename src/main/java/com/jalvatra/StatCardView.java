/*
 * A centred vertical card that stacks three texts: a large icon, a bold cyan value and a small
 * grey label, with padding and a card background from UIUtils. Only the value can change after
 * construction, through setValue; the icon and label stay as given.
 */
package com.jalvatra;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatCardView extends LinearLayout {
    private TextView tvIcon, tvValue, tvLabel;

    /**
     * The arguments run icon, label, value, which differs from the order in which the texts are
     * stacked.
     */
    public StatCardView(Context context, String icon, String label, String value) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setPadding(UIUtils.dp(context, 12), UIUtils.dp(context, 16), UIUtils.dp(context, 12), UIUtils.dp(context, 16));
        setBackground(UIUtils.getCardBg(context));
        
        tvIcon = new TextView(context);
        tvIcon.setText(icon);
        tvIcon.setTextSize(24);
        tvIcon.setGravity(Gravity.CENTER);
        addView(tvIcon);
        
        tvValue = new TextView(context);
        tvValue.setText(value);
        tvValue.setTextSize(18);
        tvValue.setTextColor(UIUtils.COLOR_CYAN);
        tvValue.setTypeface(null, Typeface.BOLD);
        tvValue.setGravity(Gravity.CENTER);
        tvValue.setPadding(0, UIUtils.dp(context, 8), 0, 0);
        addView(tvValue);
        
        tvLabel = new TextView(context);
        tvLabel.setText(label);
        tvLabel.setTextSize(12);
        tvLabel.setTextColor(UIUtils.COLOR_GREY);
        tvLabel.setGravity(Gravity.CENTER);
        addView(tvLabel);
    }

    public void setValue(String value) {
        tvValue.setText(value);
    }
}
