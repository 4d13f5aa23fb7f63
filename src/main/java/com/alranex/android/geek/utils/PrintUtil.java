/*
 * Shows short toasts and writes debug log lines. A toast asked for from any thread is re-posted to
 * the main looper and then shown against the activity from ActivityManager.getActivity().get().
 * One shared Toast is reused, so a new message replaces the text of the last one instead of
 * queuing behind it.
 */
package com.alranex.android.geek.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alranex.android.geek.manager.ActivityManager;

/**
 * 辅助打印
 */
public class PrintUtil {
    /**
     * Created on the first show and reused afterwards, so it stays bound to the activity it was
     * first made with.
     */
    private static Toast toast;

    public static void toastMakeText(final String msg) {
        // Upload callbacks call this from worker threads, where no Toast can be made: it is
        // handed to the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    toastMakeText(msg);
                }
            });
            return;
        }
        Activity activity = ActivityManager.getActivity().get();
        // With no activity at hand, the message is dropped without any error.
        if (activity != null) {
            toastMakeText(activity, msg);
        }
    }

    public static void toastMakeText(Activity activity, String msg) {
        if (toast == null) {
            toast = Toast.makeText(activity, msg, Toast.LENGTH_SHORT);
        } else {
            toast.setText(msg);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void log(Object obj) {
        // String.valueOf turns null into the text "null", so a null object still logs.
        log("--->", String.valueOf(obj));
    }

    public static void log(String TAG, String msg) {
        Log.d(TAG, msg);
    }
}
