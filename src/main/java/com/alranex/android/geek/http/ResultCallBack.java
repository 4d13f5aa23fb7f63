/*
 * Adapts the listener that GeekHttp calls into one onSuccess call carrying a Result, whether or
 * not the request got an answer. onStart and onFinish are empty here so that subclasses override
 * only what they need.
 */
package com.alranex.android.geek.http;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

/**
 * Turns a response into a {@link Result} and hands it to {@link #onSuccess(int, Result)}, also
 * when the request failed: then the result has retCode "-1" and msg "网络连接失败".
 */
public abstract class ResultCallBack implements OnResponseListener<String> {

    public abstract void onSuccess(int what, Result result);

    @Override
    public void onStart(int what) {
    }

    @Override
    public void onSucceed(int what, Response<String> response) {
        // Any HTTP answer is parsed, including 4xx and 5xx bodies; a body that is not the envelope
        // ends up as retCode "-1".
        onSuccess(what, Result.parse(response.get()));
    }

    @Override
    public void onFailed(int what, Response<String> response) {
        // The response is ignored, and the network failure gets the same "-1" code as an
        // unreadable answer, but with its own message.
        onSuccess(what, new Result(Result.CODE_NO_ANSWER, "网络连接失败", null));
    }

    @Override
    public void onFinish(int what) {
    }
}
