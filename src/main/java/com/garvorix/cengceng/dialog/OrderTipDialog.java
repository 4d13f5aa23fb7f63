/*
 * Shows a full-width centered confirmation prompt with a title and cancel and confirm buttons.
 * Cancel only closes it. Confirm runs the optional listener and then closes it. The setters change
 * the title, the listener and, in one case, the confirm label. Because callers can reuse one
 * instance, each setter leaves untouched whatever it does not set.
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

public class OrderTipDialog extends GeekDialog {

    @FindViewById(id = R.id.cancel)
    private TextView cancelTv;

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    @FindViewById(id = R.id.title)
    private TextView titleTv;

    private View.OnClickListener confirmListener;

    public OrderTipDialog(GeekActivity activity) {
        super(activity);

        setContentView(R.layout.dialog_order_tip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        setGravity(Gravity.CENTER);
        setPadding();

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
                // The dialog closes after the listener and also when no listener is set.
                dismiss();
            }
        });
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Leaves the confirm label as it was, which may be a label set earlier through
     * setTitleAndConfirmNameListener.
     */
    public void setTitleAndConfirmListener(String title, View.OnClickListener confirmListener) {
        this.titleTv.setText(title);
        this.confirmListener = confirmListener;
    }

    /**
     * The new confirm label stays on this instance for later shows until it is set again here.
     */
    public void setTitleAndConfirmNameListener(String title, String confirm, View.OnClickListener confirmListener) {
        this.titleTv.setText(title);
        this.confirmTv.setText(confirm);
        this.confirmListener = confirmListener;
    }
}
