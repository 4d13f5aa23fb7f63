/*
 * Screen that shows one message's title, content and update time, fetched by the id passed in the
 * launching intent's id extra.
 */
package com.garvorix.cengceng.rongcloud;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.TextView;

import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.TimeUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.entity.Message;

public class MessageActivity extends BaseActivity {

    @FindViewById(id = R.id.title)
    private TextView titleTv;

    @FindViewById(id = R.id.content)
    private TextView content;

    @FindViewById(id = R.id.time)
    private TextView timeTv;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        initData();
    }

    private void initData(){
        // The request starts once in onCreate after the layout is set, and the views are filled
        // only when the callback reports success.
        UserBo.messageDetail(getIntent().getStringExtra("id"), new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()){
                    Message message = result.getObj(Message.class);
                    titleTv.setText(message.getTitle());
                    content.setText(message.getContent());
                    timeTv.setText(TimeUtil.parseString(message.getUpdateTime()));
                }else {
                    // On failure the views keep their layout contents and only the error is
                    // printed.
                    result.printErrorMsg();
                }

            }
        });
    }
}
