// Stand-in for the Umeng share/sign-in SDK (not available): sign-in ends in onCancel unless a test handed an account with setTestAccount.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    /** UMAuthListener action code of getPlatformInfo. */
    private static final int ACTION_GET_PROFILE = 2;
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    private static final Map<SHARE_MEDIA, Map<String, String>> testAccounts = new HashMap<SHARE_MEDIA, Map<String, String>>();

    private UMShareConfig shareConfig = new UMShareConfig();

    public static void init(Context context) {
        // No platform keys or network here.
    }

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** Test hook: the account the user "signs in" with on platform; a null uid clears it. */
    public static synchronized void setTestAccount(SHARE_MEDIA platform, String uid, String name, String iconurl) {
        if (uid == null) {
            testAccounts.remove(platform);
            return;
        }
        // Only uid, name and iconurl are filled; the SDK's profile map carries more keys, such as
        // gender.
        Map<String, String> account = new HashMap<String, String>();
        account.put("uid", uid);
        account.put("name", name);
        account.put("iconurl", iconurl);
        testAccounts.put(platform, account);
    }

    public void setShareConfig(UMShareConfig config) {
        shareConfig = config;
    }

    /** Calls onStart, then on the main thread onComplete with uid/name/iconurl, or onCancel when no account was handed. */
    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        final Map<String, String> account;
        synchronized (UMShareAPI.class) {
            Map<String, String> handed = testAccounts.get(platform);
            account = handed == null ? null : new HashMap<String, String>(handed);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    listener.onComplete(platform, ACTION_GET_PROFILE, account);
                } else {
                    listener.onCancel(platform, ACTION_GET_PROFILE);
                }
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Nothing is launched, so no result comes back.
    }
}
