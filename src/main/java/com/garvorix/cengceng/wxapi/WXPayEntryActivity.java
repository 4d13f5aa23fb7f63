/*
 * Receives the WeChat SDK's callback intent. For a pay response it stores whether the payment
 * succeeded as a boolean under WECHAT_PAY, then closes; any other response just closes.
 */
package com.garvorix.cengceng.wxapi;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.alranex.android.geek.cache.BooleanCache;
import com.garvorix.cengceng.BaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat pay callback: records the outcome under "WECHAT_PAY", which the paying screens read in
 * onResume, and closes.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // handleIntent returns false for an intent it cannot dispatch, and then the activity
        // closes at once with nothing stored.
        if (!WXAPIFactory.createWXAPI(this, null).handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // Only ERR_OK counts as paid; a cancel or an error both store false.
            BooleanCache.put("WECHAT_PAY", resp.errCode == BaseResp.ErrCode.ERR_OK);
        }
        finish();
    }
}
