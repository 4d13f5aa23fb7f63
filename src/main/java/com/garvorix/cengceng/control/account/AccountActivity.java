/*
 * Shows the balance screen for both account types. onCreate binds listeners, dialogs and the
 * typeface once, and onResume reloads the balance on every return, so amounts changed on the
 * recharge, withdraw or performance screens reappear. The account type cached in UserCache drives
 * both the layout (recharge or withdraw label, hidden law and ticket layouts) and which fields the
 * balance reply fills. Clicks on one shared listener open the matching screen, or, for the refund
 * button, ask for confirmation before sending the refund request, with waitDialog covering each
 * request.
 */
package com.garvorix.cengceng.control.account;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.entity.Account;

/**
 * des：账户
 */

public class AccountActivity extends BaseActivity {

    @FindViewById(id = R.id.back_m)
    private TextView backTv;
    @FindViewById(id = R.id.detail)
    private TextView detailTv;
    @FindViewById(id = R.id.money)
    private TextView moneyTv;
    @FindViewById(id = R.id.ticket_num)
    private TextView ticketNum;
    @FindViewById(id = R.id.recharge)
    private TextView rechargeTv;
    @FindViewById(id = R.id.performance)
    private TextView performanceTv;
    @FindViewById(id = R.id.performance_price)
    private TextView perPriceTv;
    @FindViewById(id = R.id.law_layout)
    private View lawLayout;
    @FindViewById(id = R.id.freeze_layout)
    private View freezeLayout;
    @FindViewById(id = R.id.ticket_layout)
    private View ticketLayout;
    @FindViewById(id = R.id.freeze)
    private TextView freezeTv;
    @FindViewById(id = R.id.or)
    private TextView or;

    /**
     * Created in initView, which onCreate runs before onResume, so both exist by the time initData
     * shows waitDialog.
     */
    private WaitDialog waitDialog;
    private OrderTipDialog orderTipDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        initView();
    }

    private void initView(){
        detailTv.setOnClickListener(clickListener);
        ticketLayout.setOnClickListener(clickListener);
        rechargeTv.setOnClickListener(clickListener);
        performanceTv.setOnClickListener(clickListener);
        backTv.setOnClickListener(clickListener);

        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);

        Typeface typeface = Typeface.createFromAsset(getAssets(),
                "fonnts/futura.ttf");

        moneyTv.setTypeface(typeface);
        freezeTv.setTypeface(typeface);

        // Only the type "user" gets the recharge label; every other value, including "anchor",
        // hides the law and ticket layouts and gets the withdraw label.
        if (UserCache.getType().equals("user")){
            rechargeTv.setText("充值");
        }else{
            lawLayout.setVisibility(View.GONE);
            ticketLayout.setVisibility(View.GONE);
            rechargeTv.setText("提现");
        }
    }

    /**
     * Requests the balance and fills the views from the Account in the reply; the wait dialog is
     * dismissed on both the success and the error branch.
     */
    private void initData(){
        waitDialog.show();
        AccountBo.getBalance(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    Account account = result.getObj(Account.class);

                    moneyTv.setText(account.getBalance());
                    // This branch tests for "anchor" while initView tests for "user", so a type
                    // that is neither shows the withdraw label there but the voucher and deposit
                    // rows here.
                    if (UserCache.getType().equals("anchor")){
                        freezeTv.setText(account.getFrozenAmount());
                    }else{
                        ticketNum.setText(account.getVoucherNumber());
                        // The security deposit decides which buttons show. At 0 only the pay
                        // button shows. At exactly 300 only the refund button shows. Any value
                        // strictly between, for example 150, shows pay, the or separator and
                        // refund together. Values outside 0 to 300 leave the visibilities as they
                        // were.
                        float per = account.getSecurity();
                        perPriceTv.setText("履约金 " + per + " 元 ");
                        if (per == 0){
                            performanceTv.setVisibility(View.VISIBLE);
                            or.setVisibility(View.GONE);
                            backTv.setVisibility(View.GONE);
                        }else if (per == 300){
                            performanceTv.setVisibility(View.GONE);
                            or.setVisibility(View.GONE);
                            backTv.setVisibility(View.VISIBLE);
                        }else if (0 < per && per < 300){
                            performanceTv.setVisibility(View.VISIBLE);
                            or.setVisibility(View.VISIBLE);
                            backTv.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    /**
     * Views are matched by identity against the bound fields, so a new clickable view needs both a
     * setOnClickListener in initView and a branch here.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == detailTv){
                startActivity(new Intent(mActivity, DetailActivity.class));
            }else if (v == ticketLayout){
                startActivity(new Intent(mActivity, TicketActivity.class));
            }else if (v == rechargeTv){
                // Uses the same type test as initView, so the button's label and its destination
                // agree.
                if (UserCache.getType().equals("user")){
                    startActivity(new Intent(mActivity, RechargeActivity.class));
                }else{
                    startActivity(new Intent(mActivity, WithdrawActivity.class));
                }
            }else if (v == performanceTv){
                startActivity(new Intent(mActivity, PerformanceActivity.class));
            }else if (v == backTv){
                // Replaces the dialog's confirm action on each click. The refund request runs only
                // after the user confirms, and success only reports that the request was accepted
                // for processing.
                orderTipDialog.setTitleAndConfirmNameListener("确认申请退还履约金？", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitDialog.show();
                        AccountBo.backSecurity(new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()) {
                                    PrintUtil.toastMakeText("申请成功，等待后台进行处理");
                                }else{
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
    };
}
