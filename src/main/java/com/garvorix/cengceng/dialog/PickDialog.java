/*
 * Shows a full-width bottom sheet offering two choices plus cancel. setOneListener and
 * setTwoListener each set a button's label and its action in one call, replacing any earlier pair.
 * Tapping either choice runs its action if one is set and then closes the sheet, and cancel only
 * closes it. A choice that was never configured keeps its layout text and only closes the sheet
 * when tapped.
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

public class PickDialog extends GeekDialog {

    @FindViewById(id = R.id.cancel)
    private TextView cancelTv;

    @FindViewById(id = R.id.one)
    private TextView oneTv;

    @FindViewById(id = R.id.two)
    private TextView twoTv;

    private View.OnClickListener oneListener;

    private View.OnClickListener twoListener;

    public PickDialog(GeekActivity activity) {
        super(activity);
        setContentView(R.layout.dialog_pick, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.BOTTOM);

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        oneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The action runs before dismissal and the sheet closes even with no action set.
                if (oneListener != null) {
                    oneListener.onClick(v);
                }
                dismiss();
            }
        });

        twoTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same order as the first choice: action first, then close.
                if (twoListener != null) {
                    twoListener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * Label and action are set together so the visible text always matches the action run on tap.
     */
    public void setOneListener(String one, View.OnClickListener oneListener) {
        oneTv.setText(one);
        this.oneListener = oneListener;
    }

    public void setTwoListener(String two, View.OnClickListener twoListener) {
        twoTv.setText(two);
        this.twoListener = twoListener;
    }
}
