/*
 * Sets a payment password through three states held in flag, all typed into one PasswordEditText:
 * the SMS code, the password, then its confirmation. initData hides the Done button, shows the
 * masked number, and requests a code. Next stores the code, then the first password, clearing the
 * field each time, and on its second press it swaps itself for Done. Done compares the field with
 * the stored first entry; when they match, it submits the password with the code through
 * AccountBo.setPayPassword behind a wait dialog and closes the screen on success. The code
 * countdown lasts 60 seconds and is cancelled in onDestroy.
 */
package com.garvorix.cengceng.control.setting;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.util.MyCountDownTimer2;
import com.garvorix.cengceng.view.PasswordEditText;

/**
 * 设置支付密码
 */
public class SetPasswordActivity extends BaseActivity {

    @FindViewById(id = R.id.mobile)
    private TextView mobileTv;
    @FindViewById(id = R.id.next)
    private TextView nextTv;
    @FindViewById(id = R.id.password)
    private PasswordEditText password;
    @FindViewById(id = R.id.done)
    private TextView doneTv;
    @FindViewById(id = R.id.down)
    private TextView calmDown;
    private WaitDialog waitDialog;
    private String mobile;
    private MyCountDownTimer2 myCountDownTimer;
    private String tempText;
    private String code;
    /**
     * Moved forward only by the Next handler. Once it reaches 3, Next is hidden and only Done
     * reacts.
     */
    private int flag = 1;//1输入验证码 2输入支付密码 3再次输入支付密码
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        waitDialog=new WaitDialog(mActivity);
        initData();
        doneTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // tempText is filled in state 2. Done only becomes visible in state 3, so this
                // comparison always has a first entry to match against.
                if(!password.getPasswordString().equals(tempText)){
                    PrintUtil.toastMakeText("两次输入的密码不一致！");
                }else{
                    waitDialog.show();
                    // Sends the confirmed password together with the code captured in state 1.
                    AccountBo.setPayPassword(password.getPasswordString(), code, new NewResultCallBack() {
                        @Override
                        public void onResultSuccess(int what, Result result) {
                            if(result.isSuccess()){
                                PrintUtil.toastMakeText("设置成功");
                                finish();
                            }else{
                                result.printErrorMsg();
                            }
                            waitDialog.dismiss();
                        }
                    });
                }
            }
        });
        nextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(flag == 1){
                    doneTv.setVisibility(View.GONE);
                    nextTv.setVisibility(View.VISIBLE);
                    // Rebuilds the masked number from the intent, keeping the first three and the
                    // last two of 11 characters with six stars between.
                    mobile = getIntent().getStringExtra("mobile");
                    mobile = mobile.substring(0,3)+"******"+mobile.substring(9,11);
                    // The header is first set as plain text, and addStyleSpan then appends a bold
                    // 支付密码. The result is "请为账号", the masked number, a newline, then "设置支付密码".
                    mobileTv.setText("请为账号"+mobile+"\n设置");
                    addStyleSpan();
                    // Captured before the field is cleared, so the code survives until the final
                    // request.
                    code  = password.getPasswordString();
                    password.setText("");
                    calmDown.setVisibility(View.GONE);
                    flag = 2;
                }else if(flag == 2){
                    // From here Next is gone, so further presses go to the Done handler.
                    doneTv.setVisibility(View.VISIBLE);
                    nextTv.setVisibility(View.GONE);
                    calmDown.setVisibility(View.GONE);
                    tempText = password.getPasswordString();
                    password.setText("");
                    flag = 3;
                }
            }
        });
    }

    private void initData() {
        doneTv.setVisibility(View.GONE);
        // Requires the "mobile" extra to have at least 11 characters for both substring calls.
        mobile = getIntent().getStringExtra("mobile");
        mobile = mobile.substring(0,3)+"******"+mobile.substring(9,11);
        addStyleSpan2();
        // A 60-second countdown with one-second ticks, bound to the resend view. send starts it
        // only when the code request succeeds.
        myCountDownTimer = new MyCountDownTimer2(60000, 1000, calmDown);
        send();
    }

    private void send() {
        waitDialog.show();
        // The raw number is read from the intent because mobile holds the masked form. It uses the
        // same "updatepassword" purpose as the reset screen.
        UserBo.sendCode(getIntent().getStringExtra("mobile"),"updatepassword", new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if(result.isSuccess()){
                    myCountDownTimer.start();
                }else{
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });
    }

    private void addStyleSpan() {
        // The range 0–4 makes the whole four-character text bold and black. append keeps the plain
        // header text set just before.
        SpannableString spanString = new SpannableString("支付密码");
        {
            //加粗
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            //颜色
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
            //最后设置Span
            spanString.setSpan(styleSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(colorSpan, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            //最后设置文本
            mobileTv.append(spanString);
        }
    }

    private void addStyleSpan2() {
        // In the prefix, 验证码 is at indices 6–8 and the newline at 15, so the 11-character masked
        // number fills 16–26.
        SpannableString spanString = new SpannableString("我们已发送 验证码 到您的手机\n" + mobile);
        {
            //加粗
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            StyleSpan styleSpan2 = new StyleSpan(Typeface.BOLD);
            //颜色
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
            ForegroundColorSpan colorSpan2 = new ForegroundColorSpan(Color.BLACK);
            //最后设置Span
            spanString.setSpan(styleSpan, 6, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(colorSpan, 6, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(styleSpan2, 16, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(colorSpan2, 16, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            //最后设置文本
            mobileTv.setText(spanString);
        }
    }

    private void addStyleSpan3() {
        SpannableString spanString = new SpannableString("请再次输入支付密码");
        {
            //加粗
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            //颜色
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
            //最后设置Span
            spanString.setSpan(styleSpan, 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(colorSpan, 5, 9, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            //最后设置文本
            mobileTv.setText(spanString);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the countdown so it stops ticking once the screen is gone.
        myCountDownTimer.cancel();
    }
}
