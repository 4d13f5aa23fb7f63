/*
 * Shows a full-width centered prompt with a title line and a cancel button and a confirm button.
 * Cancel only closes it. Confirm runs the optional listener and then closes it. setTitle changes
 * only the text, setConfirmListener only the action, and setTitleAndConfirmListener both, so a
 * reused instance keeps whatever was set last.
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

public class HintDialog extends GeekDialog {

    @FindViewById(id = R.id.cancel)
    private TextView cancelTv;

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    @FindViewById(id = R.id.title)
    private TextView titleTv;

    private View.OnClickListener confirmListener;

    public HintDialog(GeekActivity activity) {
        super(activity);

        setContentView(R.layout.dialog_hint, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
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
                // Closed after the listener runs, so the listener still sees the dialog open, and
                // it closes even when no listener is set.
                dismiss();
            }
        });
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setTitle(String title) {
        this.titleTv.setText(title);
    }

    /**
     * The title text goes to the title view, and the listener replaces any earlier one.
     */
    public void setTitleAndConfirmListener(String name, String title, View.OnClickListener confirmListener) {
        titleTv.setText(title);
        this.confirmListener = confirmListener;
    }
}
