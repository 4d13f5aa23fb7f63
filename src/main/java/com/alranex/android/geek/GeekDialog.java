/*
 * A base dialog with no title bar and no frame, whose setContentView inflates a layout, sizes the
 * window and fills FindViewById fields through GeekActivity.inject. The layout is inflated without
 * a parent, so the window size passed to setContentView decides the dialog's size. setGravity and
 * setPadding then adjust the window after the content has been set.
 */
package com.alranex.android.geek;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

/**
 * Base dialog without a title or frame: the layout given to setContentView fills the window, whose
 * size and gravity the subclass sets. {@link com.alranex.android.geek.view.FindViewById} fields are
 * filled by setContentView.
 */
public class GeekDialog extends Dialog {
    protected GeekActivity mActivity;

    public GeekDialog(GeekActivity activity) {
        super(activity);
        this.mActivity = activity;
        // The window feature has to be requested before any content is added, which is why this is
        // done in the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    public void setContentView(int layoutResID, int width, int height) {
        setContentView(layoutResID, width, height, true);
    }

    /**
     * @param cancelable whether back and a touch outside the dialog close it
     */
    public void setContentView(int layoutResID, int width, int height, boolean cancelable) {
        // Inflated with a null parent, so the root layout's own width and height are not applied;
        // window.setLayout below sets the size instead.
        View view = getLayoutInflater().inflate(layoutResID, null);
        super.setContentView(view);
        Window window = getWindow();
        // The transparent background removes the default dialog frame, so only the layout's own
        // background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Clears the decor view's default inset so the layout reaches the window edges;
        // setPadding() may add a margin back later.
        window.getDecorView().setPadding(0, 0, 0, 0);
        window.setLayout(width, height);
        setCancelable(cancelable);
        // The same flag drives both back-press cancelling and outside-touch cancelling.
        setCanceledOnTouchOutside(cancelable);
        GeekActivity.inject(this, GeekDialog.class, view);
    }

    public void setGravity(int gravity) {
        getWindow().setGravity(gravity);
    }

    /** Keeps a 50dp margin on the left and right of the window. */
    public void setPadding() {
        // For example, at a density of 3.0 this gives 150 pixels on each side.
        int padding = com.alranex.android.geek.utils.Window.toPx(50.0F);
        getWindow().getDecorView().setPadding(padding, 0, padding, 0);
    }
}
