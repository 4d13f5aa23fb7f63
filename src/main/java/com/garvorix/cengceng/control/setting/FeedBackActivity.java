/*
 * Collects free-text feedback, keeps a live character counter under the input, and submits the
 * text through UserBo.feedback behind a wait dialog. It closes the screen on success and prints
 * the server error otherwise.
 */
package com.garvorix.cengceng.control.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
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

/**
 * 意见反馈
 */
public class FeedBackActivity extends BaseActivity {

    @FindViewById(id = R.id.inputEt)
    private EditText input;
    @FindViewById(id = R.id.leftNum)
    private TextView leftNum;//已输入字数
    @FindViewById(id = R.id.send)
    private TextView sendTv;
    private WaitDialog waitDialog;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        waitDialog=new WaitDialog(mActivity);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputed after every edit from the full text length. For example, 37
                // characters show "37/100". This listener only displays the count against 100.
                int num = s.length();
                leftNum.setText(num+"/100");
            }
        });
        sendTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent exactly as typed, without trimming.
                String content = input.getText().toString();
                waitDialog.show();
                UserBo.feedback(content,new NewResultCallBack() {
                    @Override
                    public void onResultSuccess(int what, Result result) {
                        if(result.isSuccess()){
                            PrintUtil.toastMakeText("提交成功");
                            finish();
                        }else{
                            result.printErrorMsg();
                        }
                        // Runs for both success and failure, so the dialog closes whenever a reply
                        // arrives.
                        waitDialog.dismiss();
                    }
                });
            }
        });
    }
}
