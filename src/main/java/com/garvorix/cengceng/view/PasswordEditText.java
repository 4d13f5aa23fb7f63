/*
 * Replaces the normal text drawing with its own. onDraw never calls super, so the digits
 * themselves are never painted. Only a box outline, the dividers and one dot per entered character
 * are drawn.
 */
package com.garvorix.cengceng.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Six-digit code / pay password entry drawn as six boxes, a dot in each box that holds a digit.
 */
public class PasswordEditText extends EditText {
    private static final int LENGTH = 6;

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PasswordEditText(Context context) {
        super(context);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Replaces any other filters, so the six-character limit is the only one.
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        // Hides the cursor and turns off long-press, so the selection menu does not open over the
        // boxes.
        setCursorVisible(false);
        setLongClickable(false);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.GRAY);
        dotPaint.setColor(Color.BLACK);
    }

    /** The digits typed so far. */
    public String getPasswordString() {
        return getText().toString();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insets by half the stroke so the outer border is not clipped at the view edge.
        float half = borderPaint.getStrokeWidth() / 2;
        // For a 306 px wide view with a 2 px stroke, half is 1 and each box is 304 / 6, about 50.7
        // px.
        float boxWidth = (getWidth() - 2 * half) / LENGTH;
        float height = getHeight();
        canvas.drawRect(half, half, getWidth() - half, height - half, borderPaint);
        for (int i = 1; i < LENGTH; i++) {
            canvas.drawLine(half + i * boxWidth, 0, half + i * boxWidth, height, borderPaint);
        }
        // The dot is an eighth of the smaller of box width and height, so it fits inside a box of
        // any shape.
        float radius = Math.min(boxWidth, height) / 8;
        for (int i = 0; i < getText().length(); i++) {
            canvas.drawCircle(half + (i + 0.5f) * boxWidth, height / 2, radius, dotPaint);
        }
    }
}
