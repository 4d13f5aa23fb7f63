/*
 * Links a phone number to a third-party account that has no phone yet, sending the device's
 * current position along with it. A location request starts when the screen is created, and only a
 * successful fix is kept in myLocation; bind() refuses to run until one exists. send() asks for a
 * verification code and starts the resend countdown on sendTv. After a successful bind, the
 * returned user is cached only when the tip dialog is confirmed, and the cached role type then
 * picks the next screen.
 */
package com.garvorix.cengceng.control.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TextActivity;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.control.setting.InfoActivity;
import com.garvorix.cengceng.dialog.TipDialog;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.util.MyCountDownTimer;

public class BindingMobileActivity extends BaseActivity {

    @FindViewById(id = R.id.mobile)
    private EditText mobileEt;
    @FindViewById(id = R.id.code)
    private EditText codeEt;
    @FindViewById(id = R.id.send)
    private TextView sendTv;
    @FindViewById(id = R.id.bind)
    private TextView bindTv;
    @FindViewById(id = R.id.text)
    private TextView text;

    /**
     * Resend countdown tied to sendTv; it is started only after the server accepts a code request,
     * and it is cancelled in onDestroy.
     */
    private MyCountDownTimer myCountDownTimer;

    private WaitDialog waitDialog;
    private TipDialog tipDialog;

    private AMapLocationClient mlocationClient;
    /**
     * Latest successful location fix, or null until the first one arrives; bind() depends on it.
     */
    private AMapLocation myLocation;

    private boolean isFirst = true;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bindnumber);
        // The annotated view fields are used right after setContentView, so they must already be
        // bound by then or these calls would throw.
        sendTv.setOnClickListener(clickListener);
        bindTv.setOnClickListener(clickListener);
        text.setOnClickListener(clickListener);
        waitDialog = new WaitDialog(mActivity);
        tipDialog = new TipDialog(mActivity);
        // Built with 60 * 1000 and 1000, the same arguments LoginActivity uses for its own send
        // button.
        myCountDownTimer = new MyCountDownTimer(60 * 1000, 1000, sendTv);
        // Location starts at creation so that a fix may already exist by the time the user taps
        // bind.
        initLocation();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == sendTv) {
                send();
            } else if (view == bindTv) {
                bind();
            } else if (view == text) {
                Intent intent = new Intent(mActivity, TextActivity.class);
                // Opens the text screen with flag 1, the same extra LoginActivity sends from its
                // service-agreement link.
                intent.putExtra("flag", 1);
                startActivity(intent);
            }
        }
    };

    // 绑定手机号
    private void bind() {
        // Without a fix there are no coordinates to send, so the request is never made.
        if (myLocation == null) {
            PrintUtil.toastMakeText("定位失败");
        } else {
            String mobile = mobileEt.getText().toString();
            String code = codeEt.getText().toString();
            String userType = UserCache.getType();
            // UID is the third-party account id that LoginActivity.UnionLogin puts in the intent
            // when the server reports the account as unbound.
            String uid = getIntent().getStringExtra("UID");
            // Coordinates are sent as strings, longitude before latitude; for example, a fix at
            // 116.4, 39.9 is sent as "116.4" and "39.9", followed by the fix's address.
            UserBo.binding(uid, mobile, code, userType, String.valueOf(myLocation.getLongitude()), String.valueOf(myLocation.getLatitude()), myLocation.getAddress(), new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if(result.isSuccess()){
                        // Nothing is cached or opened until the user confirms the dialog, so
                        // dismissing it some other way leaves the cache unchanged.
                        tipDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // 保存用户信息
                                User user = result.getObj(User.class);
                                UserCache.putUser(user);
                                // A "user" type goes to the info screen marked as a first visit,
                                // and any other type goes to the job main screen with index 2.
                                if (UserCache.getType().equals("user")) {
                                    Intent intent3 = new Intent(mActivity, InfoActivity.class);
                                    intent3.putExtra("first", "first");
                                    startActivity(intent3);
                                } else {
                                    Intent intent3 = new Intent(mActivity, JobMainActivity.class);
                                    intent3.putExtra("index", 2);
                                    startActivity(intent3);
                                }
                            }
                        });
                        tipDialog.show();
                    }else{
                        result.printErrorMsg();
                    }
                }
            });
        }
    }

    // 发送验证码
    private void send() {
        String mobile = mobileEt.getText().toString();
        // A number must be non-empty and at least 11 characters long: "1234567890" (10 characters)
        // gets the toast, while "12345678901" is sent.
        if (!TextUtils.isEmpty(mobile) && mobile.length() >= 11) {
            waitDialog.show();
            // "bingmobile" is the purpose string for this screen; the login screen sends
            // "userlogin" for its own code.
            UserBo.sendCode(mobile, "bingmobile", new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if(result.isSuccess()){
                        // The countdown runs only on success, so a rejected request leaves the
                        // button ready to tap again.
                        myCountDownTimer.start();
                    }else{
                        result.printErrorMsg();
                    }
                    // The wait dialog is dismissed on both branches, after the result has been
                    // handled.
                    waitDialog.dismiss();
                }
            });
        } else {
            PrintUtil.toastMakeText("请输入手机号");
        }
    }

    // 初始化定位
    private void initLocation() {
        // 声明AMapLocationClientOption对象
        AMapLocationClientOption mLocationOption = null;
        // 初始化定位
        mlocationClient = new AMapLocationClient(mActivity);
        mLocationOption = new AMapLocationClientOption();
        // The listener is registered before startLocation so that the first fix is not missed.
        mlocationClient.setLocationListener(locationListener);
        // 设置高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // The high-accuracy option must be applied before startLocation is called.
        mlocationClient.setLocationOption(mLocationOption);
        // 启动定位
        mlocationClient.startLocation();
    }

    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                // An error code of 0 is treated as a valid fix; each later valid fix replaces the
                // stored one, while failures only log and keep the previous value.
                if (aMapLocation.getErrorCode() == 0) {
                    myLocation = aMapLocation;
                    // 定位成功，记录当前位置
                    LatLng myLatlng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                } else {
                    // 显示错误信息，ErrCode是错误码，errInfo是错误信息
                    PrintUtil.log("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }

        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown from updating sendTv after the screen is gone, and shuts down the
        // location client started in initLocation.
        myCountDownTimer.cancel();
        mlocationClient.onDestroy();
    }

}
