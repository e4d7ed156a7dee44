/*
 * Draws an animated bar chart of integer values, with every bar scaled against the largest value.
 * The constructor starts a one-second animation that moves progress from 0 to 1, and each frame
 * redraws the view so the bars grow from the baseline. setData swaps the list and asks for a
 * redraw, and onDraw lays the bars out left to right with gaps as wide as the bars.
 */
package com.jalvatra;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

public class ChartGraphView extends View {
    private final Paint paintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds the caller's list itself, not a copy, and must never be null because onDraw calls
     * isEmpty on it.
     */
    private List<Integer> data = new ArrayList<>();
    /**
     * Animation fraction from 0 to 1 that multiplies every bar height, so bars start flat and
     * reach full height.
     */
    private float progress = 0f;
    
    public ChartGraphView(Context context) {
        super(context);
        paintText.setColor(UIUtils.COLOR_GREY);
        paintText.setTextSize(UIUtils.sp(context, 10));
        paintText.setTextAlign(Paint.Align.CENTER);
        
        // Start animation
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        // The animator runs once, from construction; later setData calls redraw at whatever
        // progress has reached and do not replay the growth.
        va.setDuration(1000);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            // Each animation frame requests a redraw, so onDraw sees the new progress.
            invalidate();
        });
        va.start();
    }
    
    public void setData(List<Integer> data) {
        // Redraws with the current progress value.
        this.data = data;
        invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        // With no values there is nothing to scale against, so nothing is drawn.
        if (data.isEmpty()) return;
        
        int w = getWidth();
        int h = getHeight();
        int padding = UIUtils.dp(getContext(), 16);
        int graphW = w - padding * 2;
        
        int max = 0;
        for (int v : data) if (v > max) max = v;
        // If every value is zero or below, max becomes 10 so the height division stays finite;
        // zero values then get zero-height bars.
        if (max == 0) max = 10;
        
        // n bars and n-1 equal gaps share the width, so there are 2n-1 slots; with 4 values and
        // graphW 700, barW = 700/7 = 100. Integer division can make barW 0 when there are more
        // slots than pixels.
        int barW = graphW / (data.size() * 2 - 1);
        int startX = padding;
        // Leaves the bottom padding plus an extra strip below the bars.
        int baseY = h - padding - UIUtils.dp(getContext(), 20);
        
        for (int i = 0; i < data.size(); i++) {
            int val = data.get(i);
            // The height is a share of the space from the top padding down to baseY; with val 5,
            // max 10, a 300 px span and progress 0.5, barH = 0.5*300*0.5 = 75.
            float barH = (float) val / max * (baseY - padding) * progress;
            
            RectF rect = new RectF(startX, baseY - barH, startX + barW, baseY);
            
            // A new gradient is made for each bar, from baseY up to that bar's top, so each bar
            // shows the full colour ramp over its own height.
            Shader gradient = new LinearGradient(startX, baseY, startX, baseY - barH,
                UIUtils.COLOR_CYAN, UIUtils.COLOR_BLUE, Shader.TileMode.CLAMP);
            paintBar.setShader(gradient);
            
            canvas.drawRoundRect(rect, UIUtils.dp(getContext(), 4), UIUtils.dp(getContext(), 4), paintBar);
            
            // Moves past one bar and one gap of the same width; in the example above, bars start
            // at padding, +200, +400 and +600.
            startX += barW * 2;
        }
    }
    

}
