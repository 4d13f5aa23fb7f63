// Stand-in for the Umeng share/sign-in SDK (not available): a share ends in onCancel unless a test called setTestShared(true).
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {
    private static volatile boolean testShared;
    private static volatile UMWeb lastShared;
    private static volatile SHARE_MEDIA lastPlatform;

    private UMWeb web;
    private SHARE_MEDIA platform;
    private UMShareListener callback;

    /**
     * The activity is ignored; the SDK uses it to open the chosen platform's app for the share.
     */
    public ShareAction(Activity activity) {
    }

    /** Test hook: whether shares succeed (onResult) instead of being cancelled. */
    public static void setTestShared(boolean shared) {
        testShared = shared;
    }

    /** Test hook: the page of the latest share() call. */
    public static UMWeb getLastShared() {
        return lastShared;
    }

    /** Test hook: the platform of the latest share() call. */
    public static SHARE_MEDIA getLastPlatform() {
        return lastPlatform;
    }

    /**
     * Only a web page can be attached; the SDK's withMedia also takes images, text and other
     * media.
     */
    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    /** Calls onStart, then on the main thread onResult or onCancel. */
    public void share() {
        lastShared = web;
        lastPlatform = platform;
        if (callback == null) {
            return;
        }
        final UMShareListener listener = callback;
        final SHARE_MEDIA target = platform;
        final boolean shared = testShared;
        listener.onStart(target);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shared) {
                    listener.onResult(target);
                } else {
                    listener.onCancel(target);
                }
            }
        });
    }
}
