/*
 * Shows a centered popup sized to its content with a confirm button and a share button, each
 * forwarding to an optional caller listener. Confirm runs its listener and then closes the popup;
 * share runs its listener and leaves the popup open. Setting a listener again replaces the earlier
 * one.
 */
package com.garvorix.cengceng.dialog;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alranex.android.geek.GeekActivity;
import com.alranex.android.geek.GeekDialog;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.R;

public class GiftDialog extends GeekDialog {

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    @FindViewById(id = R.id.share)
    private TextView shareTv;

    private View.OnClickListener confirmListener;

    private View.OnClickListener shareListener;

    public GiftDialog(GeekActivity activity) {
        super(activity);

        setContentView(R.layout.dialog_gift, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        setGravity(Gravity.CENTER);
        setPadding();

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                // Dismissal comes after the listener and happens even when no listener is set.
                dismiss();
            }
        });

        shareTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike confirm, share keeps the popup open, so the caller decides when it
                // closes.
                if (shareListener != null) {
                    shareListener.onClick(v);
                }
            }
        });
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setShareListener(View.OnClickListener shareListener) {
        this.shareListener = shareListener;
    }
}
