/*
 * Collects a student ID card photo, a name and a number, and submits them for education audit.
 * Tapping the image asks for storage read permission and opens the photo picker. The picked file
 * is shown in the image view and uploaded at once, with percent progress in a text view.
 * studentUrl is set only by a successful upload, and confirm submits only when it, the name and
 * the number are all present. A successful submit closes the screen.
 */
package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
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
 * des:学生证认证
 */
public class StudentIdActivity extends BaseActivity {

    /**
     * 权限申请时用到的code
     */
    private static final int PERMISSION_CODE_WRITE_STORAGE = 11;

    @FindViewById(id = R.id.name)
    private EditText nameEt;

    @FindViewById(id = R.id.num)
    private EditText numEt;

    @FindViewById(id = R.id.student_id)
    private ImageView student;

    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    @FindViewById(id = R.id.progress)
    private TextView progressTv;

    /**
     * Upload for the latest picked image; cancelled and replaced on each new pick.
     */
    private OSSAsyncTask task;

    /**
     * 上传成功的文件路径
     */
    private String studentUrl;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_student_authentication);
        // Set up before any pick, since onActivityResult starts an upload as soon as an image
        // returns.
        OSSUpload.getUpload().init(mActivity, "https://api.voice-app.example/common/alioss/distribute_token.htm");
        student.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStoragePermission();
            }
        });
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEt.getText().toString();
                final String num = numEt.getText().toString();
                // Checks run in order: image, then name, then number, and only the first missing
                // item is reported. studentUrl is set only after an upload succeeds. While a
                // replacement image is still uploading, it is null.
                if (studentUrl == null){
                    PrintUtil.toastMakeText("请选择证件");
                }else if (name.isEmpty()){
                    PrintUtil.toastMakeText("请输入姓名");
                }else if (num.isEmpty()){
                    PrintUtil.toastMakeText("请输入学生证号码");
                }else {
                    // On success a toast is shown and the screen closes. Otherwise the error is
                    // printed and the form stays open for another try.
                    AuditBo.auditEducation(name, num, studentUrl, new NewResultCallBack() {
                        @Override
                        public void onResultSuccess(int what, Result result) {
                            if (result.isSuccess()) {
                                PrintUtil.toastMakeText("提交成功");
                                finish();
                            }else {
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
        // The request code is not checked, so any RESULT_OK result is handled here; a cancelled
        // pick changes nothing.
        if (resultCode == RESULT_OK) {
            Photo photo = (Photo) data.getSerializableExtra("PHOTO");
            if (photo != null) {
                final String imagePath = photo.getPhotoPath();
                // Display goes through the view's message queue with centre-crop scaling, using
                // the local file path as a file URI.
                student.post(new Runnable() {
                    @Override
                    public void run() {
                        student.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        GeekBitmap.display(mActivity, student, "file://" + imagePath);
                    }
                });
                // Cancels an upload still running for an earlier pick, so only the latest pick
                // keeps uploading. Its progress text is reset, and the earlier URL is dropped.
                studentUrl = null;
                if (task != null) {
                    task.cancel();
                    progressTv.setText("");
                }
                // Uploads the local file itself; the shown image and the upload both use
                // imagePath.
                task = OSSUpload.getUpload().request("cengceng/audit", imagePath, ossUploadCallback);
            }
        }
    }

    private OSSUpload.OnOSSUploadCallback ossUploadCallback = new OSSUpload.OnOSSUploadCallback() {
        @Override
        public void onProgress(long currentSize, long totalSize, final int pct) {
            // View.post runs the update on the main thread; e.g. pct 42 shows 42%.
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    progressTv.setText(pct + "%");
                }
            });
        }

        @Override
        public void onSuccess(String fileUrl) {
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    progressTv.setText("");
                    // Set inside the posted runnable, on the same main thread where the confirm
                    // button reads it.
                    studentUrl = fileUrl;
                }
            });
        }

        @Override
        public void onFailure() {
            progressTv.post(new Runnable() {
                @Override
                public void run() {
                    // studentUrl stays null, so confirm keeps asking for an image until a new pick
                    // uploads.
                    PrintUtil.toastMakeText("图片上传失败,请重新选择图片上传");
                }
            });
        }
    };

    /**
     * 从相册获取照片检查权限
     */
    private void checkStoragePermission() {
        // On a grant the picker opens; a permanent denial offers a settings dialog, and any other
        // denial does nothing.
        AndPermission.with(mActivity)
                .requestCode(PERMISSION_CODE_WRITE_STORAGE)
                .permission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .callback(listener)
                .start();
    }

    /**
     * 从相册获取照片回调监听
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            toPhotos();
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                // 用自定义的提示语。
                AndPermission.defaultSettingDialog(mActivity, PERMISSION_CODE_WRITE_STORAGE)
                        .setTitle("存储权限申请失败")
                        .setMessage("您拒绝了我们必要的存储权限，不能选择您想要的图片了，请在设置中授权！")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };

    /**
     * 从相册选择图片
     */
    private void toPhotos() {
        Intent intent = new Intent();
        intent.setClass(mActivity, PhotoActivity.class);
        // The picked photo comes back through onActivityResult under the PHOTO extra; request code
        // 1 is not checked there.
        startActivityForResult(intent, 1);
    }
}
