/*
 * Drives a single TextView from the framework's timer callbacks, changing only its text and
 * enabled state; the caller creates and starts it.
 */
package com.garvorix.cengceng.util;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Count-down on the "send code" button: shows "重新获取(59s)" and stays disabled while it runs,
 * then shows "重新获取" and can be tapped again.
 */
public class MyCountDownTimer extends CountDownTimer {
    private final TextView textView;

    public MyCountDownTimer(long millisInFuture, long countDownInterval, TextView textView) {
        super(millisInFuture, countDownInterval);
        this.textView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setEnabled(false);
        // Integer division rounds down to whole seconds: 59,500 ms left shows 59s.
        textView.setText("重新获取(" + (millisUntilFinished / 1000) + "s)");
    }

    @Override
    public void onFinish() {
        textView.setText("重新获取");
        textView.setEnabled(true);
    }
}
