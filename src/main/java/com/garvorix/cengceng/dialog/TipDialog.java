/*
 * Shows a centered one-button hint dialog; its confirm button runs an optional caller listener and
 * then always closes the dialog.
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

public class TipDialog extends GeekDialog {
    /**
     * May stay null, in which case confirm only closes the dialog.
     */
    private View.OnClickListener confirmListener;

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    public TipDialog(GeekActivity activity) {
        super(activity);
        setContentView(R.layout.dialog_hint, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.CENTER);
        setPadding();

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener runs before dismiss(), so it sees the dialog still open.
                // It is read at click time, so it can be set any time before the click.
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }
}
