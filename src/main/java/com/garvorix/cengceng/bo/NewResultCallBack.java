/*
 * Funnels ResultCallBack's onSuccess into one abstract method, so the app's callbacks implement
 * onResultSuccess and check result.isSuccess themselves.
 */
package com.garvorix.cengceng.bo;

import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.http.ResultCallBack;

/**
 * The app's request callback: every outcome, failures included, arrives at
 * {@link #onResultSuccess(int, Result)}.
 */
public abstract class NewResultCallBack extends ResultCallBack {

    public abstract void onResultSuccess(int what, Result result);

    @Override
    public void onSuccess(int what, Result result) {
        // Only passes the same what and result on, with no filtering.
        onResultSuccess(what, result);
    }
}
