/*
 * Collects a withdrawal amount and a payout method. It then forwards the amount as typed, in a
 * "price" extra, to ZfbaoActivity or NetBankActivity and closes itself.
 */
package com.garvorix.cengceng.control.account;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.view.AmountEditText;

public class WithdrawActivity extends BaseActivity {


	@FindViewById(id=R.id.rg_cash)
	private RadioGroup radioGroup;
	@FindViewById(id=R.id.input)
	private AmountEditText inputEt;
	@FindViewById(id=R.id.zfb)
	private RadioButton zfbRbt;
	@FindViewById(id=R.id.bank)
	private RadioButton bankRbt;

	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_withdraw);
		
		// The zfb option starts checked.
		radioGroup.check(R.id.zfb);
		
		Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonnts/futura.ttf");
		inputEt.setTypeface(fontFace);
		
		findViewById(R.id.getcash).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Rejects empty input and any value below 0.01. For example, "0.005" parses to
				// 0.005 and shows the prompt instead of continuing.
				if (TextUtils.isEmpty(inputEt.getText().toString()) || Double.valueOf(inputEt.getText().toString()) < 0.01) {
					PrintUtil.toastMakeText("请填写金额");
					return;
				}
				// The amount is passed on as the raw text, not the parsed number.
				if (zfbRbt.isChecked()) {
					Intent intent = new Intent(mActivity, ZfbaoActivity.class);
					intent.putExtra("price", inputEt.getText().toString());
					startActivity(intent);
					finish();
				}
				if (bankRbt.isChecked()) {	//网银
					Intent intent = new Intent(mActivity, NetBankActivity.class);
					intent.putExtra("price", inputEt.getText().toString());
					startActivity(intent);
					finish();
				}
				
			}
		});
		
	}
}
