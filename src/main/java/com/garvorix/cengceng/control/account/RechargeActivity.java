/*
 * Tops up the account balance with a fixed amount of 1000 or 5000, chosen by radio button and paid
 * through Alipay or WeChat. The confirm button sends price and payType to AccountBo.recharge. On
 * success it passes the returned order data straight to apipayCharge or wechatCharge, with no
 * confirmation step. Alipay results return through alipayHandler on the main thread. WeChat
 * success is detected in onResume by reading the WECHAT_PAY flag, which onCreate resets to false.
 */
package com.garvorix.cengceng.control.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.alranex.android.geek.cache.BooleanCache;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.JSONUtil;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.entity.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 充值界面
 */
public class RechargeActivity extends BaseActivity {

    @FindViewById(id = R.id.price_rg)
    private RadioGroup priceRg;

    @FindViewById(id = R.id.payType_rg)
    private RadioGroup payTypeRg;

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    private WaitDialog waitDialog;

    /**
     * Kept as a string because it is passed straight to AccountBo.recharge; it defaults to "1000"
     * to match priceRg.check(R.id.price_1000).
     */
    private String price = "1000";

    private String payType = "alipay";

    private IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge);
        // Reset before onResume first runs, so the page only closes on a WeChat success flag set
        // after it opened.
        BooleanCache.put("WECHAT_PAY", false);

        waitDialog = new WaitDialog(mActivity);

        // Both check calls run before their listeners are attached, so the field defaults, not the
        // listeners, hold the initial choices.
        priceRg.check(R.id.price_1000);
        payTypeRg.check(R.id.alipay);
        priceRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                // Ids other than the two price buttons leave price unchanged.
                if (id == R.id.price_1000) {
                    price = "1000";
                } else if (id == R.id.price_5000) {
                    price = "5000";
                }
            }
        });
        payTypeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int id) {
                if (id == R.id.alipay) {
                    payType = "alipay";
                } else if (id == R.id.wechat) {
                    payType = "wechat";
                }
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                waitDialog.show();
                // price and payType are read at click time, so the request uses the selections
                // current when confirm is pressed.
                AccountBo.recharge(price, payType, new NewResultCallBack() {
                    @Override
                    public void onResultSuccess(int what, Result result) {
                        if (result.isSuccess()) {
                            // The branch reads payType again when the server answers; a value
                            // other than alipay or wechat dispatches nothing.
                            if (payType.equals("alipay")) {
                                // 启动新线程，调用支付宝支付
                                apipayCharge(result.getData());
                            } else if (payType.equals("wechat")) {
                                // Without an installed and supported WeChat, the check shows a
                                // toast and no request is sent.
                                if (isWXAppInstalledAndSupported(msgApi)) {
                                    HashMap<String, String> wechatMap = JSONUtil.getMapStr(result.getData());
                                    // 调用微信支付
                                    wechatCharge(wechatMap);
                                }
                            }
                        } else {
                            result.printErrorMsg();
                        }
                        waitDialog.dismiss();
                    }
                });
            }
        });
    }

    private void apipayCharge(final String data) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(mActivity);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(data, true);
                // Handing the result string to alipayHandler moves status parsing and toasts onto
                // the main thread.
                Message message = Message.obtain();
                message.obj = result;
                alipayHandler.sendMessage(message);
                waitDialog.dismiss();
            }
        };

        // 支付调用会阻塞，放到子线程执行
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Maps the server's JSON keys onto PayReq fields, taking the package value from "packageStr";
     * a missing key leaves its field null. The sendReq result is only logged.
     */
    private void wechatCharge(Map<String, String> wechatMap) {
        PayReq req = new PayReq();
        req.appId = wechatMap.get("appid");
        req.partnerId = wechatMap.get("partnerid");
        req.prepayId = wechatMap.get("prepayid");
        req.packageValue = wechatMap.get("packageStr");
        req.nonceStr = wechatMap.get("noncestr");
        req.timeStamp = wechatMap.get("timestamp");
        req.sign = wechatMap.get("sign");
        boolean isSuccess = msgApi.sendReq(req);
        PrintUtil.log("issuccess:" + isSuccess);
        waitDialog.dismiss();
    }

    /**
     * 检查微信是否支持
     */
    private static boolean isWXAppInstalledAndSupported(IWXAPI msgApi) {
        // && skips the support check when WeChat is not installed.
        boolean sIsWXAppInstalledAndSupported = msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI();
        if (!sIsWXAppInstalledAndSupported) {
            PrintUtil.toastMakeText("未安装最新版微信客户端，请安装后进行支付");
        }
        return sIsWXAppInstalledAndSupported;
    }

    /**
     * Built during construction on the main thread, so handleMessage runs on the main looper.
     */
    private Handler alipayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PayResult payResult = new PayResult((String) msg.obj);
            PrintUtil.log("=========payResult:" + payResult);

            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            switch (resultStatus) {
                case "9000":
                    PrintUtil.toastMakeText("充值成功");
                    finish();
                    break;
                case "8000":
                    PrintUtil.toastMakeText("充值结果确认中");
                    break;
                case "6001":
                    PrintUtil.toastMakeText("充值取消");
                    break;
                default:
                    PrintUtil.toastMakeText("充值失败");
                    break;
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, including the return from WeChat; the false default keeps the
        // page open when nothing set the flag.
        boolean isSuccess = BooleanCache.get("WECHAT_PAY", false);
        if (isSuccess) {
            PrintUtil.toastMakeText("充值成功");
            finish();
        }
    }
}
