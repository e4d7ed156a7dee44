/*
 * Draws a round on/off button straight onto the canvas: an outer ring, a filled inner disc and a
 * power symbol, all sized from the view's smaller side. setState stores the flag and starts or
 * stops a looping animator. While the button is on, each tick of that animator stores a phase
 * between 0 and 1 and triggers a redraw, so onDraw widens the ring's glow and raises its opacity
 * in step.
 */
package com.jalvatra;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class PowerButtonView extends View {
    private boolean isOn = false;
    private Paint paintRing;
    private Paint paintFill;
    private Paint paintIcon;
    /**
     * Runs from 0 to 1 over 1500 ms, then back again, forever; each eased value lands in
     * pulsePhase.
     */
    private ValueAnimator pulseAnimator;
    private float pulsePhase = 0f;

    public PowerButtonView(Context context) {
        super(context);
        init();
    }

    private void init() {
        paintRing = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintRing.setStyle(Paint.Style.STROKE);
        
        paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintFill.setStyle(Paint.Style.FILL);
        
        paintIcon = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintIcon.setStyle(Paint.Style.STROKE);
        paintIcon.setStrokeCap(Paint.Cap.ROUND);
        
        pulseAnimator = ValueAnimator.ofFloat(0f, 1f);
        pulseAnimator.setDuration(1500);
        pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        pulseAnimator.addUpdateListener(animation -> {
            pulsePhase = (float) animation.getAnimatedValue();
            invalidate();
        });
    }

    public void setState(boolean isOn) {
        this.isOn = isOn;
        if (isOn) {
            // The isStarted guard keeps a repeated on call from restarting the pulse from phase 0.
            if (!pulseAnimator.isStarted()) {
                pulseAnimator.start();
            }
        } else {
            if (pulseAnimator.isStarted()) {
                pulseAnimator.cancel();
                pulsePhase = 0f;
            }
        }
        invalidate();
    }
    
    public boolean isOn() { return isOn; }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching cancels the animator, so running setState again here restarts the pulse if the
        // button was left on.
        setState(isOn);
    }

    /** The pulse would otherwise keep running, and holding this view, once its screen is gone. */
    @Override
    protected void onDetachedFromWindow() {
        pulseAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        // Leaves a 20 dp margin for the glow. For example, a 300 by 400 px view at density 2 gives
        // cx 150 and a radius of 150 - 40 = 110.
        int radius = Math.min(cx, cy) - UIUtils.dp(getContext(), 20);
        
        if (isOn) {
            paintRing.setStrokeWidth(UIUtils.dp(getContext(), 4));
            paintRing.setColor(UIUtils.COLOR_CYAN);
            // setColor also sets alpha, so setAlpha must come after it. At phase 0.5 the glow
            // spreads dp(20) and alpha is (int) 202.5 = 202.
            paintRing.setShadowLayer(UIUtils.dp(getContext(), 15 + pulsePhase * 10), 0, 0, UIUtils.COLOR_CYAN);
            paintRing.setAlpha((int)(150 + pulsePhase * 105));
        } else {
            paintRing.setStrokeWidth(UIUtils.dp(getContext(), 2));
            paintRing.setColor(UIUtils.COLOR_RED);
            paintRing.setShadowLayer(UIUtils.dp(getContext(), 10), 0, 0, UIUtils.COLOR_RED);
            // The paint is reused across draws, so this restores the full opacity that an earlier
            // on-state draw lowered.
            paintRing.setAlpha(255);
        }
        
        canvas.drawCircle(cx, cy, radius, paintRing);
        paintRing.clearShadowLayer();
        
        int innerRadius = radius - UIUtils.dp(getContext(), 10);
        if (isOn) {
            LinearGradient grad = new LinearGradient(cx, cy - innerRadius, cx, cy + innerRadius, UIUtils.COLOR_CYAN, UIUtils.COLOR_BLUE, Shader.TileMode.CLAMP);
            paintFill.setShader(grad);
        } else {
            // A shader overrides the paint colour, so the on-state gradient must be cleared for
            // the navy fill to show.
            paintFill.setShader(null);
            paintFill.setColor(UIUtils.COLOR_NAVY_CARD);
        }
        canvas.drawCircle(cx, cy, innerRadius, paintFill);
        
        int iconSize = innerRadius / 2;
        paintIcon.setStrokeWidth(UIUtils.dp(getContext(), 6));
        paintIcon.setColor(isOn ? Color.WHITE : UIUtils.COLOR_RED);
        
        RectF oval = new RectF(cx - iconSize, cy - iconSize, cx + iconSize, cy + iconSize);
        // Angles run clockwise from 3 o'clock, so starting at -60 and sweeping 300 degrees leaves
        // a 60-degree gap centred on the top. The line then drops through that gap; with iconSize
        // 50 it spans cy-50 to cy-20.
        canvas.drawArc(oval, -60, 300, false, paintIcon);
        canvas.drawLine(cx, cy - iconSize, cx, cy - iconSize * 0.4f, paintIcon);
    }
}
