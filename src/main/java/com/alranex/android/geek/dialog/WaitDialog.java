/*
 * A frameless spinner dialog whose show and dismiss can be called from any thread. Calls made off
 * the main thread are reposted to the main looper and then re-enter the same method. On the main
 * thread the dialog shows only when the activity is not finishing and it is not already shown, and
 * it dismisses only when it is showing, so repeated or crossed calls are harmless.
 */
package com.alranex.android.geek.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.ProgressBar;

import com.alranex.android.geek.GeekActivity;

/**
 * A spinner shown while a request runs. show() and dismiss() may be called from any thread: off
 * the main thread they are posted to it.
 */
public class WaitDialog extends Dialog {
    private final GeekActivity activity;
    /**
     * Bound to the main looper so that posted calls always run on the UI thread, whichever thread
     * created the dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public WaitDialog(GeekActivity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The progress bar is the whole content, and the transparent background below leaves only
        // the spinner visible.
        setContentView(new ProgressBar(activity));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Outside touches do not close the dialog, but the back key still cancels it because
        // setCancelable is left at its default.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public void show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The posted call runs this same method again on the main thread, where the else
            // branch applies.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    show();
                }
            });
        } else if (!activity.isFinishing() && !isShowing()) {
            super.show();
        }
    }

    @Override
    public void dismiss() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        } else if (isShowing()) {
            super.dismiss();
        }
    }
}
