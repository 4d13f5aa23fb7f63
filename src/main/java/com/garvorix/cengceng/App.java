package com.garvorix.cengceng;

import android.app.Application;

import com.alranex.android.geek.cache.StringCache;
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
    }
}
