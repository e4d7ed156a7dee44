/*
 * Holds the app's fixed colour palette and converts dp or sp sizes to pixels. It also builds
 * rounded backgrounds from the palette, with each drawable helper returning a new drawable.
 */
package com.jalvatra;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;

public class UIUtils {
    
    // Modern Dark Palette
    public static final int COLOR_NAVY_BG = Color.parseColor("#0A0E27");
    /**
     * Parsed once at class load; six-digit hex values are fully opaque.
     */
    public static final int COLOR_NAVY_CARD = Color.parseColor("#1A1F3C");
    public static final int COLOR_CYAN = Color.parseColor("#00D4FF");
    public static final int COLOR_BLUE = Color.parseColor("#0066FF");
    public static final int COLOR_GREEN = Color.parseColor("#00E676");
    public static final int COLOR_GREEN_DARK = Color.parseColor("#00BFA5");
    public static final int COLOR_RED = Color.parseColor("#FF1744");
    public static final int COLOR_RED_DARK = Color.parseColor("#D50000");
    public static final int COLOR_GOLD = Color.parseColor("#FFD700");
    public static final int COLOR_GREY = Color.parseColor("#8892B0");
    public static final int COLOR_TEXT_GREY = Color.parseColor("#B0B8D0");
    public static final int COLOR_WHITE = Color.WHITE;

    /**
     * Truncates to whole pixels: 12 dp at density 2.0 gives 24 px, and 1 dp at 1.5 gives 1 px.
     */
    public static int dp(Context c, float val) { 
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, val, c.getResources().getDisplayMetrics()); 
    }

    /**
     * Also scales by the user's font-size setting, so the result can differ from dp for the same
     * value.
     */
    public static int sp(Context c, float val) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, val, c.getResources().getDisplayMetrics());
    }
    
    /**
     * Blends c1 at the top-left to c2 at the bottom-right; the radius is in pixels.
     */
    public static GradientDrawable getGradient(int c1, int c2, float radius) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{c1, c2});
        gd.setCornerRadius(radius);
        return gd;
    }
    
    public static GradientDrawable getCardBg(Context c) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(COLOR_NAVY_CARD);
        // The 12 dp radius uses the given context's display density.
        gd.setCornerRadius(dp(c, 12));
        return gd;
    }
    
    public static GradientDrawable getButtonBg(int color, float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(radius);
        return gd;
    }

    /**
     * A state list rather than a ripple: it shows the pressed colour while touched and the normal
     * colour otherwise.
     */
    public static StateListDrawable getRipple(int bgColorNormal, int bgColorPressed, float radius) {
         StateListDrawable sld = new StateListDrawable();
         GradientDrawable pressed = getButtonBg(bgColorPressed, radius);
         GradientDrawable normal = getButtonBg(bgColorNormal, radius);
         
         // The pressed state must be added first, because the empty state set matches any state
         // and the first matching entry wins.
         sld.addState(new int[]{android.R.attr.state_pressed}, pressed);
         sld.addState(new int[]{}, normal);
         return sld;
    }
}
