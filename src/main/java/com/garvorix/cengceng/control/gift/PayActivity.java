/*
 * Lets the user pay for a gift order with balance, Alipay or WeChat Pay, optionally with a voucher
 * picked in TicketActivity. onCreate wires views and listeners once, while onResume refetches the
 * balance each time the screen comes back, so a recharge or new password set elsewhere is picked
 * up. The radio group keeps payType in step with the checked method. Confirm sends orderNo, title,
 * payType, the voucher fields and price to OrderBo.giftGiving. Balance payments complete in that
 * response callback, Alipay through alipayHandler, and WeChat Pay through the WECHAT_PAY cache
 * flag read in onResume; each success shows the same gift dialog, leading to evaluation or
 * sharing.
 */
package com.garvorix.cengceng.control.gift;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RadioButton;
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
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.account.RechargeActivity;
import com.garvorix.cengceng.control.account.TicketActivity;
import com.garvorix.cengceng.control.setting.SetPasswordActivity;
import com.garvorix.cengceng.dialog.GiftDialog;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.dialog.PayDialog;
import com.garvorix.cengceng.dialog.ShareDialog;
import com.garvorix.cengceng.entity.Account;
import com.garvorix.cengceng.entity.PayResult;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMShareAPI;

import java.math.BigDecimal;
import java.util.Map;

public class PayActivity extends BaseActivity {

    @FindViewById(id = R.id.price)
    private TextView priceTv;

    @FindViewById(id = R.id.ticket_layout)
    private View ticketLayout;

    @FindViewById(id = R.id.pay_rg)
    private RadioGroup payRg;

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    @FindViewById(id = R.id.ticket)
    private TextView ticketTv;

    @FindViewById(id = R.id.balance)
    private RadioButton balanceRb;

    @FindViewById(id = R.id.balance_layout)
    private View balanceLayout;

    @FindViewById(id = R.id.balance2)
    private TextView balance2Tv;

    /**
     * Set only by the radio group listener, to "balance", "alipay" or "wechat". It is null until a
     * button is checked, which initData does with payRg.check.
     */
    private String payType;

    private WaitDialog waitDialog;

    private OrderTipDialog orderTipDialog;

    /**
     * Balance details from getBalance. Used for the affordability comparison, the password check
     * and the mobile number passed to SetPasswordActivity.
     */
    private Account account;

    private GiftDialog giftDialog;

    private String orderNo;

    private PayDialog payDialog;

    /**
     * Set in onActivityResult when a voucher is picked. It is sent as null when no voucher was
     * chosen.
     */
    private String voucherId;

    /**
     * Becomes "y" after a voucher is picked. It is sent as the voucher flag and also stops
     * initData from overwriting the voucher text with the voucher count.
     */
    private String isVoucher = "n";

    private String price;

    /**
     * Voucher amount from TicketActivity's "price" extra. It is subtracted only for the displayed
     * price.
     */
    private String lowPrice;

    private String title;

    private ShareDialog shareDialog;

    /**
     * Created during field initialization with this activity as context and a null app id. Used
     * both to check the WeChat app and to send the pay request.
     */
    private IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        // Only view setup happens here. The balance load is in onResume, which follows onCreate,
        // so it also runs on first display.
        initView();
    }

    private void initData() {
        waitDialog.show();
        AccountBo.getBalance(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    account = result.getObj(Account.class);
                    balance2Tv.setText("我的余额：" + account.getBalance() + "元");
                    balanceRb.setText("我的余额：" + account.getBalance() + "元");
                    if (isVoucher.equals("n")) {
                        ticketTv.setText(account.getVoucherNumber() + "张可用");
                    }
                    // Compares the two strings as floats. For price "30" and balance "20.5", 30 >
                    // 20.5, so the balance option is hidden, the recharge row shown and Alipay
                    // preselected. With balance "50" the balance option is checked instead. Each
                    // check() call also fires the radio listener, which sets payType.
                    if (Float.valueOf(price) > Float.valueOf(account.getBalance())) {
                        balanceLayout.setVisibility(View.VISIBLE);
                        balanceRb.setVisibility(View.GONE);
                        balanceRb.setClickable(false);
                        payRg.check(R.id.alipay);
                        // Clears the checkbox drawable that the other branch adds, since an
                        // earlier resume may have set it on the same button.
                        balanceRb.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        balanceLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Returning from RechargeActivity resumes this screen, and
                                // onResume then reloads the balance.
                                startActivity(new Intent(mActivity, RechargeActivity.class));
                            }
                        });
                    } else {
                        balanceLayout.setVisibility(View.GONE);
                        balanceRb.setVisibility(View.VISIBLE);
                        Drawable nav_up = getResources().getDrawable(R.drawable.selector_checkbox);
                        balanceRb.setCompoundDrawablesWithIntrinsicBounds(null, null, nav_up, null);
                        payRg.check(R.id.balance);
                    }
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });
    }

    private void initView() {
        // Resets the WeChat success flag so a value left from an earlier payment does not open the
        // gift dialog in onResume.
        BooleanCache.put("WECHAT_PAY", false);
        Typeface priceStyle = Typeface.createFromAsset(getAssets(), "fonnts/futura.ttf");
        priceTv.setTypeface(priceStyle);
        orderNo = getIntent().getStringExtra("orderNo");
        price = getIntent().getStringExtra("price");
        title = getIntent().getStringExtra("title");
        if (isVoucher.equals("y")) {
            String finalPrice = String.valueOf(Double.valueOf(price) - Double.valueOf(lowPrice));
            showPrice(finalPrice);
        } else {
            showPrice(price);
        }
        giftDialog = new GiftDialog(mActivity);
        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);
        payDialog = new PayDialog(mActivity);
        shareDialog = new ShareDialog(mActivity);
        payRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
                if (i == R.id.balance) {
                    payType = "balance";
                } else if (i == R.id.alipay) {
                    payType = "alipay";
                } else if (i == R.id.wechat) {
                    payType = "wechat";
                }
            }
        });
        ticketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, TicketActivity.class);
                intent.putExtra("type", "pay");
                // The picked voucher comes back in onActivityResult under request code 2.
                startActivityForResult(intent, 2);
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ("balance".equals(payType)) {
                    // Only accounts of type "user" whose isPassword is "n" are sent to set a
                    // password first. All others go straight to the password dialog.
                    if (UserCache.getType().equals("user") && account.getIsPassword().equals("n")) {
                        orderTipDialog.setTitleAndConfirmListener("未设置支付密码，请设置支付密码", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mActivity, SetPasswordActivity.class);
                                intent.putExtra("mobile", account.getMobileNo());
                                startActivity(intent);
                            }
                        });
                        orderTipDialog.show();
                    } else {
                        payDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                waitDialog.show();
                                // The password typed in payDialog is read when its confirm is
                                // tapped, not when the dialog opens.
                                OrderBo.giftGiving(payDialog.getPwd(), orderNo, title, payType, voucherId, isVoucher, price, new NewResultCallBack() {
                                    @Override
                                    public void onResultSuccess(int what, Result result) {
                                        if (result.isSuccess()) {
                                            if ("balance".equals(payType)) {
                                                giftDialog.setConfirmListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        Intent intent = new Intent(mActivity, EvaluationActivity.class);
                                                        intent.putExtra("orderNo", orderNo);
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                });
                                                giftDialog.setShareListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        shareDialog.setUrl("http://share.example/order_envelope_record/login.htm?orderNo=" + orderNo);
                                                        shareDialog.setOrderNo(orderNo);
                                                        shareDialog.show();
                                                    }
                                                });
                                                giftDialog.show();
                                            }
                                        } else {
                                            // 60002: no payment password set, 60003: wrong payment password
                                            if (result.getRetCode().equals("60002")) {
                                                orderTipDialog.setTitleAndConfirmListener("未设置支付密码，请设置支付密码", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        startActivity(new Intent(mActivity, SetPasswordActivity.class).putExtra("mobile", account.getMobileNo()));
                                                    }
                                                });
                                                orderTipDialog.show();
                                            } else if (result.getRetCode().equals("60003")) {
                                                PrintUtil.toastMakeText("支付密码错误");
                                            } else {
                                                result.printErrorMsg();
                                            }
                                        }
                                        waitDialog.dismiss();
                                    }
                                });
                            }
                        });
                        payDialog.show();
                        // Delayed by 100 ms so the keyboard is forced open after the password
                        // dialog has been shown.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showInputMethod();
                            }
                        }, 100);
                    }
                } else {
                    // Alipay and WeChat Pay need a confirmation first. The server response then
                    // carries the data that the chosen payment SDK needs.
                    orderTipDialog.setTitleAndConfirmListener("确认购买礼物?", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            waitDialog.show();
                            OrderBo.giftGiving(null, orderNo, title, payType, voucherId, isVoucher, price, new NewResultCallBack() {
                                @Override
                                public void onResultSuccess(int what, Result result) {
                                    if (result.isSuccess()) {
                                        if ("alipay".equals(payType)) {
                                            // For Alipay, the response data string is passed as
                                            // the order string to the SDK, which runs on a
                                            // background thread.
                                            apipayCharge(result.getData());
                                        }
                                        // For WeChat, the data is parsed as a JSON map of pay
                                        // parameters. If the app is missing or too old, only a
                                        // toast appears and no request is sent.
                                        if ("wechat".equals(payType) && isWXAppInstalledAndSupported(msgApi)) {
                                            Map<String, String> map = JSONUtil.getMapStr(result.getData());
                                            wechatCharge(map);
                                        }
                                    } else {
                                        result.printErrorMsg();
                                    }
                                    waitDialog.dismiss();
                                }
                            });
                        }
                    });
                    orderTipDialog.show();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Request code 2: a voucher was picked in TicketActivity
            if (requestCode == 2) {
                voucherId = data.getStringExtra("voucherId");
                isVoucher = "y";
                lowPrice = data.getStringExtra("price");
                ticketTv.setText("优惠了" + data.getStringExtra("price") + "元");
                // The shown price drops by the voucher, never below zero, as the server charges it.
                String finalPrice = new BigDecimal(price).subtract(new BigDecimal(lowPrice)).max(BigDecimal.ZERO).toPlainString();
                showPrice(finalPrice);
            }
            // The share SDK gets the result only when it is RESULT_OK, for any request code.
            UMShareAPI.get(mActivity).onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the price split at its first ".". For "12.50", "12" gets text_style50 and ".50" gets
     * text_style30. A whole-number price such as "10" is all text_style50.
     */
    private void showPrice(String text) {
        int dot = text.contains(".") ? text.indexOf(".") : text.length();
        SpannableString priceStr = new SpannableString(text);
        priceStr.setSpan(new TextAppearanceSpan(this, R.style.text_style50), 0, dot, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceStr.setSpan(new TextAppearanceSpan(this, R.style.text_style30), dot, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        priceTv.setText(priceStr, TextView.BufferType.EDITABLE);
    }

    private void apipayCharge(final String data) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(mActivity);
                // PayTask.pay blocks until the user finishes in Alipay, so it runs off the main
                // thread. Its raw result goes to alipayHandler, where the dialogs are shown.
                String result = alipay.pay(data, true);
                Message msg = Message.obtain();
                msg.obj = result;
                alipayHandler.sendMessage(msg);
                waitDialog.dismiss();
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private void wechatCharge(Map<String, String> map) {
        // Copies each field from the server map into the request. The package value comes from the
        // "packageStr" key.
        PayReq request = new PayReq();
        request.appId = map.get("appid");
        request.partnerId = map.get("partnerid");
        request.prepayId = map.get("prepayid");
        request.packageValue = map.get("packageStr");
        request.nonceStr = map.get("noncestr");
        request.timeStamp = map.get("timestamp");
        request.sign = map.get("sign");
        // The return value only says whether the request was handed to WeChat and is just logged.
        // The payment outcome comes back later through the WECHAT_PAY flag.
        final boolean issuccess = msgApi.sendReq(request);
        PrintUtil.log("issuccess:" + issuccess);
        waitDialog.dismiss();
    }

    /**
     * Static helper that shows a toast telling the user to install the latest WeChat whenever the
     * check fails.
     */
    private static boolean isWXAppInstalledAndSupported(IWXAPI api) {
        boolean sIsWXAppInstalledAndSupported = api.isWXAppInstalled() && api.isWXAppSupportAPI();
        if (!sIsWXAppInstalledAndSupported) {
            PrintUtil.toastMakeText("未安装最新版微信客户端，请安装后进行支付");
        }
        return sIsWXAppInstalledAndSupported;
    }

    // Handles the Alipay result status: 9000 success, 8000 pending, 6001 cancelled
    private Handler alipayHandler = new Handler() {
        // The handler was built without a looper during field initialization, so this runs on the
        // main thread where the activity was created.
        @Override
        public void handleMessage(Message msg) {
            // PayResult parses the raw string from PayTask.pay to get its resultStatus.
            PayResult pr = new PayResult((String) msg.obj);
            PrintUtil.log("=========payResult:" + pr);
            String resultStatus = pr.getResultStatus();
            switch (resultStatus) {
                case "9000":
                    giftDialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mActivity, EvaluationActivity.class);
                            intent.putExtra("orderNo", orderNo);
                            startActivity(intent);
                            finish();
                        }
                    });
                    giftDialog.setShareListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shareDialog.setUrl("http://share.example/order_envelope_record/login.htm?orderNo=" + orderNo);
                            shareDialog.setOrderNo(orderNo);
                            shareDialog.show();
                        }
                    });
                    giftDialog.show();
                    break;
                case "8000":
                    PrintUtil.toastMakeText("支付结果确认中");
                    break;
                case "6001":
                    PrintUtil.toastMakeText("支付取消");
                    break;
                // Any status other than the three above is reported as a failure.
                default:
                    PrintUtil.toastMakeText("支付失败");
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here covers first display and every return, for example from RechargeActivity,
        // SetPasswordActivity or TicketActivity. onActivityResult runs before onResume, so
        // isVoucher is already "y" and the voucher text is kept.
        initData();
        // wxapi.WXPayEntryActivity sets WECHAT_PAY from WeChat's answer; read here after initView reset it.
        boolean isSuccess = BooleanCache.get("WECHAT_PAY", false);
        if (isSuccess) {
            giftDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, EvaluationActivity.class);
                    intent.putExtra("orderNo", orderNo);
                    startActivity(intent);
                    finish();
                }
            });
            giftDialog.setShareListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    shareDialog.setUrl("http://share.example/order_envelope_record/login.htm?orderNo=" + orderNo);
                    shareDialog.setOrderNo(orderNo);
                    shareDialog.show();
                }
            });
            giftDialog.show();
        }
    }

    private void showInputMethod() {
        // toggleSoftInput with SHOW_FORCED flips the keyboard's current state rather than only
        // showing it.
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }
}
