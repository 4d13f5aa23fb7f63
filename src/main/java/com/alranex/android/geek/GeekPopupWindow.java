/*
 * A base popup window that inflates its layout with the activity's inflater, sets its size and
 * focus, and fills its FindViewById fields. findViewById searches the content view, so it works
 * only after setContentView has run.
 */
package com.alranex.android.geek;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Base popup window: setContentView inflates the layout and fills the
 * {@link com.alranex.android.geek.view.FindViewById} fields; findViewById searches the content.
 */
public class GeekPopupWindow extends PopupWindow {
    private final GeekActivity mActivity;

    public GeekPopupWindow(GeekActivity activity) {
        super(activity);
        this.mActivity = activity;
    }

    /**
     * @param focusable whether the popup takes focus (and back / outside touches dismiss it)
     */
    public void setContentView(int layoutResID, int width, int height, boolean focusable) {
        // Inflated without a parent, so the size comes only from setWidth and setHeight below.
        View view = mActivity.getLayoutInflater().inflate(layoutResID, null);
        setContentView(view);
        setWidth(width);
        setHeight(height);
        setFocusable(focusable);
        // Outside touches are always allowed; whether they dismiss the popup also depends on
        // focusable.
        setOutsideTouchable(true);
        // Transparent, so only the layout's own background is visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        GeekActivity.inject(this, GeekPopupWindow.class, view);
    }

    public View findViewById(int id) {
        // getContentView() is null until setContentView has run, so calling this earlier fails.
        return getContentView().findViewById(id);
    }
}
