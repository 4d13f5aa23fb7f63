/*
 * Edits one profile text field, either the profession or the name, chosen by the int extra "flag"
 * that initData reads before the confirm listener is attached. On confirm, the trimmed input is
 * checked for emptiness, a wait dialog is shown, and the value is sent through UserBo. Every reply
 * callback then shows a success toast and closes the screen, or prints the server error. In both
 * cases it dismisses the dialog afterwards.
 */
package com.garvorix.cengceng.control.setting;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.view.NoEmojiEditText;

/**
 * 修改身份
 */
public class EditActivity extends BaseActivity {

    @FindViewById(id = R.id.title)
    private TextView titleTv;
    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;
    @FindViewById(id = R.id.name)
    private NoEmojiEditText nameEt;
    private WaitDialog waitDialog;
    /**
     * Only 2 selects profession. Any other value means the name is edited, including the -1
     * default used when the extra is absent.
     */
    private int flag;//2职业 其他为姓名

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        waitDialog=new WaitDialog(mActivity);
        initData();
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes input of only spaces count as empty, so it is rejected with a
                // toast before any request is made.
                String name = nameEt.getText().toString().trim();
                if(flag == 2){
                    if(TextUtils.isEmpty(name)) {
                        PrintUtil.toastMakeText("请输入身份");
                    }else{
                        waitDialog.show();
                        // The profession travels as the fourth of six arguments to updateInfo,
                        // with the other five passed as null.
                        UserBo.updateInfo(null, null, null, name, null, null, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if(result.isSuccess()){
                                    PrintUtil.toastMakeText("修改成功");
                                    finish();
                                }else{
                                    result.printErrorMsg();
                                }
                                // Runs after both outcomes, so the dialog is closed once the reply
                                // arrives, even though finish() may already have been called
                                // above.
                                waitDialog.dismiss();
                            }
                        });
                    }
                }else {
                    if(TextUtils.isEmpty(name)) {
                        PrintUtil.toastMakeText("请输入姓名");
                    }else {
                        waitDialog.show();
                        // Accounts whose cached type is exactly "user" update the name through
                        // updateInfo as its sixth argument. Every other type goes through
                        // updateAnchorInfo, where the name is the sixth of eight arguments.
                        if (UserCache.getType().equals("user")) {
                            UserBo.updateInfo(null, null, null, null, null, name, new NewResultCallBack() {
                                @Override
                                public void onResultSuccess(int what, Result result) {
                                    if (result.isSuccess()) {
                                        PrintUtil.toastMakeText("修改成功");
                                        finish();
                                    } else {
                                        result.printErrorMsg();
                                    }
                                    waitDialog.dismiss();
                                }
                            });
                        } else {
                            if(TextUtils.isEmpty(name)) {
                                PrintUtil.toastMakeText("请输入姓名");
                            }else {
                                UserBo.updateAnchorInfo(null, null, null, null, null, name, null, null, new NewResultCallBack() {
                                    @Override
                                    public void onResultSuccess(int what, Result result) {
                                        if (result.isSuccess()) {
                                            PrintUtil.toastMakeText("修改成功");
                                            finish();
                                        } else {
                                            result.printErrorMsg();
                                        }
                                        waitDialog.dismiss();
                                    }
                                });
                            }
                        }
                    }
                }
            }
        });
    }

    private void initData() {
        // Runs before the click listener is set, so flag is fixed before any click reads it. Only
        // flag 2 changes the title and hint; otherwise the layout's own text stays.
        flag = getIntent().getIntExtra("flag",-1);
        if (flag == 2) {
            titleTv.setText("职业");
            nameEt.setHint("请输入职业");
        }
    }
}
