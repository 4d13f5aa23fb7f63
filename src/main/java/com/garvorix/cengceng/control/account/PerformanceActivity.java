/*
 * Shows how much is still owed toward a 300 performance deposit and lets the user pay it by Alipay
 * or WeChat. initData loads the balance and displays 300 minus the stored security amount. The
 * confirm button asks the server for an order through AccountBo.securityRecharge, and an
 * OrderTipDialog confirmation then hands the returned data to apipayCharge or wechatCharge
 * according to payType. Alipay outcomes come back through alipayHandler on the main thread, while
 * WeChat success is picked up in onResume from the WECHAT_PAY flag in BooleanCache. waitDialog is
 * shown before each network call and dismissed when the call answers or a payment is dispatched.
 */
package com.garvorix.cengceng.control.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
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
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.entity.Account;
import com.garvorix.cengceng.entity.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 履约金充值页
 */
public class PerformanceActivity extends BaseActivity {

    @FindViewById(id = R.id.price)
    private TextView priceTv;

    @FindViewById(id = R.id.pay_rg)
    private RadioGroup payRg;

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    private WaitDialog waitDialog;

    private OrderTipDialog orderTipDialog;

    /**
     * Starts as "alipay" to match payRg.check(R.id.alipay) in initView, which runs before the
     * change listener is attached and so never updates this field itself.
     */
    private String payType = "alipay";

    /**
     * Built when the activity object is constructed, before onCreate, and shared by the install
     * check and wechatCharge.
     */
    private IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_performance);
        // initView must run first because it creates waitDialog, which initData shows immediately.
        initView();
        initData();
    }

    private void initData() {
        waitDialog.show();
        AccountBo.getBalance(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    Account account = result.getObj(Account.class);

                    // The amount owed is 300 minus the security already held, and concatenating a
                    // float gives its Float.toString form, so a security of 120.5 yields "179.5".
                    priceTv.setText("" + (300f - account.getSecurity().floatValue()));
                    String price = priceTv.getText().toString();
                    SpannableString ss = new SpannableString(priceTv.getText().toString());
                    // Digits before the decimal point get the larger text_style50, and the point
                    // plus decimals get text_style30; for "179.5" the spans cover 0–3 and 3–5.
                    ss.setSpan(new TextAppearanceSpan(mActivity, R.style.text_style50), 0, price.indexOf("."), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ss.setSpan(new TextAppearanceSpan(mActivity, R.style.text_style30), price.indexOf("."), price.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceTv.setText(ss, TextView.BufferType.EDITABLE);
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });
    }

    private void initView() {
        // Clearing the flag before onResume first runs means onResume only closes the page for a
        // true value written after this page opened.
        BooleanCache.put("WECHAT_PAY", false);
        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonnts/futura.ttf");
        priceTv.setTypeface(typeface);

        payRg.check(R.id.alipay);
        // Only the alipay and wechat ids change payType; any other id keeps the previous choice.
        payRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
                // On success the server answer carries the payment order data that the confirm
                // dialog later passes on.
                AccountBo.securityRecharge(payType, new NewResultCallBack() {
                    @Override
                    public void onResultSuccess(int what, final Result result) {
                        if (result.isSuccess()) {
                            orderTipDialog.setTitleAndConfirmNameListener("确认支付履约金？", "确定", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // payType is read when the dialog button is pressed, not when
                                    // the order was requested, so the branch follows the radio
                                    // button selected at that moment; any other value dispatches
                                    // nothing.
                                    if (payType.equals("alipay")) {
                                        // 启动新线程，调用支付宝支付
                                        apipayCharge(result.getData());
                                    } else if (payType.equals("wechat")) {
                                        // If WeChat is missing or unsupported, the check shows a
                                        // toast and no payment request is built.
                                        if (isWXAppInstalledAndSupported(msgApi)) {
                                            HashMap<String, String> wechatMap = JSONUtil.getMapStr(result.getData());
                                            // 调用微信支付
                                            wechatCharge(wechatMap);
                                        }
                                    }
                                }
                            });
                            orderTipDialog.show();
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
                // Handing the raw result string to alipayHandler through a Message moves status
                // parsing and toasts off the payment thread.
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
     * Copies the server's order fields into a PayReq by key, taking the package value from the
     * "packageStr" key; any absent key leaves its field null. sendReq only reports whether the
     * request was dispatched and is just logged, so the page learns of success only through the
     * WECHAT_PAY flag checked in onResume.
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
        // && skips the API-support check when the app is not installed.
        boolean sIsWXAppInstalledAndSupported = msgApi.isWXAppInstalled() && msgApi.isWXAppSupportAPI();
        if (!sIsWXAppInstalledAndSupported) {
            PrintUtil.toastMakeText("未安装最新版微信客户端，请安装后进行支付");
        }
        return sIsWXAppInstalledAndSupported;
    }

    /**
     * Created during construction on the main thread, so the no-argument Handler binds to the main
     * looper and handleMessage runs there even though messages are sent from the payment thread.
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
                    PrintUtil.toastMakeText("履约金支付成功");
                    finish();
                    break;
                case "8000":
                    PrintUtil.toastMakeText("支付结果确认中");
                    break;
                case "6001":
                    PrintUtil.toastMakeText("支付取消");
                    break;
                default:
                    PrintUtil.toastMakeText("支付失败");
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the page, including coming back from the WeChat app; the false
        // default keeps the page open when nothing set the flag.
        boolean isSuccess = BooleanCache.get("WECHAT_PAY", false);
        if (isSuccess) {
            PrintUtil.toastMakeText("履约金支付成功");
            finish();
        }
    }
}
