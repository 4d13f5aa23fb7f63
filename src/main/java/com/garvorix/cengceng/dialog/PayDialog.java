/*
 * Shows a bottom sheet asking for a payment password in a PasswordEditText. The constructor
 * focuses the field and sets the window to show the soft keyboard. Confirm runs the caller's
 * listener, which reads the entry through getPwd, and then closes the sheet. In this class the
 * field is cleared only in the constructor, so a reused instance can still hold earlier input when
 * shown again.
 */
package com.garvorix.cengceng.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.alranex.android.geek.GeekActivity;
import com.alranex.android.geek.GeekDialog;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.view.PasswordEditText;

public class PayDialog extends GeekDialog {

    @FindViewById(id = R.id.cancel)
    private TextView cancelTv;

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    @FindViewById(id = R.id.password)
    private PasswordEditText passwordEt;

    private View.OnClickListener confirmListener;

    private WaitDialog waitDialog;

    public PayDialog(GeekActivity activity) {
        super(activity);
        setContentView(R.layout.dialog_pay, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setGravity(Gravity.BOTTOM);

        // Focus is taken here so typing goes straight into the password field when the sheet
        // opens.
        passwordEt.setFocusable(true);
        passwordEt.setFocusableInTouchMode(true);
        passwordEt.requestFocus();
        InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(passwordEt, 0);
        // The field is not in a window yet, so the call above shows nothing; the window shows the
        // keyboard each time the dialog opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        waitDialog = new WaitDialog(mActivity);

        // Starts the field empty for a new instance.
        passwordEt.setText("");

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
                // The listener runs before dismissal, so getPwd still returns the typed entry
                // inside it.
                dismiss();
            }
        });
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Reads through the field's own getPasswordString instead of getText.
     */
    public String getPwd() {
        return passwordEt.getPasswordString();
    }
}
