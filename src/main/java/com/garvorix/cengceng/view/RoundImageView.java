/*
 * Clips everything the image view draws, its background included, to a rounded rectangle whose 6dp
 * corner radius is converted to pixels with the display density. The path is rebuilt only when the
 * size changes, and draw reuses it on every frame.
 */
package com.garvorix.cengceng.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose picture and background are clipped to a rectangle with rounded corners (6dp).
 */
public class RoundImageView extends ImageView {
    private static final float RADIUS_DP = 6f;

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        rect.set(0, 0, w, h);
        // Reset comes first; otherwise each resize would add another rectangle to the same path.
        clipPath.reset();
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
    }

    @Override
    public void draw(Canvas canvas) {
        // Restoring to this save count keeps the clip from applying to whatever the parent draws
        // next.
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(save);
    }
}
