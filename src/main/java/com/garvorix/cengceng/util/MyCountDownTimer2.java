/*
 * Behaves like MyCountDownTimer with different wording, writing only the text and enabled state of
 * the view it was given.
 */
package com.garvorix.cengceng.util;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Count-down under the code entry of the password screens: shows "59秒后重新发送" and stays
 * disabled while it runs, then shows "重新发送" and can be tapped again.
 */
public class MyCountDownTimer2 extends CountDownTimer {
    private final TextView textView;

    public MyCountDownTimer2(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        // Integer division truncates, so 4,999 ms left reads as 4 seconds.
        textView.setText((millisUntilFinished / 1000) + "秒后重新发送");
    }

    @Override
    public void onFinish() {
        textView.setText("重新发送");
        textView.setEnabled(true);
    }
}
