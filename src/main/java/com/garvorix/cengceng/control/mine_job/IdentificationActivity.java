/*
 * Collects a name, an ID number and three photos (card front, card back and a personal portrait),
 * then submits them through AuditBo.auditIdentity. Tapping a photo slot records the slot in flag
 * and asks for storage read permission. Once permission is granted, PhotoActivity opens, and the
 * photo it returns is shown in the slot and uploaded through OSSUpload. The single shared upload
 * callback sends progress and the returned URL to the slot saved in upFlag. Confirm submits only
 * when all three URLs are set and both text fields pass their checks, and only one upload, held in
 * task, runs at a time.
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
 * 身份认证
 */
public class IdentificationActivity extends BaseActivity {

    @FindViewById(id = R.id.id_name)
    private EditText nameEt;
    @FindViewById(id = R.id.id_num)
    private EditText numEt;
    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    @FindViewById(id = R.id.progress1)
    private TextView progressTv1;
    @FindViewById(id = R.id.progress2)
    private TextView progressTv2;
    @FindViewById(id = R.id.progress3)
    private TextView progressTv3;

    @FindViewById(id = R.id.front_id)
    private ImageView front;
    @FindViewById(id = R.id.back_id)
    private ImageView back;
    @FindViewById(id = R.id.personal_id)
    private ImageView personal;

    /**
     * Remote URLs of the three uploaded photos, each null until its slot's upload succeeds.
     * Confirm checks them in the order front, back, personal and reports only the first one
     * missing.
     */
    private String frontUrl;
    private String backUrl;
    private String personalUrl;
    /**
     * Handle of the upload in flight, kept so the next pick can cancel it. It is not cleared when
     * an upload ends, so it may point at one that has already finished.
     */
    private OSSAsyncTask task;

    /**
     * Used for both the permission request and its settings dialog, and kept apart from the
     * picker's request code 1.
     */
    private final static int PERMISSION_CODE_WRITE_STORAGE = 11;

    /**
     * Set when a slot is tapped, and read when the photo returns. While it is -1 no branch matches
     * and nothing is shown or stored.
     */
    private int flag = -1; // 1身份证正面 2身份证反面 3个人头像
    /**
     * The slot of the upload in flight, taken from flag when its photo returns. The picture and
     * every upload callback go to this slot, even if another slot is tapped meanwhile.
     */
    private int upFlag = -1;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_id_authentication);

        // The helper is set up with the token endpoint before any listener exists, so any upload
        // started later from onActivityResult finds it ready.
        OSSUpload.getUpload().init(mActivity, "https://api.sample-host.example/common/alioss/distribute_token.htm");

        // One shared listener serves all four clickable views and tells them apart by identity.
        front.setOnClickListener(clickListener);
        back.setOnClickListener(clickListener);
        personal.setOnClickListener(clickListener);
        confirmTv.setOnClickListener(clickListener);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every RESULT_OK result is handled the same way, whatever its request code. A cancelled
        // pick leaves the slot, its URL and any running upload untouched.
        if (resultCode == RESULT_OK) {
            Photo photo = (Photo) data.getSerializableExtra("PHOTO");
            if (photo != null) {
                final String imagePath = photo.getPhotoPath();
                // Copying flag here fixes the target slot for this upload. For example, pick the
                // front (flag 1), then tap the back before the upload ends: flag becomes 2 but
                // upFlag stays 1, so progress and the URL still land on the front.
                upFlag = flag;
                // The slot shows the new picture, so its URL waits for the new upload.
                if (upFlag == 1) {
                    frontUrl = null;
                } else if (upFlag == 2) {
                    backUrl = null;
                } else if (upFlag == 3) {
                    personalUrl = null;
                }

                // Posting defers the display to the UI thread's queue. The runnable reads upFlag
                // when it runs, not when it is posted.
                front.post(new Runnable() {
                    @Override
                    public void run() {
                        if (upFlag == 1) {
                            front.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            GeekBitmap.display(mActivity, front, "file://" + imagePath);

                        } else if (upFlag == 2) {
                            back.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            GeekBitmap.display(mActivity, back, "file://" + imagePath);

                        } else if (upFlag == 3) {
                            personal.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            GeekBitmap.display(mActivity, personal, "file://" + imagePath);
                        }
                    }
                });

                // A new pick cancels the previous upload, even one for another slot. All three
                // labels are cleared because the old progress could be in any of them. URLs from
                // uploads that already finished are kept for the other slots.
                if (task != null) {
                    task.cancel();
                    progressTv1.setText("");
                    progressTv2.setText("");
                    progressTv3.setText("");
                }
                // The object path prefix is shared with JobIdActivity. The callback is the one
                // shared ossUploadCallback, so it learns the target slot only from upFlag.
                task = OSSUpload.getUpload().request("cengceng/audit", imagePath, ossUploadCallback);

            }
        }
    }

    /**
     * The three photo slots differ only in the number stored before the permission check; the
     * photo itself arrives later in onActivityResult.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == front) {
                flag = 1;
                checkStoragePermission();

            } else if (v == back) {
                flag = 2;
                checkStoragePermission();

            } else if (v == personal) {
                flag = 3;
                checkStoragePermission();

            } else if (v == confirmTv) {
                // Checks run in a fixed order and stop at the first failure, so only one toast
                // shows: the three URLs first, then the name, then the ID number, which needs at
                // least 18 characters. For example, a 17-character number is refused and an
                // 18-character one passes.
                final String name = nameEt.getText().toString();
                final String num = numEt.getText().toString();
                if (frontUrl == null) {
                    PrintUtil.toastMakeText("请选择证件正面照");
                } else if (backUrl == null) {
                    PrintUtil.toastMakeText("请选择证件反面照");
                } else if (personalUrl == null) {
                    PrintUtil.toastMakeText("请选择个人头像");
                } else if (name == null || name.isEmpty()) {
                    PrintUtil.toastMakeText("请输入身份证姓名");
                } else if (num == null || num.length() < 18) {
                    PrintUtil.toastMakeText("请输入正确的身份证号码");
                } else {
                    // The text goes exactly as typed, together with the three URLs. On success the
                    // screen closes; otherwise the result prints its own error and every field and
                    // URL stays for a retry.
                    AuditBo.auditIdentity(name, num, frontUrl, backUrl, personalUrl, new NewResultCallBack() {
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
        }
    };

    /**
     * Each callback posts its work to the target slot's label, so labels and URL fields change
     * only on the UI thread. A slot value of -1 matches no branch and is ignored.
     */
    private OSSUpload.OnOSSUploadCallback ossUploadCallback = new OSSUpload.OnOSSUploadCallback() {
        @Override
        public void onProgress(long currentSize, long totalSize, final int pct) {
            if (upFlag == 1) {
                progressTv1.post(new Runnable() {
                    @Override
                    public void run() {
                        // pct is shown as given, so 42 becomes "42%".
                        progressTv1.setText(pct + "%");
                    }
                });
            } else if (upFlag == 2) {
                progressTv2.post(new Runnable() {
                    @Override
                    public void run() {
                        progressTv2.setText(pct + "%");
                    }
                });
            } else if (upFlag == 3) {
                progressTv3.post(new Runnable() {
                    @Override
                    public void run() {
                        progressTv3.setText(pct + "%");
                    }
                });
            }
        }

        @Override
        public void onSuccess(final String fileUrl) {
            // The URL is stored inside the posted runnable, so confirm sees it only after the UI
            // thread runs it. Clearing the label marks the slot as done.
            if (upFlag == 1) {
                progressTv1.post(new Runnable() {
                    @Override
                    public void run() {
                        progressTv1.setText("");
                        frontUrl = fileUrl;
                    }
                });
            } else if (upFlag == 2) {
                progressTv2.post(new Runnable() {
                    @Override
                    public void run() {
                        progressTv2.setText("");
                        backUrl = fileUrl;
                    }
                });
            } else if (upFlag == 3) {
                progressTv3.post(new Runnable() {
                    @Override
                    public void run() {
                        progressTv3.setText("");
                        personalUrl = fileUrl;
                    }
                });
            }
        }

        @Override
        public void onFailure() {
            // A failed upload leaves the slot without a URL, so a new pick is needed, and leaves
            // the last percentage on its label.
            if (upFlag == 1) {
                progressTv1.post(new Runnable() {
                    @Override
                    public void run() {
                        PrintUtil.toastMakeText("图片上传失败,请重新选择图片上传证件正面");
                    }
                });
            } else if (upFlag == 2) {
                progressTv2.post(new Runnable() {
                    @Override
                    public void run() {
                        PrintUtil.toastMakeText("图片上传失败,请重新选择图片上传证件反面");
                    }
                });
            } else if (upFlag == 3) {
                progressTv3.post(new Runnable() {
                    @Override
                    public void run() {
                        PrintUtil.toastMakeText("图片上传失败,请重新选择图片上传个人头像");
                    }
                });
            }
        }
    };

    /**
     * 检查内存卡读取权限
     */
    private void checkStoragePermission() {
        // Only READ_EXTERNAL_STORAGE is requested. The outcome comes back through listener, which
        // opens the picker on success.
        AndPermission.with(mActivity).requestCode(PERMISSION_CODE_WRITE_STORAGE).permission(Manifest.permission.READ_EXTERNAL_STORAGE).callback(listener).start();
    }

    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            toPhotos();
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // A one-time denial does nothing, so the slot can be tapped again. Only a permanent
            // denial shows a dialog that leads to the system settings.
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
