/*
 * Shows the state of three verifications (identity, education and profession), all read from one
 * account-info fetch. Each row's text, colour, arrow and clickability follow its status string. A
 * row that still needs action opens its own verification screen when tapped. The data reloads on
 * every resume, so a status changed on one of those screens shows when the user comes back; at
 * first launch, onCreate and onResume both fetch.
 */
package com.garvorix.cengceng.control.mine_job;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.entity.Audit;

/**
 * 身份认证
 */
public class AuthenticationActivity extends BaseActivity {

    /**
     * Status label for the identity row; eduTv and proTv do the same for the other two rows.
     */
    @FindViewById(id = R.id.identify)
    private TextView identiTv;
    @FindViewById(id = R.id.education)
    private TextView eduTv;
    @FindViewById(id = R.id.profession)
    private TextView proTv;
    /**
     * The arrow shows only while a row can be tapped; ae and ap do the same for the other two
     * rows.
     */
    @FindViewById(id = R.id.arrow_identify)
    private ImageView ai;
    @FindViewById(id = R.id.arrow_education)
    private ImageView ae;
    @FindViewById(id = R.id.arrow_profession)
    private ImageView ap;
    /**
     * Whole-row views whose clickability initData switches; they are the same views the listener
     * is attached to in onCreate.
     */
    @FindViewById(id = R.id.id_auth)
    private View id;
    @FindViewById(id = R.id.student_auth)
    private View student;
    @FindViewById(id = R.id.job_auth)
    private View job;
    private WaitDialog waitDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identification);

        // Setting a click listener makes a view clickable, so initData's setClickable calls must
        // come after these lines to take effect.
        findViewById(R.id.id_auth).setOnClickListener(mClickListener);
        findViewById(R.id.student_auth).setOnClickListener(mClickListener);
        findViewById(R.id.job_auth).setOnClickListener(mClickListener);
        waitDialog = new WaitDialog(mActivity);

        initData();
    }

    private void initData(){
        waitDialog.show();
        UserBo.getAnchorInfo(new NewResultCallBack() {

            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()){
                    // The account-info result is read as an Audit holding the three status
                    // strings.
                    Audit audit = result.getObj(Audit.class);

                    String identity = audit.getAuditIdentity();
                    String education = audit.getAuditEducation();
                    String profession = audit.getAuditProfession();

                    // Four states map to two looks. "without" and "refuse" show the arrow, accent
                    // colour and a tappable row; "waiting" and "agree" hide the arrow, use grey
                    // and disable taps. Any other value leaves the row unchanged.
                    if (identity.equals("without")) {
                        ai.setVisibility(View.VISIBLE);
                        id.setClickable(true);
                        identiTv.setText("未认证");
                        identiTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else if (identity.equals("waiting")) {
                        ai.setVisibility(View.GONE);
                        id.setClickable(false);
                        identiTv.setText("认证中");
                        identiTv.setTextColor(Color.parseColor("#666666"));
                    }else if (identity.equals("agree")) {
                        ai.setVisibility(View.GONE);
                        id.setClickable(false);
                        identiTv.setText("认证通过");
                        identiTv.setTextColor(Color.parseColor("#666666"));
                    }else if (identity.equals("refuse")) {
                        ai.setVisibility(View.VISIBLE);
                        id.setClickable(true);
                        identiTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                        identiTv.setText("认证失败，重新认证");
                    }

                    // The same four-state mapping applied to the education row.
                    if (education.equals("without")) {
                        ae.setVisibility(View.VISIBLE);
                        student.setClickable(true);
                        eduTv.setText("未认证");
                        eduTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else if (education.equals("waiting")) {
                        ae.setVisibility(View.GONE);
                        student.setClickable(false);
                        eduTv.setText("认证中");
                        eduTv.setTextColor(Color.parseColor("#666666"));
                    }else if (education.equals("agree")) {
                        ae.setVisibility(View.GONE);
                        student.setClickable(false);
                        eduTv.setText("认证通过");
                        eduTv.setTextColor(Color.parseColor("#666666"));
                    }else if (education.equals("refuse")) {
                        ae.setVisibility(View.VISIBLE);
                        student.setClickable(true);
                        eduTv.setText("认证失败，重新认证");
                        eduTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }

                    // The same four-state mapping applied to the profession row.
                    if (profession.equals("without")) {
                        ap.setVisibility(View.VISIBLE);
                        job.setClickable(true);
                        proTv.setText("未认证");
                        proTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                    } else if (profession.equals("waiting")) {
                        ap.setVisibility(View.GONE);
                        job.setClickable(false);
                        proTv.setText("认证中");
                        proTv.setTextColor(Color.parseColor("#666666"));
                    }else if (profession.equals("agree")) {
                        ap.setVisibility(View.GONE);
                        job.setClickable(false);
                        proTv.setText("认证通过");
                        proTv.setTextColor(Color.parseColor("#666666"));
                    }else if (profession.equals("refuse")) {
                        ap.setVisibility(View.VISIBLE);
                        job.setClickable(true);
                        proTv.setText("认证失败，重新认证");
                        proTv.setTextColor(getResources().getColor(R.color.colorPrimary));
                    }
                }else {
                    result.printErrorMsg();
                }
                // The dialog closes whether the fetch succeeded or failed.
                waitDialog.dismiss();
            }
        });
    }

    /**
     * Routes a tap by view id to the matching verification screen; unknown ids are ignored.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.id_auth:
                    startActivity(new Intent(mActivity,
                            IdentificationActivity.class));
                    break;
                case R.id.student_auth:
                    startActivity(new Intent(mActivity,
                            StudentIdActivity.class));
                    break;
                case R.id.job_auth:
                    startActivity(new Intent(mActivity,
                            JobIdActivity.class));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }
}
