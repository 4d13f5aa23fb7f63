// Stand-in for the WeChat OpenSDK (billing, not available): the app's handle on WeChat.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Declares only the calls the app uses; the SDK's IWXAPI has more methods, such as openWXApp and
 * unregisterApp.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean isWXAppSupportAPI();

    /** True when the request was handed to WeChat. */
    boolean sendReq(BaseReq req);

    /** Reads WeChat's answer from an intent; false when the intent holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
