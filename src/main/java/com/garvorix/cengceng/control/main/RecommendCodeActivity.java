/*
 * Lets the user submit an invitation code. The confirm button reads the input and refuses an empty
 * one with a prompt. Otherwise it sends the code through UserBo.recommendCode while a wait dialog
 * covers the screen. A successful response closes the screen; a failed one prints the returned
 * error and leaves the screen open for another try.
 */
package com.garvorix.cengceng.control.main;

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
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;

public class RecommendCodeActivity extends BaseActivity {

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;
    @FindViewById(id = R.id.input)
    private EditText input;
    private WaitDialog waitDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_recommend_code);
    	waitDialog = new WaitDialog(mActivity);
    	confirmTv.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			String code = input.getText().toString();
    			// Only a zero-length string is refused here; input made only of spaces is still
    			// sent.
    			if (TextUtils.isEmpty(code)) {
    				PrintUtil.toastMakeText("请输入邀请码");
    			} else {
    				waitDialog.show();
    				UserBo.recommendCode(code, new NewResultCallBack(){
    					@Override
    					public void onResultSuccess(int what, Result result) {
    						if (result.isSuccess()) {
    							PrintUtil.toastMakeText("绑定邀请码成功");
    							// Finishing here ends the screen after the toast; the dialog is
    							// still dismissed below.
    							finish();
    						} else {
    							result.printErrorMsg();
    						}
    						// Runs after both branches, so the dialog closes whether or not
    						// binding succeeded.
    						waitDialog.dismiss();
    					}
    				});
    			}
    		}
    	});
    }

}
