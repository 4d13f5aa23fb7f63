/*
 * Provides a three-row vertical wheel over a copy of the given list. selected is the index shown
 * in the middle row, and offset is the pixel shift of the whole column during a drag or snap.
 * Touch changes offset, and whenever offset passes half a row it moves selected by one and pulls
 * offset back by a row, so the pair always describes the same visual position. On release a short
 * animator eases offset to 0, and only then is a changed selection reported. onDraw lays out the
 * rows from these two values and leaves each item's look to the subclass's drawItem.
 */
package com.garvorix.cengceng.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Vertical wheel showing three rows with the selected item in the middle row. Dragging moves the
 * items and snaps to the nearest one; tapping the row above or below selects that item. Subclasses
 * draw one item.
 */
public abstract class ScrollPickerView<T> extends View {
    private static final int VISIBLE_ITEMS = 3;
    private static final int ROW_DP = 40;

    private List<T> data = new ArrayList<T>();
    /**
     * Index into data of the middle row; it stays 0 while data is empty.
     */
    private int selected;
    /** How far the items are dragged from their rest position, in px (positive = down). */
    private float offset;
    private float downY;
    private float lastY;
    /**
     * Holds the selection at touch-down, or the last one reported; settle compares against it, so
     * a drag that ends where it started reports nothing.
     */
    private int downSelected;
    private ValueAnimator settleAnimator;
    private OnSelectedListener listener;

    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    public ScrollPickerView(Context context) {
        super(context);
    }

    public ScrollPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Draws one item. distance is how many rows its centre is from the middle row (0 = selected).
     */
    protected abstract void drawItem(Canvas canvas, T item, float distance, float top, float rowHeight);

    /** Replaces the items and selects the middle one. */
    public void setData(List<T> list) {
        data = new ArrayList<T>(list);
        // Picks the middle item: five items select index 2, four also select index 2, and an empty
        // list selects 0. No listener call is made here.
        selected = data.size() / 2;
        offset = 0;
        invalidate();
    }

    public int getSelectedPosition() {
        return selected;
    }

    /** Selects an item and reports it to the listener when the selection changes. */
    public void setSelectedPosition(int position) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        // A snap still running would keep changing offset after it is zeroed below.
        if (settleAnimator != null) {
            settleAnimator.cancel();
        }
        int old = selected;
        selected = position;
        offset = 0;
        invalidate();
        if (old != position && listener != null) {
            listener.onSelected(this, position);
        }
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for three 40dp rows, for example 360 px at density 3; resolveSize still lets the
        // parent's spec override this.
        int rows = (int) (VISIBLE_ITEMS * ROW_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(rows, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float rowHeight = getHeight() / (float) VISIBLE_ITEMS;
        if (rowHeight <= 0) {
            return;
        }
        // VISIBLE_ITEMS / 2 is integer division giving 1, so the middle row starts one row height
        // down.
        float middleTop = rowHeight * (VISIBLE_ITEMS / 2);
        // Only items within three positions of selected can reach the view, because a drag rebases
        // selected every half row.
        for (int i = Math.max(0, selected - VISIBLE_ITEMS); i < data.size() && i <= selected + VISIBLE_ITEMS; i++) {
            // Example: height 360, so rows are 120, with selected 5 and offset 30: item 4 gets top
            // 120 - 120 + 30 = 30 and distance |30 - 120| / 120 = 0.75.
            float top = middleTop + (i - selected) * rowHeight + offset;
            // Skips rows wholly outside the view; a row partly above the top is still drawn.
            if (top > -rowHeight && top < getHeight()) {
                drawItem(canvas, data.get(i), Math.abs(top - middleTop) / rowHeight, top, rowHeight);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return false;
        }
        float rowHeight = getHeight() / (float) VISIBLE_ITEMS;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (settleAnimator != null) {
                    settleAnimator.cancel();
                }
                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                downY = event.getY();
                lastY = downY;
                downSelected = selected;
                return true;
            case MotionEvent.ACTION_MOVE:
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Example with 120 px rows: offset 70 moves selected up by one and leaves offset
                // at -50, the same visual spot. At the first item the loop stops and the clamp
                // below zeroes offset.
                while (offset > rowHeight / 2 && selected > 0) {
                    selected--;
                    offset -= rowHeight;
                }
                while (offset < -rowHeight / 2 && selected < data.size() - 1) {
                    selected++;
                    offset += rowHeight;
                }
                // Stops the wheel at both ends, so the list cannot be dragged past its first or
                // last item.
                if ((selected == 0 && offset > 0) || (selected == data.size() - 1 && offset < 0)) {
                    offset = 0;
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release within touch slop of the down point counts as a tap rather than a
                // drag.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && Math.abs(event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    // Turns the tapped row into -1, 0 or +1; a tap at y 50 in a 360 px view gives
                    // (int)(50 / 120) - 1 = -1, the item above.
                    int row = (int) (event.getY() / rowHeight) - VISIBLE_ITEMS / 2;
                    int target = Math.max(0, Math.min(data.size() - 1, selected + row));
                    // Shifts offset by the number of rows jumped so the target stays where it was
                    // drawn, and the snap then slides it into the middle row.
                    offset += (target - selected) * rowHeight;
                    selected = target;
                }
                settle();
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** Slides the items back to rest, then reports a changed selection. */
    private void settle() {
        // Animates from the current offset to 0 over 150 ms. It runs on every release, even when
        // offset is already 0, so the end callback always fires.
        settleAnimator = ValueAnimator.ofFloat(offset, 0);
        settleAnimator.setDuration(150);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                offset = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                offset = 0;
                invalidate();
                // Reports once per change: downSelected is updated first, so a later settle on the
                // same item stays silent.
                if (selected != downSelected && listener != null) {
                    downSelected = selected;
                    listener.onSelected(ScrollPickerView.this, selected);
                }
            }
        });
        settleAnimator.start();
    }
}
