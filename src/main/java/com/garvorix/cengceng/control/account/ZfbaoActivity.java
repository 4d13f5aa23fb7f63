/*
 * Collects a name and account for an "alipay" withdrawal of the amount passed in the "price"
 * extra. The request is sent after a payment password is entered in PayDialog. initData fills both
 * fields from the server's saved "alipay" details. The confirm button checks the fields, then sets
 * PayDialog's confirm listener and shows the dialog. Only the dialog's own confirm sends the
 * request, with the wait dialog shown while it runs.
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

public class ZfbaoActivity extends BaseActivity {

	@FindViewById(id=R.id.name)
	private EditText nameEt;
	@FindViewById(id=R.id.account)
	private EditText accountEt;
	
	@FindViewById(id=R.id.confirm)
	private TextView confirm;
	
	private PayDialog payDialog;
	private WaitDialog waitDialog;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zfbao);
		waitDialog = new WaitDialog(mActivity);
		payDialog = new PayDialog(mActivity);
		confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Reads the price from the launching intent at click time; it is null if that
				// extra was never set.
				final String price = getIntent().getStringExtra("price");
				final String name = nameEt.getText().toString();
				if (TextUtils.isEmpty(name) ) {
					PrintUtil.toastMakeText("请输入姓名");
					return;
				}
				final String account = accountEt.getText().toString();
				if (TextUtils.isEmpty(account) ) {
					PrintUtil.toastMakeText("请输入支付宝账号");
					return;
				}
				// name and account are taken when the button is pressed, so edits made while the
				// dialog is open are not sent.
				payDialog.setConfirmListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						
						waitDialog.show();
						
						// Sends the dialog's password, the "alipay" channel, name, account and
						// price; two arguments are left null.
						AccountBo.withdraw(payDialog.getPwd(), "alipay",name,account,null,price,null, new NewResultCallBack() {
							
							@Override
							public void onResultSuccess(int what, Result result) {
								if (result.isSuccess()) {
									PrintUtil.toastMakeText("提现成功");
									finish();
								}else if(result.getRetCode().equals("60002")){
									PrintUtil.toastMakeText("请设置支付密码");
								}else if(result.getRetCode().equals("60003")){
									PrintUtil.toastMakeText("支付密码错误");
								}else{
									result.printErrorMsg();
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
		
		AccountBo.withdrawDetail("alipay", new NewResultCallBack() {
			
			@Override
			public void onResultSuccess(int what, Result result) {
				if (result.isSuccess()) {
					
					// The fields are overwritten only when the response carries data; otherwise
					// they keep what the user typed.
					if (result.getData() != null) {
						Account obj = result.getObj(Account.class);
						nameEt.setText(obj.getName());
						accountEt.setText(obj.getAccount());
					}
					
				
				}else {
					result.printErrorMsg();
				}
				waitDialog.dismiss();
				
			}
		});
	}
}
