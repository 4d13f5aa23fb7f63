/*
 * Shows and edits the signed-in account's profile, with each server call chosen by
 * UserCache.getType(): the value "user" goes through UserBo.getInfo/updateInfo, any other value
 * through the anchor calls, and only the type "anchor" reveals the extra talent, album and audio
 * rows. onCreate sets up the upload helper, views and dialogs, and onResume reloads the whole
 * profile each time the screen comes back, unless an avatar pick is under way. One click listener,
 * matching the clicked view by identity, handles the rows: sex and birthday are edited here
 * through dialogs and reloaded on success, while other rows open screens whose changes show up
 * through the next onResume reload. An avatar change runs a storage permission check, the photo
 * picker, a file upload with percentage text, and finally a profile update with the uploaded file
 * URL.
 */
package com.garvorix.cengceng.control.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.eldetec.android.oss.OSSUpload;
import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.CircleImageView;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.android.photoview.entity.Photo;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.mine_job.AlbumActivity;
import com.garvorix.cengceng.control.mine_job.RecordingActivity;
import com.garvorix.cengceng.dialog.DateDialog;
import com.garvorix.cengceng.dialog.PickDialog;
import com.garvorix.cengceng.entity.User;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 资料页面
 */
public class InfoActivity extends BaseActivity {
    /**
     * Each *_layout view is the clickable row, and the TextView bound next to it shows that row's
     * current value.
     */
    @FindViewById(id = R.id.head_layout)
    private View headLayout;
    @FindViewById(id = R.id.head)
    private CircleImageView headIv;

    @FindViewById(id = R.id.name_layout)
    private View nameLayout;
    @FindViewById(id = R.id.name)//姓名
            private TextView nameTv;
    @FindViewById(id = R.id.sexual_layout)
    private View sexualLayout;
    @FindViewById(id = R.id.sexual)//性别
            private TextView sexTv;
    @FindViewById(id = R.id.birth_layout)
    private View birthLayout;
    @FindViewById(id = R.id.birth)//生日
            private TextView birthTv;
    @FindViewById(id = R.id.zodiac_layout)
    private View zodiacLayout;
    @FindViewById(id = R.id.zodiac)//星座
            private TextView zodiacTv;
    @FindViewById(id = R.id.interest_layout)
    private View interestLayout;
    @FindViewById(id = R.id.interest)//标签
            private TextView interestTv;
    @FindViewById(id = R.id.role_layout)
    private View roleLayout;
    @FindViewById(id = R.id.role_name)//角色类型
            private TextView roleNameTv;
    @FindViewById(id = R.id.role)//角色
            private TextView roleTv;
    @FindViewById(id = R.id.mobile_layout)
    private View mobileLayout;
    @FindViewById(id = R.id.mobile)//联系方式
            private TextView mobileTv;

    /**
     * Made visible in initView only when the cached type is "anchor"; for any other type it keeps
     * the visibility set in the layout.
     */
    @FindViewById(id = R.id.anchor_layout)
    private LinearLayout anchorLayout; //陪派专属

    @FindViewById(id = R.id.talent)
    private TextView talentTv;//天赋标签

    @FindViewById(id = R.id.album)
    private TextView albumTv;//陪派相册

    @FindViewById(id = R.id.record)
    private TextView recordTv;//音频认证


    @FindViewById(id = R.id.back)
    private ImageButton back;

    /**
     * All three are created once in initView. pickDialog is shared by the avatar and sex rows, and
     * each click overwrites its two options, so the row that opened it last decides what the
     * options do.
     */
    private PickDialog pickDialog;
    private DateDialog dateDialog;
    private WaitDialog waitDialog;

    /**
     * Filled only for anchors in initData, and null until the anchor profile has loaded; the audio
     * row does nothing until then.
     */
    private User user;

    /**
     * Both lists are replaced on every successful initData. talentList is handed to the talent
     * picker, so before the anchor profile loads, that picker gets the empty starting list.
     */
    private List<User.AnchorSpecialtyList> talentList = new ArrayList<>();
    private List<User.InterestList> interestLists = new ArrayList<>();

    /**
     * isUploadHead is cleared at the start of every click, so only choosing one of the avatar
     * options leaves it set when this activity is next resumed.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isUploadHead = false;

            if (v == headLayout) {
                // Both avatar options do the same thing. Setting isUploadHead stops onResume from
                // reloading the profile when the picker returns, which would otherwise replace the
                // local preview shown in onActivityResult.
                pickDialog.setOneListener("拍照上传", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isUploadHead = true;
                        checkStoragePermission();
                    }
                });
                pickDialog.setTwoListener("本地上传", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isUploadHead = true;
                        checkStoragePermission();
                    }
                });
                pickDialog.show();
            } else if (v == nameLayout) {
                startActivity(new Intent(mActivity, EditActivity.class));
            } else if (v == sexualLayout) {
                // Only the sex value is sent and every other field is null. waitDialog is shown
                // before the call and dismissed in the callback after either outcome, and a
                // success reloads through initData so the label reflects what the server stored.
                pickDialog.setOneListener("男", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitDialog.show();
                        if (UserCache.getType().equals("user")) {
                            //修改用户个人信息
                            UserBo.updateInfo("male", null, null, null, null, null, new NewResultCallBack() {
                                @Override
                                public void onResultSuccess(int what, Result result) {
                                    if (result.isSuccess()) {
                                        PrintUtil.toastMakeText("修改成功");
                                        initData();
                                    } else {
                                        result.printErrorMsg();
                                    }
                                    waitDialog.dismiss();
                                }
                            });
                        } else {
                            //修改陪派个人信息
                            UserBo.updateAnchorInfo("male", null, null, null, null, null, null, null, new NewResultCallBack() {
                                @Override
                                public void onResultSuccess(int what, Result result) {
                                    if (result.isSuccess()) {
                                        PrintUtil.toastMakeText("修改成功");
                                        initData();
                                    } else {
                                        result.printErrorMsg();
                                    }
                                    waitDialog.dismiss();
                                }
                            });
                        }

                    }
                });
                pickDialog.setTwoListener("女", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitDialog.show();
                        if (UserCache.getType().equals("user")) {
                            //修改用户个人信息
                            UserBo.updateInfo("female", null, null, null, null, null, new NewResultCallBack() {
                                @Override
                                public void onResultSuccess(int what, Result result) {
                                    if (result.isSuccess()) {
                                        PrintUtil.toastMakeText("修改成功");
                                        initData();
                                    } else {
                                        result.printErrorMsg();
                                    }
                                    waitDialog.dismiss();
                                }
                            });
                        } else {
                            //修改陪派个人信息
                            UserBo.updateAnchorInfo("female", null, null, null, null, null, null, null, new NewResultCallBack() {
                                @Override
                                public void onResultSuccess(int what, Result result) {
                                    if (result.isSuccess()) {
                                        PrintUtil.toastMakeText("修改成功");
                                        initData();
                                    } else {
                                        result.printErrorMsg();
                                    }
                                    waitDialog.dismiss();
                                }
                            });
                        }

                    }
                });
                pickDialog.show();
            } else if (v == birthLayout) {
                // The confirm listener is attached after show() and replaced on each click. Only
                // year is passed, as the second argument of updateInfo or updateAnchorInfo; month
                // and day are not sent.
                dateDialog.show();
                dateDialog.setDateConfirmListener(new DateDialog.DateConfirmListener() {
                    @Override
                    public void confirm(String year, String month, String day) {
                        waitDialog.show();
                        if (UserCache.getType().equals("user")) {
                            //修改用户个人信息
                            UserBo.updateInfo(null, year, null, null, null, null, new NewResultCallBack() {
                                @Override
                                public void onResultSuccess(int what, Result result) {
                                    if (result.isSuccess()) {
                                        PrintUtil.toastMakeText("修改成功");
                                        initData();
                                    } else {
                                        result.printErrorMsg();
                                    }
                                    waitDialog.dismiss();
                                }
                            });
                        } else {
                            //修改陪派个人信息
                            UserBo.updateAnchorInfo(null, year, null, null, null, null, null, null, new NewResultCallBack() {
                                @Override
                                public void onResultSuccess(int what, Result result) {
                                    if (result.isSuccess()) {
                                        PrintUtil.toastMakeText("修改成功");
                                        initData();
                                    } else {
                                        result.printErrorMsg();
                                    }
                                    waitDialog.dismiss();
                                }
                            });
                        }
                    }
                });
            } else if (v == zodiacLayout) {
                //星座
                Intent intent = new Intent(mActivity, CirclePickActivity.class);
                // The "flag" extra tells CirclePickActivity what to pick: 1 is zodiac with the
                // current label, 2 is interests with no other extra, 3 and 4 are the user or
                // anchor role with the current label under "role" or "type", and 5 is talents with
                // talentList. None of these uses startActivityForResult; the onResume reload shows
                // any change.
                intent.putExtra("zodiac", zodiacTv.getText());
                intent.putExtra("flag",1);
                startActivity(intent);
            } else if (v == interestLayout) {
                //标签
                Intent intent = new Intent(mActivity, CirclePickActivity.class);
                intent.putExtra("flag", 2);
                startActivity(intent);
            } else if (v == roleLayout) {
                //角色
                Intent intent = new Intent(mActivity, CirclePickActivity.class);
                // Anchors see this row relabelled "类型" by initData, and its label comes from
                // getProfession instead of getPosition.
                if (UserCache.getType().equals("user")) {
                    //用户角色
                    intent.putExtra("flag", 3);
                    intent.putExtra("role",roleTv.getText());
                } else {
                    //陪派角色
                    intent.putExtra("flag", 4);
                    intent.putExtra("type",roleTv.getText());
                }
                startActivity(intent);
            } else if (v == back) {
                //主页跳转首次完善资料需要切换为主页模式
                if (getIntent().getStringExtra("first") != null) {
                    // Any non-null "first" extra counts, whatever its value. In that case
                    // MainActivity is started before finishing, so closing this screen lands on
                    // the home screen instead of the previous one.
                    startActivity(new Intent(mActivity, MainActivity.class));
                    finish();
                } else {
                    finish();
                }
            } else if (v == talentTv) {
                //天赋标签
                Intent intent = new Intent(mActivity, CirclePickActivity.class);
                intent.putExtra("flag", 5);
                intent.putExtra("talent", (Serializable) talentList);
                startActivity(intent);

            } else if (v == albumTv) {
                //陪派相册
                startActivity(new Intent(mActivity, AlbumActivity.class));
            }else if (v == recordTv && user != null){
                //音频认证
                Intent intent = new Intent(mActivity,RecordingActivity.class);
                // Taps before the anchor profile has loaded fail the user != null test and match
                // no branch. When the profile has a recording URL it is passed as "url"; otherwise
                // RecordingActivity is started with no extra.
                if(user.getRecordUrl() != null){
                    intent.putExtra("url",user.getRecordUrl());
                }
                startActivity(intent);
            }
        }
    };

    /**
     * The same value serves as the permission request code and as the code of the settings dialog
     * shown after a permanent denial.
     */
    private static final int PERMISSION_CODE_WRITE_STORAGE = 11;
    /**
     * True from choosing an avatar option until the next click on any row; while it is true,
     * onResume skips initData.
     */
    private boolean isUploadHead = false;
    /**
     * Holds the upload in flight, so a new photo pick can cancel the previous upload first.
     */
    private OSSAsyncTask task;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // The shared upload singleton is initialised with this activity and a token endpoint here,
        // before onActivityResult can request an upload.
        OSSUpload.getUpload().init(mActivity, "https://api.app.example/common/alioss/distribute_token.htm");

        // initView must run here, before the first onResume calls initData, because initData shows
        // waitDialog and that dialog is created in initView.
        initView();
    }

    /**
     * Both branches fill the same rows from the server response and mirror each other. The anchor
     * branch also relabels the role row, keeps the profile in the user field, fills talentList,
     * and reads the role from getProfession instead of getPosition.
     */
    private void initData() {
        if ("user".equals(UserCache.getType())) {
            waitDialog.show();
            //用户数据
            UserBo.getInfo(new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        // This value stays local, so only the anchor branch makes the profile
                        // available to the audio row.
                        User user = result.getObj(User.class);

                        interestLists = user.getInterestList();

                        GeekBitmap.display(mActivity, headIv, user.getAvatarUrl());
                        // A null nickname shows the prompt "请输入"; an empty string is shown as it
                        // is.
                        if (user.getNickName() == null) {
                            nameTv.setText("请输入");
                        } else {
                            nameTv.setText(user.getNickName());
                        }
                        // Any sex value other than "female", including null, is shown as 男.
                        if("female".equals(user.getSex())){
                            sexTv.setText("女");
                        }else {
                            sexTv.setText("男");
                        }

                        if(user.getBirthday() == null){
                            //生日
                            birthTv.setText("请选择");
                        }else {
                            birthTv.setText(user.getBirthday());
                        }
                        if (user.getConstellation() == null) {
                            //星座
                            zodiacTv.setText("请选择");
                        } else {
                            // Maps the twelve lowercase English constellation keys to Chinese
                            // names. A non-null value outside these twelve leaves zodiacTv with
                            // whatever text it already had.
                            if("pisces".equals(user.getConstellation())){
                                zodiacTv.setText("双鱼座");
                            }else if("aries".equals(user.getConstellation())){
                                zodiacTv.setText("白羊座");
                            }else if("taurus".equals(user.getConstellation())){
                                zodiacTv.setText("金牛座");
                            }else if("gemini".equals(user.getConstellation())){
                                zodiacTv.setText("双子座");
                            }else if("cancer".equals(user.getConstellation())){
                                zodiacTv.setText("巨蟹座");
                            }else if("leo".equals(user.getConstellation())){
                                zodiacTv.setText("狮子座");
                            }else if("virgo".equals(user.getConstellation())){
                                zodiacTv.setText("处女座");
                            }else if("libra".equals(user.getConstellation())){
                                zodiacTv.setText("天秤座");
                            }else if("scorpio".equals(user.getConstellation())){
                                zodiacTv.setText("天蝎座");
                            }else if("sagittarius".equals(user.getConstellation())){
                                zodiacTv.setText("射手座");
                            }else if("capricorn".equals(user.getConstellation())){
                                zodiacTv.setText("摩羯座");
                            }else if("aquarius".equals(user.getConstellation())){
                                zodiacTv.setText("水瓶座");
                            }
                        }

                        // Joins the content of interests whose getStuendtReson is "normal" with
                        // "/", then removes the trailing slash. Example: "a" and "b" marked normal
                        // plus "c" not marked gives "a/b/", which becomes "a/b"; no normal entries
                        // shows "请选择".
                        String intrest = "" ;
                        for (int i = 0;i<interestLists.size();i++){
                            if("normal".equals(interestLists.get(i).getStuendtReson())){
                                intrest = intrest + interestLists.get(i).getContent() + "/";
                            }
                        }
                        if(intrest.length() > 0){
                            String content = intrest.substring(0,intrest.length()-1);
                            interestTv.setText(content);
                        }else {
                            interestTv.setText("请选择");
                        }

                        // Four position keys are mapped; any other non-null value keeps the
                        // previous text.
                        if (user.getPosition() == null){
                            //角色
                            roleTv.setText("请选择");
                        }else {
                            if("students".equals(user.getPosition())){
                                roleTv.setText("学生");
                            }else if("boss".equals(user.getPosition())){
                                roleTv.setText("Boss");
                            }else if("white".equals(user.getPosition())){
                                roleTv.setText("白领");
                            }else if("freelance".equals(user.getPosition())){
                                roleTv.setText("自由职业者");
                            }
                        }
                        // The mobile row is display only: mobileLayout has the click listener, but
                        // no branch matches it.
                        mobileTv.setText(user.getMobileNo());

                    } else {
                        result.printErrorMsg();
                    }
                    // The dialog is dismissed after both outcomes, so a failed load still releases
                    // it.
                    waitDialog.dismiss();
                }
            });
        } else {
            // Relabelled before the request, so the row label is already in place while the load
            // runs.
            roleNameTv.setText("类型");
            waitDialog.show();
            //陪派数据
            UserBo.getAnchorInfo(new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        // Stored in the field so the audio row can read getRecordUrl from it
                        // later.
                        user = result.getObj(User.class);

                        talentList = user.getAnchorSpecialtyList();
                        interestLists = user.getInterestList();
                        GeekBitmap.display(mActivity, headIv, user.getAvatarUrl());
                        if (user.getNickName() == null) {
                            nameTv.setText("请输入");
                        } else {
                            nameTv.setText(user.getNickName());
                        }

                        if("female".equals(user.getSex())){
                            sexTv.setText("女");
                        }else {
                            sexTv.setText("男");
                        }

                        if(user.getBirthday() == null){
                            //生日
                            birthTv.setText("请选择");
                        }else {
                            birthTv.setText(user.getBirthday());
                        }
                        if (user.getConstellation() == null) {
                            //星座
                            zodiacTv.setText("请选择");
                        } else {
                            if("pisces".equals(user.getConstellation())){
                                zodiacTv.setText("双鱼座");
                            }else if("aries".equals(user.getConstellation())){
                                zodiacTv.setText("白羊座");
                            }else if("taurus".equals(user.getConstellation())){
                                zodiacTv.setText("金牛座");
                            }else if("gemini".equals(user.getConstellation())){
                                zodiacTv.setText("双子座");
                            }else if("cancer".equals(user.getConstellation())){
                                zodiacTv.setText("巨蟹座");
                            }else if("leo".equals(user.getConstellation())){
                                zodiacTv.setText("狮子座");
                            }else if("virgo".equals(user.getConstellation())){
                                zodiacTv.setText("处女座");
                            }else if("libra".equals(user.getConstellation())){
                                zodiacTv.setText("天秤座");
                            }else if("scorpio".equals(user.getConstellation())){
                                zodiacTv.setText("天蝎座");
                            }else if("sagittarius".equals(user.getConstellation())){
                                zodiacTv.setText("射手座");
                            }else if("capricorn".equals(user.getConstellation())){
                                zodiacTv.setText("摩羯座");
                            }else if("aquarius".equals(user.getConstellation())){
                                zodiacTv.setText("水瓶座");
                            }
                        }

                        String intrest = "" ;
                        for (int i = 0;i<interestLists.size();i++){
                            if("normal".equals(interestLists.get(i).getStuendtReson())){
                                intrest = intrest + interestLists.get(i).getContent() + "/";
                            }
                        }

                        // Same rule as the user branch; the empty-string test here is equivalent
                        // to its length > 0 test.
                        if(!intrest.equals("")){
                            String content = intrest.substring(0,intrest.length()-1);
                            interestTv.setText(content);
                        }else {
                            interestTv.setText("请选择");
                        }

                        // Four profession keys are mapped; any other non-null value keeps the
                        // previous text.
                        if (user.getProfession() == null){
                            //角色
                            roleTv.setText("请选择");
                        }else {
                            if("student".equals(user.getProfession())){
                                roleTv.setText("学生");
                            }else if("onlinecelebrity".equals(user.getProfession())){
                                roleTv.setText("网红");
                            }else if("workingwomen".equals(user.getProfession())){
                                roleTv.setText("在职白领");
                            }else if("stars".equals(user.getProfession())){
                                roleTv.setText("明星");
                            }
                        }
                        mobileTv.setText(user.getMobileNo());

                    } else {
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        }
    }

    /**
     * Sets up listeners and dialogs only and loads no data; loading is left to onResume.
     */
    private void initView() {
        if ("anchor".equals(UserCache.getType())) {
            anchorLayout.setVisibility(View.VISIBLE);
        }
        headLayout.setOnClickListener(clickListener);
        nameLayout.setOnClickListener(clickListener);
        sexualLayout.setOnClickListener(clickListener);
        birthLayout.setOnClickListener(clickListener);
        zodiacLayout.setOnClickListener(clickListener);
        interestLayout.setOnClickListener(clickListener);
        roleLayout.setOnClickListener(clickListener);
        mobileLayout.setOnClickListener(clickListener);
        talentTv.setOnClickListener(clickListener);
        albumTv.setOnClickListener(clickListener);
        recordTv.setOnClickListener(clickListener);

        back.setOnClickListener(clickListener);

        // Built once here and reused, because each click rebinds the dialogs' listeners instead of
        // creating new dialogs.
        pickDialog = new PickDialog(mActivity);
        dateDialog = new DateDialog(mActivity);
        waitDialog = new WaitDialog(mActivity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while an avatar pick is under way, so returning from the picker keeps the
        // locally displayed photo.
        if (!isUploadHead) {
            initData();
        }
    }


    /**
     * In "first" mode, the first back press (repeat count 0) opens MainActivity, finishes, and
     * returns true so the event stops here; repeats of a held key go on to super. Otherwise a back
     * press finishes this activity and is still passed to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //主页跳转首次完善资料需要切换为主页模式
        if (getIntent().getStringExtra("first") != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                startActivity(new Intent(mActivity, MainActivity.class));
                finish();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks are ignored. Any request code that comes back with RESULT_OK is treated
        // as the picker result, which is expected to carry a Photo under "PHOTO".
        if (resultCode != RESULT_OK) return;

        Photo photo = (Photo) data.getSerializableExtra("PHOTO");
        if (photo == null) return;

        final String imagePath = photo.getPhotoPath();
        headIv.post(new Runnable() {
            @Override
            public void run() {
                GeekBitmap.display(mActivity, headIv, "file://" + imagePath);
            }
        });

        // Start update head.
        if (task != null) {
            // The earlier upload is cancelled and its progress text cleared before the new one
            // starts, so its callbacks do not mix with the new upload's progress.
            task.cancel();
            progressTv.setText("");
        }
        // The first argument is passed as the upload destination. The returned task is kept so a
        // later pick can cancel it.
        task = OSSUpload.getUpload().request("cengceng/avatar", imagePath, ossUploadCallback);
    }

    /**
     * Shows the upload percentage and is cleared when an upload succeeds or is replaced.
     */
    @FindViewById(id = R.id.progress)
    private TextView progressTv;
    /**
     * Each callback posts its work to progressTv, so view updates and uploadHead run on the UI
     * thread whichever thread calls them.
     */
    private OSSUpload.OnOSSUploadCallback ossUploadCallback = new OSSUpload.OnOSSUploadCallback() {

        @Override
        public void onSuccess(final String fileUrl) {
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    progressTv.setText("");
                    // The profile is updated only after the file upload succeeds, using the URL
                    // that the upload returns.
                    uploadHead(fileUrl);
                }
            });
        }

        @Override
        public void onFailure() {
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    // Only a toast is shown; the local preview stays and the profile is not
                    // updated.
                    PrintUtil.toastMakeText("图片上传失败,请重新选择图片上传");
                }
            });
        }

        @Override
        public void onProgress(long currentSize, long totalSize, final int pct) {
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    // Only pct is displayed, for example 42 shows as "42%".
                    progressTv.setText(pct + "%");
                }
            });
        }
    };

    /**
     * The uploaded file URL goes in the fifth argument of either update call. No initData follows,
     * because the header already shows the local image and isUploadHead is still true.
     */
    private void uploadHead(String filePath) {
        waitDialog.show();
        if (UserCache.getType().equals("user")) {
            //用户上传头像
            UserBo.updateInfo(null, null, null, null, filePath, null, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        PrintUtil.toastMakeText("修改头像成功");
                    } else {
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        } else {
            //陪派上传头像
            UserBo.updateAnchorInfo(null, null, null, null, filePath, null, null, null, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        PrintUtil.toastMakeText("修改头像成功");
                    } else {
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        }
    }


    /**
     * Only READ_EXTERNAL_STORAGE is requested, and the result is delivered to listener.
     */
    private void checkStoragePermission() {
        AndPermission.with(mActivity)
                .requestCode(PERMISSION_CODE_WRITE_STORAGE)
                .permission("android.permission.READ_EXTERNAL_STORAGE")
                .callback(listener)
                .start();
    }

    /**
     * A grant opens the picker. A denial shows the settings dialog only when the permission has
     * been permanently denied; an ordinary denial does nothing further.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            toPhotos();
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调。
            // 是否有不再提示并拒绝的权限。
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                AndPermission.defaultSettingDialog(mActivity, PERMISSION_CODE_WRITE_STORAGE)
                        .setTitle("存储权限申请失败")
                        .setMessage("您拒绝了我们必要的存储权限，不能选择您想要的图片了，请在设置中授权！")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };


    /**
     * Opens the picker with cropping at a 1:1 ratio, giving a square avatar, and uses request code
     * 1; onActivityResult receives the result.
     */
    private void toPhotos() {
        Intent intent = new Intent();
        intent.setClass(mActivity, PhotoActivity.class);
        intent.putExtra("CROP_PHTOT", true);
        intent.putExtra("RATIO_X", 1);
        intent.putExtra("RATIO_Y", 1);
        startActivityForResult(intent, 1);
    }


}
