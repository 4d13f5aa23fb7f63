/*
 * Single-photo variant of the same flow: tapping the picture asks for storage read permission,
 * then PhotoActivity opens, and the photo it returns is shown and uploaded through OSSUpload. The
 * upload callbacks update one progress label and store the returned URL in jobUrl. Confirm needs
 * that URL before it submits through AuditBo.auditProfession.
 */
package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.eldetec.android.oss.OSSUpload;
import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.android.photoview.entity.Photo;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.AuditBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

/**
 * 专业认证
 */
public class JobIdActivity extends BaseActivity {

    @FindViewById(id = R.id.job_id)
    private ImageView job;
    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    @FindViewById(id = R.id.progress)
    private TextView progressTv;

    /**
     * Null until the upload of the picture shown succeeds. Confirm refuses to submit while it is
     * null.
     */
    private String jobUrl;
    /**
     * The upload in flight, kept so a later pick can cancel it. It still points at a finished
     * upload until the next pick.
     */
    private OSSAsyncTask task;


    /**
     * Used for the permission request and its settings dialog, and kept apart from the picker's
     * request code 1.
     */
    private final static int PERMISSION_CODE_WRITE_STORAGE = 11;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_authentication);

        // The helper is set up with the token endpoint here, before any pick can start an upload.
        OSSUpload.getUpload().init(mActivity, "https://api.sample-host.example/common/alioss/distribute_token.htm");

        job.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission();
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No other field is checked, so one uploaded picture is enough to submit. A
                // pending or failed upload leaves jobUrl null, so this toast shows instead.
                if (jobUrl == null) {
                    PrintUtil.toastMakeText("请选择证件");
                } else {
                    // On success the screen closes; otherwise the result prints its own error, and
                    // the picture and URL stay for a retry.
                    AuditBo.auditProfession(jobUrl, new NewResultCallBack() {
                        @Override
                        public void onResultSuccess(int what, Result result) {
                            if (result.isSuccess()) {
                                PrintUtil.toastMakeText("提交成功");
                                finish();
                            } else {
                                // 请求失败提示原因
                                result.printErrorMsg();
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick changes nothing. Any RESULT_OK result is treated as a picker result,
        // whatever its request code.
        if (resultCode == RESULT_OK) {
            Photo photo = (Photo) data.getSerializableExtra("PHOTO");
            if (photo != null) {
                final String imagePath = photo.getPhotoPath();
                job.post(new Runnable() {
                    @Override
                    public void run() {
                        job.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        GeekBitmap.display(mActivity, job, "file://" + imagePath);
                    }
                });

                // Only one upload at a time: the earlier one is cancelled and its percentage
                // cleared. jobUrl is dropped until this upload succeeds, as the screen shows this picture.
                jobUrl = null;
                if (task != null) {
                    task.cancel();
                    progressTv.setText("");
                }
                // The returned task is stored so the next pick can cancel it. The object path
                // prefix matches the one IdentificationActivity uses.
                task = OSSUpload.getUpload().request("cengceng/audit", imagePath, ossUploadCallback);
            }

        }
    }

    private OSSUpload.OnOSSUploadCallback ossUploadCallback = new OSSUpload.OnOSSUploadCallback() {
        @Override
        public void onProgress(long currentSize, long totalSize, final int pct) {
            // Each callback posts to the label's queue, so the label and jobUrl change only on the
            // UI thread. pct is shown as given, so 42 becomes "42%".
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    progressTv.setText(pct + "%");
                }
            });
        }

        @Override
        public void onSuccess(final String fileUrl) {
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    progressTv.setText("");
                    // Set inside the runnable, so confirm sees the URL only after the UI thread
                    // has run this.
                    jobUrl = fileUrl;
                }
            });
        }

        // jobUrl stays null until a new pick uploads, and the label keeps the last percentage.
        @Override
        public void onFailure() {
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    PrintUtil.toastMakeText("图片上传失败,请重新选择图片上传");
                }
            });
        }
    };



    /**
     * 检查内存卡读取权限
     */
    private void checkStoragePermission() {
        // Only READ_EXTERNAL_STORAGE is asked for, and listener opens the picker once it is
        // granted.
        AndPermission.with(mActivity).requestCode(PERMISSION_CODE_WRITE_STORAGE).permission(Manifest.permission.READ_EXTERNAL_STORAGE).callback(listener).start();
    }

    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            toPhotos();
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // A one-time denial is silent and the picture can be tapped again. A permanent one
            // shows a dialog that leads to the system settings.
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                AndPermission.defaultSettingDialog(mActivity, PERMISSION_CODE_WRITE_STORAGE)
                        .setTitle("存储权限申请失败")
                        .setMessage("您拒绝了我们必要的存储权限，不能选择您想要的图片了，请在设置中授权！")
                        .setPositiveButton("好，去设置").show();
            }
        }
    };

    private void toPhotos() {
        Intent intent = new Intent();
        intent.setClass(mActivity, PhotoActivity.class);
        /* 取得相片后返回本画面 */
        startActivityForResult(intent, 1);
    }

}
