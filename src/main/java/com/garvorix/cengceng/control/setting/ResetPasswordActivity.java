/*
 * Resets the payment password in three steps driven by flag, all typed into one PasswordEditText:
 * the SMS code, the new password, then the same password again. initData masks the phone number
 * from the "mobile" extra, styles the header, and requests the first code. Each Next click stores
 * the field's value in code or tempText, clears the field, and swaps the header prompt. On the
 * third step the two entries are compared; if they are equal, AccountBo.setPayPassword receives
 * the password and the code, and success closes the screen. The resend view re-requests a code and
 * is hidden once a code has been entered.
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

public class ResetPasswordActivity extends BaseActivity {

    @FindViewById(id = R.id.mobile)
    private TextView mobileTv;
    @FindViewById(id = R.id.next)
    private TextView nextTv;
    @FindViewById(id = R.id.password)
    private PasswordEditText password;
    @FindViewById(id = R.id.down)
    private TextView calmDown;
    private WaitDialog waitDialog;
    private String mobile;
    private MyCountDownTimer2 myCountDownTimer;
    private String tempText;
    private String code;
    /**
     * Advanced only by the Next handler and never moved back.
     */
    private int flag = 1;//1输入验证码 2输入支付密码 3再次输入支付密码

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        waitDialog=new WaitDialog(mActivity);
        initData();
        calmDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        nextTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(flag == 1){
                    addStyleSpan2();
                    // The code has to be captured before setText("") empties the field for the
                    // next entry.
                    code  = password.getPasswordString();
                    password.setText("");
                    // Resending is no longer offered once a code has been taken.
                    calmDown.setVisibility(View.GONE);
                    flag = 2;
                }else if(flag == 2){
                    addStyleSpan3();
                    tempText = password.getPasswordString();
                    password.setText("");
                    flag = 3;
                    nextTv.setText("完成");
                }else if(flag == 3){
                    // On a mismatch the screen only shows a toast and stays on step 3 with the
                    // second entry still in the field. tempText keeps the first entry for the next
                    // attempt.
                    if(!password.getPasswordString().equals(tempText)){
                        PrintUtil.toastMakeText("两次输入的密码不一致！");
                    }else{
                        //修改支付密码
                        AccountBo.setPayPassword(tempText, code, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if(result.isSuccess()){
                                    PrintUtil.toastMakeText("重置密码成功");
                                    finish();
                                }else{
                                    result.printErrorMsg();
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    private void initData() {
        mobile = getIntent().getStringExtra("mobile");
        // Expects a number of at least 11 characters. It keeps the first three characters and
        // those at positions 9 and 10, with six stars between them, so an 11-character value stays
        // 11 characters long, which the header span indices rely on.
        mobile = mobile.substring(0,3)+"******"+mobile.substring(9,11);
        addStyleSpan();
        // Runs 60000 ms in 1000 ms steps, which is 60 ticks, and is given the resend view. It is
        // started only after a code request succeeds.
        myCountDownTimer = new MyCountDownTimer2(60000, 1000, calmDown);
        send();
    }

    private void send() {
        waitDialog.show();
        // Reads the unmasked number from the intent again, because the mobile field now holds the
        // masked form. "updatepassword" is the purpose sent with the code request.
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
        // In the prefix, 验证码 sits at indices 6–8 and the newline at 15. The masked 11-character
        // number therefore occupies 16–26, and the exclusive span end is 27.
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

    private void addStyleSpan2() {
        // The bold black range 3–7 covers 支付密码 in this seven-character prompt.
        SpannableString spanString = new SpannableString("请输入支付密码");
        {
            //加粗
            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
            //颜色
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.BLACK);
            //最后设置Span
            spanString.setSpan(styleSpan, 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanString.setSpan(colorSpan, 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            //最后设置文本
            mobileTv.setText(spanString);
        }
    }

    private void addStyleSpan3() {
        // The range 5–9 covers 支付密码, after the five leading characters 请再次输入.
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
        // Cancels the 60-second countdown so its ticks stop along with this screen.
        myCountDownTimer.cancel();
    }
}
