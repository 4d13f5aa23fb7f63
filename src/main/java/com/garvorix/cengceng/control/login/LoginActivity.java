/*
 * Signs a user in, either by phone number and SMS code or through QQ, Weibo or WeChat via the
 * Umeng API, then opens the screen matching the role type that SelectActivity cached. A successful
 * login caches the returned user and connects to the RongIM server with the user's token. A
 * third-party account the server reports as unbound is sent to BindingMobileActivity with its uid.
 * Third-party results reach umAuthListener only because onActivityResult forwards every result to
 * Umeng. Back and the delete icon both return to role selection rather than to whatever screen
 * came before.
 */
package com.garvorix.cengceng.control.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.http.ResultCallBack;
import com.alranex.android.geek.manager.ActivityManager;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TextActivity;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.control.setting.InfoActivity;
import com.garvorix.cengceng.dialog.TipDialog;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.util.MyCountDownTimer;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.Map;

public class LoginActivity extends BaseActivity {

    @FindViewById(id = R.id.login)
    private TextView loginTv;
    @FindViewById(id = R.id.rule)
    private TextView ruleTv;
    @FindViewById(id = R.id.mobile)
    private EditText mobileEt;
    @FindViewById(id = R.id.code)
    private EditText codeEt;
    @FindViewById(id = R.id.send)
    private TextView sendTv;
    @FindViewById(id = R.id.wechat_layout)
    private View wechat;
    @FindViewById(id = R.id.sina_layout)
    private View sina;
    @FindViewById(id = R.id.qq_layout)
    private View qq;
    @FindViewById(id = R.id.delete)
    private ImageView deleteIv;

    private WaitDialog waitDialog;
    private TipDialog tipDialog;

    /**
     * Umeng entry point configured in onCreate; the QQ, Weibo and WeChat buttons use it to fetch
     * platform user info.
     */
    private UMShareAPI mShareAPI;

    private MyCountDownTimer myCountDownTimer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        deleteIv.setOnClickListener(clickListener);
        loginTv.setOnClickListener(clickListener);
        ruleTv.setOnClickListener(clickListener);
        sendTv.setOnClickListener(clickListener);
        wechat.setOnClickListener(clickListener);
        sina.setOnClickListener(clickListener);
        qq.setOnClickListener(clickListener);
        tipDialog = new TipDialog(mActivity);
        waitDialog = new WaitDialog(mActivity);

        // Same 60 * 1000 and 1000 countdown as the binding screen, started only after a code
        // request succeeds.
        myCountDownTimer = new MyCountDownTimer(60 * 1000, 1000, sendTv);

        // The config is set on the Umeng API before any click can call getPlatformInfo.
        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        mShareAPI = UMShareAPI.get(mActivity);
        mShareAPI.setShareConfig(config);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == loginTv) { // 登录
                login();
            } else if (view == ruleTv) { // 服务协议
                Intent intent = new Intent(mActivity, TextActivity.class);
                intent.putExtra("flag", 1);
                startActivity(intent);
            } else if (view == sendTv) { // 发送验证码
                send();
            } else if (view == qq) { // qq登录
                // Platform results come back through umAuthListener, which relies on
                // onActivityResult forwarding them.
                mShareAPI.getPlatformInfo(mActivity, SHARE_MEDIA.QQ, umAuthListener);
            } else if (view == sina) { // 新浪微博
                mShareAPI.getPlatformInfo(mActivity, SHARE_MEDIA.SINA, umAuthListener);
            } else if (view == wechat) { // 微信
                mShareAPI.getPlatformInfo(mActivity, SHARE_MEDIA.WEIXIN, umAuthListener);
            } else if (view == deleteIv) {
                // Every activity is finished first and the role screen is started afterwards, so
                // the new SelectActivity is not closed along with the rest.
                ActivityManager.getActivity().finishAll();
                startActivity(new Intent(mActivity, SelectActivity.class));
            }
        }
    };

    // 友盟平台登录监听器
    private UMAuthListener umAuthListener = new UMAuthListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
            // The wait dialog shown here is dismissed in UnionLogin's callback, not in this
            // listener.
            waitDialog.show();
            String uid = map.get("uid");
            String icon = map.get("iconurl");
            String name = map.get("name");
            // Each Umeng platform maps to the type string the server expects: QQ to "qq", SINA to
            // "weibo" and WEIXIN to "wechat".
            if (share_media == SHARE_MEDIA.QQ) {
                UnionLogin("qq", uid, name, icon);
            } else if (share_media == SHARE_MEDIA.SINA) {
                UnionLogin("weibo", uid, name, icon);
            } else if (share_media == SHARE_MEDIA.WEIXIN) {
                UnionLogin("wechat", uid, name, icon);
            }
        }

        @Override
        public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            // Errors only close the wait dialog, with no message to the user.
            waitDialog.dismiss();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media, int i) {
            waitDialog.dismiss();
            PrintUtil.toastMakeText("用户取消登录");
        }
    };

    // 正常登录
    private void login() {
        String mobile = mobileEt.getText().toString();
        String code = codeEt.getText().toString();
        waitDialog.show();
        // Uses ResultCallBack and its onSuccess, unlike the other requests here, which use
        // NewResultCallBack.onResultSuccess.
        UserBo.login(mobile, code, new ResultCallBack() {
            @Override
            public void onSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    User user = result.getObj(User.class);
                    UserCache.putUser(user);
                    // 判断新老用户
                    if (user.getIsFirstLogin().equals("y")) {
                        tipDialog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // For a first login, confirming the dialog first calls
                                // UserBo.close, and only a successful result opens the next
                                // screen: the info screen for "user" and the job main screen with
                                // index 2 for any other type.
                                UserBo.close(new NewResultCallBack() {
                                    @Override
                                    public void onResultSuccess(int what, Result result) {
                                        if(result.isSuccess()){
                                            if (UserCache.getType().equals("user")) {
                                                Intent intent3 = new Intent(mActivity, InfoActivity.class);
                                                intent3.putExtra("first", "first");
                                                startActivity(intent3);
                                            } else {
                                                Intent intent3 = new Intent(mActivity, JobMainActivity.class);
                                                intent3.putExtra("index", 2);
                                                startActivity(intent3);
                                            }
                                        }else{
                                            result.printErrorMsg();
                                        }
                                    }
                                });
                            }
                        });
                        tipDialog.show();
                    } else {
                        // Returning users go by cached type; a type other than "anchor" or "user"
                        // opens nothing.
                        if (UserCache.getType().equals("anchor")) {
                            startActivity(new Intent(mActivity, JobMainActivity.class));
                        } else if (UserCache.getType().equals("user")) {
                            startActivity(new Intent(mActivity, MainActivity.class));
                        }
                    }
                    // The chat connection starts as soon as the user is cached, even while a
                    // first-login dialog is still waiting for confirmation.
                    connect(user.getRongyunId());
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });
    }

    // 发送验证码
    private void send() {
        String mobile = mobileEt.getText().toString();
        // Same rule as the binding screen: the number must be non-empty and at least 11
        // characters.
        if (!TextUtils.isEmpty(mobile) && mobile.length() >= 11) {
            waitDialog.show();
            UserBo.sendCode(mobile, "userlogin", new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        myCountDownTimer.start();
                    } else {
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        } else {
            PrintUtil.toastMakeText("请输入手机号");
        }
    }

    // 快捷登录
    private void UnionLogin(String type, final String uid, String name, String icon) {
        // The type comes from what SelectActivity stored, so the server learns which role this
        // account is signing in as.
        String userType = UserCache.getType();
        UserBo.unionLogin(uid, type, name, icon, userType, new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    User user = result.getObj(User.class);
                    UserCache.putUser(user);
                    connect(user.getRongyunId());
                    // 跳转到主界面
                    if (UserCache.getType().equals("user")) {
                        Intent intent = new Intent(mActivity, MainActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(mActivity, JobMainActivity.class);
                        startActivity(intent);
                    }
                    // The login screen is finished only on success; an unbound account keeps it on
                    // the back stack under the binding screen.
                    finish();
                    PrintUtil.toastMakeText("登录成功");
                } else if (result.isNoBind()) {
                    PrintUtil.toastMakeText("请先绑定手机号");
                    Intent intent3 = new Intent(mActivity, BindingMobileActivity.class);
                    intent3.putExtra("type", type);
                    intent3.putExtra("UID",uid);
                    startActivity(intent3);
                } else {
                    result.printErrorMsg();
                }
                // Closes the wait dialog that umAuthListener.onComplete opened, whatever the
                // outcome.
                waitDialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands every activity result to the Umeng API, which is how the authorization started by
        // getPlatformInfo completes and calls umAuthListener.
        UMShareAPI.get(mActivity).onActivityResult(requestCode, resultCode, data);
    }

    // 连接融云服务器
    private void connect(String token) {
        // The token is the cached user's rongyunId; only success is logged, and an incorrect token
        // or a connection error is silently ignored.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {

            @Override
            public void onTokenIncorrect() {

            }

            @Override
            public void onSuccess(String userid) {
                Log.d("LoginActivity", "--onSuccess" + userid);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }
        });
    }

    // 设置单击返回键功能
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press closes every activity except SelectActivity and consumes the event;
        // held-key repeats and other keys get the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            ActivityManager.getActivity().finishExceptOne(SelectActivity.class);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it no longer touches sendTv after the screen is destroyed.
        myCountDownTimer.cancel();
    }
}
