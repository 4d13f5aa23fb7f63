/*
 * Draws each wheel item as centred text. The size shrinks linearly from 18sp in the middle row to
 * 14sp at one row or more away. The text uses the selected colour while the item is within half a
 * row of the middle, and the normal colour otherwise.
 */
package com.garvorix.cengceng.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Scroll picker of strings: the selected one large in the selected colour, the others smaller in
 * the normal colour.
 */
public class StringScrollPicker extends ScrollPickerView<String> {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int selectedColor = Color.BLACK;
    private int normalColor = Color.GRAY;
    private float maxTextSize;
    private float minTextSize;

    public StringScrollPicker(Context context) {
        super(context);
        init();
    }

    public StringScrollPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StringScrollPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Both sizes are converted from sp once, at construction, using the display metrics of
        // that moment.
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics());
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setColor(int selectedColor, int normalColor) {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        invalidate();
    }

    @Override
    protected void drawItem(Canvas canvas, String item, float distance, float top, float rowHeight) {
        paint.setColor(distance < 0.5f ? selectedColor : normalColor);
        // Example: distance 0.5 gives 18 - 4 * 0.5 = 16 sp in pixels; from one row away onwards
        // the size stays at 14 sp.
        paint.setTextSize(maxTextSize - (maxTextSize - minTextSize) * Math.min(distance, 1f));
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres the glyphs vertically in the row: ascent is negative, so subtracting half of
        // ascent plus descent puts the baseline below the row's middle.
        float baseline = top + rowHeight / 2 - (fm.ascent + fm.descent) / 2;
        canvas.drawText(item, getWidth() / 2f, baseline, paint);
    }
}
