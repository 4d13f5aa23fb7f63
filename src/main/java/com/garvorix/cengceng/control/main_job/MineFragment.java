/*
 * Shows the user's profile tab. Each time the tab resumes, it fetches the anchor profile through
 * UserBo, fills the avatar and name views, and passes the same id, nickname and avatar to RongIM
 * as the current chat user. From view creation until destruction the fragment is registered with
 * RongIM as an observer of the unread count for private conversations, and it turns each count
 * into a badge. One shared click listener sends taps on the tab's rows to other activities. Only
 * the invite-code row depends on the fetched profile held in the user field.
 */
package com.garvorix.cengceng.control.main_job;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alranex.android.geek.GeekFragment;
import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.account.AccountActivity;
import com.garvorix.cengceng.control.main.RecommendActivity;
import com.garvorix.cengceng.control.main.RecommendCodeActivity;
import com.garvorix.cengceng.control.mine_job.AuthenticationActivity;
import com.garvorix.cengceng.control.setting.InfoActivity;
import com.garvorix.cengceng.control.setting.SettingActivity;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.rongcloud.ConversationListActivity;

import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class MineFragment extends GeekFragment implements IUnReadMessageObserver {
    @FindViewById(id=R.id.get_account)
    private LinearLayout getAccount;
    @FindViewById(id=R.id.get_info)
    private LinearLayout getInfo;
    @FindViewById(id=R.id.setting)
    private ImageView setting;
    @FindViewById(id=R.id.head)
    private ImageView headIv;
    @FindViewById(id=R.id.name)
    private TextView nameTv;
    @FindViewById(id=R.id.message_layout)
    private View msg;
    @FindViewById(id = R.id.id_center)
    private LinearLayout idLayout;
    @FindViewById(id = R.id.id_share)
    private LinearLayout shareLayout;
    @FindViewById(id=R.id.message_num)
    private TextView messageNum;
    @FindViewById(id=R.id.recommend_code)
    private LinearLayout recommendCodeLayout;

    /**
     * Shown before each profile request and dismissed inside the callback, whether the request
     * succeeded or failed.
     */
    private WaitDialog waitDialog;
    /**
     * Null until the first successful profile response, then replaced on every later fetch. The
     * click handler reads it to decide whether the invite-code screen may open.
     */
    private User user;
    private List<User.AnchorSpecialtyList> talentList=new ArrayList<>();
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View views = setContentView(inflater, R.layout.job_fragment_mine, container, false);
        getAccount.setOnClickListener(mClickListener);
        setting.setOnClickListener(mClickListener);
        msg.setOnClickListener(mClickListener);
        idLayout.setOnClickListener(mClickListener);
        getInfo.setOnClickListener(mClickListener);
        shareLayout.setOnClickListener(mClickListener);
        recommendCodeLayout.setOnClickListener(mClickListener);
        headIv.setOnClickListener(mClickListener);
        // Created here because initData, which onResume calls, shows this dialog, and onResume
        // runs only after onCreateView.
        waitDialog=new WaitDialog(mActivity);


        //注册消息监听
        RongIM.getInstance().addUnReadMessageCountChangedObserver(this, Conversation.ConversationType.PRIVATE);
        return views;
    }
    /**
     * Runs on every onResume, so the profile is fetched again whenever the tab becomes visible,
     * including on return from any activity started below.
     */
    private void initData(){
        waitDialog.show();
        UserBo.getAnchorInfo(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if(result.isSuccess()){
                    user=result.getObj(User.class);
                    talentList=user.getAnchorSpecialtyList();
                    // A null avatar URL gets the bundled placeholder; any other value is loaded
                    // from the network into the head view.
                    if(user.getAvatarUrl()==null){
                        headIv.setImageResource(R.mipmap.ic_nohead);
                    }else {
                        GeekBitmap.display(mActivity, headIv, user.getAvatarUrl());
                    }
                    // The nickname is shown with an "ID:" prefix. A null nickname shows fixed
                    // placeholder text instead.
                    if(user.getNickName()==null){
                        nameTv.setText("未设置姓名");
                    }else {
                        nameTv.setText("ID:"+user.getNickName());
                    }
                    // The chat identity is the user id with "a" in front, so id 42 becomes "a42".
                    // Both branches pass the same id and nickname and differ only in the portrait
                    // Uri.
                    if(user.getAvatarUrl()!=null){
                        RongIM.getInstance().setCurrentUserInfo(new UserInfo("a"+user.getId(), user.getNickName(), Uri.parse(user.getAvatarUrl())));
                    }else {
                        RongIM.getInstance().setCurrentUserInfo(new UserInfo("a"+user.getId(), user.getNickName(), Uri.parse("")));
                    }
                }else {
                    result.printErrorMsg();
                }
                // Placed after the if/else so the dialog closes on both success and error.
                waitDialog.dismiss();
            }
        });
   }
    @Override
    public void onResume() {
        super.onResume();
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreateView, so the observer registration does not
        // outlive the fragment.
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
    }

    /**
     * A count of 0 hides the badge. Counts of 1 to 99 show the number, so 7 shows "7". Larger
     * counts are capped in the text, so 150 shows "99+".
     */
    @Override
    public void onCountChanged(int count) {
        if(count == 0){
            messageNum.setVisibility(View.GONE);
        }else if(count>0&&count<100){
            messageNum.setVisibility(View.VISIBLE);
            messageNum.setText(String.valueOf(count));
        }else {
            messageNum.setVisibility(View.VISIBLE);
            messageNum.setText("99+");
        }
    }
    /**
     * One listener serves every clickable view and dispatches on view id. A view whose id has no
     * case does nothing when tapped.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.message_layout:
                    startActivity(new Intent(mActivity,ConversationListActivity.class));
                    break;
                // Opens the invite-code screen unless the loaded profile already has an employee
                // number, in which case only a toast appears. While user is still null, this
                // screen always opens.
                case R.id.recommend_code:
                    // Before the profile has arrived (or when it failed) the server decides.
                    if(user==null||user.getEmployeeNo()==null){
                        startActivity(new Intent(mActivity, RecommendCodeActivity.class));
                    }else {
                        PrintUtil.toastMakeText("已绑定邀请码");
                    }
                    break;
                case R.id.get_account:
                    startActivity(new Intent(getActivity(), AccountActivity.class));
                    break;
                case R.id.setting:
                    startActivity(new Intent(getActivity(), SettingActivity.class));
                    break;
                case R.id.get_info:
                    startActivity(new Intent(getActivity(), InfoActivity.class));
                    break;
                case R.id.id_center:
                    startActivity(new Intent(getActivity(), AuthenticationActivity.class));
                    break;
                case R.id.id_share:
                    startActivity(new Intent(mActivity,RecommendActivity.class));
                    break;
                // Tapping the avatar leads to the same InfoActivity as the get_info row.
                case R.id.head:
                    startActivity(new Intent(mActivity,InfoActivity.class));
                    break;
            }
        }
    };


}
