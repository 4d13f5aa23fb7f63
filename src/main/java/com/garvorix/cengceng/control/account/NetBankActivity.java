/*
 * Collects bank card details for a withdrawal and submits them after the user enters a payment
 * password. onCreate creates the dialogs, wires the confirm button and then calls initData, which
 * prefills the form from saved bank withdrawal details when the server returns any. Confirm
 * validates the four fields, sets a listener on PayDialog that captures them, and shows that
 * dialog. Only the dialog's own confirm sends the withdrawal, with the amount taken from the
 * launching Intent's price extra.
 */
package com.garvorix.cengceng.control.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.dialog.PayDialog;
import com.garvorix.cengceng.entity.Account;

/**
 * des：银行卡
 */

public class NetBankActivity extends BaseActivity {

    @FindViewById(id = R.id.name)
    private EditText nameEt;
    @FindViewById(id = R.id.mobile)
    private EditText mobileEt;
    @FindViewById(id = R.id.card_num)
    private EditText cardNumEt;
    @FindViewById(id = R.id.bank_name)
    private EditText bankNameEt;
    @FindViewById(id = R.id.confirm)
    private TextView confirm;

    private WaitDialog waitDialog;
    private PayDialog payDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netbank);

        // Both dialogs must exist before initData below, which shows waitDialog at once.
        waitDialog = new WaitDialog(mActivity);
        payDialog = new PayDialog(mActivity);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read from the Intent at click time and sent as given, with no check here.
                final String price = getIntent().getStringExtra("price");
                final String name = nameEt.getText().toString();

                // Fields are checked in order: name, mobile, card number, bank. The first empty
                // one shows its prompt and stops, so an all-empty form reports only the name.
                if (TextUtils.isEmpty(name)){
                    PrintUtil.toastMakeText("请输入姓名");
                    return;
                }

                final String mobile = mobileEt.getText().toString();

                if (TextUtils.isEmpty(mobile)){
                    PrintUtil.toastMakeText("请输入手机号");
                    return;
                }

                final String cardNum = cardNumEt.getText().toString();

                if (TextUtils.isEmpty(cardNum)){
                    PrintUtil.toastMakeText("请输入卡号");
                    return;
                }

                final String bankName = bankNameEt.getText().toString();

                if (TextUtils.isEmpty(bankName)){
                    PrintUtil.toastMakeText("请输入开户行");
                    return;
                }

                // The listener captures the validated values as final locals, so edits made after
                // tapping confirm but before entering the password are not sent.
                payDialog.setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitDialog.show();
                        // Sends the request with the channel fixed to bank and the password read
                        // from the dialog when it is confirmed.
                        AccountBo.withdraw(payDialog.getPwd(), "bank", name, cardNum, bankName, price, mobile
                                , new NewResultCallBack() {
                                    @Override
                                    public void onResultSuccess(int what, Result result) {
                                        if (result.isSuccess()) {
                                            PrintUtil.toastMakeText("提现成功");
                                            finish();
                                        } else {
                                            // Two return codes get their own prompts: 60002 asks
                                            // the user to set a payment password and 60003 reports
                                            // a wrong one. Any other failure falls back to the
                                            // generic message, and the screen stays open so the
                                            // user can retry.
                                            if (result.getRetCode().equals("60002")){
                                                PrintUtil.toastMakeText("请设置支付密码");
                                            }else if (result.getRetCode().equals("60003")){
                                                PrintUtil.toastMakeText("支付密码错误");
                                            }else{
                                                result.printErrorMsg();
                                            }
                                        }
                                        waitDialog.dismiss();
                                    }
                                });
                    }
                });
                payDialog.show();
            }
        });

        initData();
    }

    private void initData(){
        waitDialog.show();
        AccountBo.withdrawDetail("bank", new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    // A successful reply may carry no data, and in that case the fields keep
                    // whatever they already hold.
                    if (result.getData()!=null){
                        Account account = result.getObj(Account.class);

                        nameEt.setText(account.getName());
                        bankNameEt.setText(account.getBankName());
                        cardNumEt.setText(account.getAccount());
                        mobileEt.setText(account.getBankNameBranch());
                    }
                }else{
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });
    }
}
