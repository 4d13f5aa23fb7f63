/*
 * Starts the process-wide pieces once at launch: the string cache, the NoHttp client, RongIM,
 * UMShareAPI and the Getui push client.
 */
package com.garvorix.cengceng;

import android.app.Application;

import com.alranex.android.geek.cache.StringCache;
import com.garvorix.cengceng.service.PushIntentService;
import com.igexin.sdk.PushManager;
import com.umeng.socialize.UMShareAPI;
import com.yanzhenjie.nohttp.NoHttp;

import io.rong.imkit.RongIM;

/**
 * The application: sets up the caches and the SDKs the screens rely on.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        StringCache.init(this);
        NoHttp.initialize(this);
        RongIM.init(this);
        UMShareAPI.init(this);
        // Getui with its own push service (null); the client id and payloads reach PushIntentService.
        PushManager.getInstance().initialize(this, null);
        // Registration follows initialize, so push callbacks go to PushIntentService.
        PushManager.getInstance().registerPushIntentService(this, PushIntentService.class);
    }
}
