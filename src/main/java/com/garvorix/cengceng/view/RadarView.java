/*
 * Draws a pulsing ripple indicator. startRippleAnimation creates one looping animator, and its
 * value, phase, drives every ripple. On each frame onDraw spaces the three ripples a third of a
 * cycle apart, and each one grows from the centre to half the smaller side while its alpha falls
 * to zero. stopRippleAnimation cancels and drops the animator, and because onDraw draws nothing
 * without one, the view goes blank; detaching from the window stops it the same way.
 */
package com.garvorix.cengceng.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Ripple indicator: while running, three circles grow from the centre to the edge and fade out,
 * one after another.
 */
public class RadarView extends View {
    private static final int RIPPLES = 3;
    private static final int RIPPLE_COLOR = 0xFFFF6A88;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Non-null exactly while the ripples run, so start and stop use it as the running flag and
     * onDraw draws nothing while it is null.
     */
    private ValueAnimator animator;
    /** 0..1, how far the first ripple has grown. */
    private float phase;

    public RadarView(Context context) {
        super(context);
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RadarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startRippleAnimation() {
        // A second start while running is ignored, so only one animator ever writes phase.
        if (animator != null) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2400);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                phase = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRippleAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRippleAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (animator == null) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        for (int i = 0; i < RIPPLES; i++) {
            // Shifts each ripple by a third of a cycle and wraps it into 0..1; with phase 0.8,
            // ripple 1 gets (0.8 + 0.333) % 1 = 0.133, a small and nearly opaque circle.
            float progress = (phase + i / (float) RIPPLES) % 1f;
            paint.setColor(RIPPLE_COLOR);
            // Alpha runs from 160 at the centre down to 0 at the edge, so a ripple has vanished by
            // the time it wraps back to radius 0.
            paint.setAlpha((int) (160 * (1 - progress)));
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * progress, paint);
        }
    }
}
