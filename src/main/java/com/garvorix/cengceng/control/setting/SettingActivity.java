/*
 * Runs the settings screen. On every resume it loads the account from the server and labels the
 * payment-password row by whether a payment password already exists. The load uses the user or the
 * anchor endpoint, chosen by the cached account type. One shared click listener routes the four
 * rows: profile and feedback open their screens, logout clears the cache and restarts at the
 * selection screen, and the password row opens either the set flow or the reset flow. The loaded
 * user is shared between the load callbacks and the password row, which needs its mobile number.
 */
package com.garvorix.cengceng.control.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.manager.ActivityManager;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.login.SelectActivity;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.entity.User;

public class SettingActivity extends BaseActivity {

    @FindViewById(id = R.id.info)
    private TextView infoTv;

    @FindViewById(id = R.id.feedback)
    private TextView feedbackTv;

    @FindViewById(id = R.id.logout_layout)
    private View logout;

    @FindViewById(id = R.id.password)
    private TextView passwordTv;

    private WaitDialog waitDialog;

    private User user;

    private OrderTipDialog orderTipDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // All four rows share one listener that tells them apart by comparing the clicked view
        // with these fields, so a new row needs its own branch there.
        infoTv.setOnClickListener(clickListener);
        feedbackTv.setOnClickListener(clickListener);
        logout.setOnClickListener(clickListener);
        passwordTv.setOnClickListener(clickListener);

        // Both dialogs are built once here and reused for every load, logout and reset prompt.
        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the password label after the user comes back from the
        // set or reset screen.
        initData();
    }

    private void initData() {
        // Only a cached type of exactly "user" goes through getInfo; every other type hides the
        // profile row and loads through getAnchorInfo.
        if (UserCache.getType().equals("user")) {
            waitDialog.show();
            UserBo.getInfo(new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        user = result.getObj(User.class);
                        // An isPayPassword of "n" picks the first label and any other value picks
                        // the second; the password row later tests this text to choose its flow.
                        if (user.getIsPayPassword().equals("n")) {
                            passwordTv.setText("设置支付密码");
                        } else {
                            passwordTv.setText("重置支付密码");
                        }
                    } else {
                        result.printErrorMsg();
                    }
                    // Dismissed after both outcomes of the call so the wait dialog does not stay
                    // up on failure.
                    waitDialog.dismiss();
                }
            });
        } else {
            // The profile row is hidden for every non-"user" account.
            infoTv.setVisibility(View.GONE);
            UserBo.getAnchorInfo(new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        user = result.getObj(User.class);
                        if (user.getIsPayPassword().equals("n")) {
                            passwordTv.setText("设置支付密码");
                        } else {
                            passwordTv.setText("重置支付密码");
                        }
                    } else {
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == infoTv) {
                startActivity(new Intent(mActivity, InfoActivity.class));
            } else if (view == feedbackTv) {
                startActivity(new Intent(mActivity, FeedBackActivity.class));
            } else if (view == logout) {
                // The wait dialog stays up until the logout call answers, success or not.
                waitDialog.show();
                UserBo.logout(new NewResultCallBack() {
                    @Override
                    public void onResultSuccess(int what, Result result) {
                        if (result.isSuccess()) {
                            // On success the cached account is cleared, finishAll is called on the
                            // activity manager, and then the selection screen starts from this
                            // activity.
                            UserCache.clean();
                            ActivityManager.getActivity().finishAll();
                            SettingActivity.this.startActivity(new Intent(SettingActivity.this.mActivity, SelectActivity.class));
                        } else {
                            result.printErrorMsg();
                        }
                        waitDialog.dismiss();
                    }
                });
            } else if (view == passwordTv && user != null) {
                // user is filled only by a successful load in initData, and both branches read its
                // mobile number, so the row does nothing until then.
                if (passwordTv.getText().equals("设置支付密码")) {
                    // The set flow opens directly and gets the mobile number as extra "mobile".
                    Intent intent = new Intent(mActivity, SetPasswordActivity.class);
                    intent.putExtra("mobile", user.getMobileNo());
                    startActivity(intent);
                } else {
                    // The reset flow first asks for confirmation. This call replaces the dialog's
                    // title, confirm label and listener on every tap, so only the latest listener
                    // runs.
                    orderTipDialog.setTitleAndConfirmNameListener("是否确认重置密码?", "确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(mActivity, ResetPasswordActivity.class);
                            intent.putExtra("mobile", user.getMobileNo());
                            startActivity(intent);
                        }
                    });
                    orderTipDialog.show();
                }
            }
        }
    };
}
