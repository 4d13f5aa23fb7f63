/*
 * Splash screen that gates entry on two runtime permissions and then routes by the cached login.
 * onCreate asks for fine location; every location request shares one listener, whose grant leads
 * to toMain and whose refusal shows a settings dialog whose return re-requests location through
 * onActivityResult. toMain then asks for storage, and both grant and refusal route the same way
 * after a 1.5 second delay. With no cached user the next screen is SelectActivity. Otherwise the
 * IM connection is started with the cached user's id as token, and MainActivity or JobMainActivity
 * opens by the cached type.
 */
package com.garvorix.cengceng.control.login;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.ImageView;

import com.alranex.android.geek.permission.GeekPermissionCode;
import com.alranex.android.geek.utils.JSONUtil;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.List;

public class WelcomeActivity extends BaseActivity {

  @FindViewById(id = R.id.img) private ImageView img;

  /**
   * Shared by the onCreate, rationale and onActivityResult requests, so a location grant from any
   * of them reaches toMain, and a refusal from any of them shows the same dialog.
   */
  private PermissionListener listener = new PermissionListener() {
    // The only call site of toMain, so the storage request is never made before location has been
    // granted.
    @Override public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
      toMain();
    }

    @Override public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
      // Logs the denied permission names as a JSON array before asking the user to open settings.
      PrintUtil.log("拒绝权限:" + JSONUtil.toString(deniedPermissions));
      String message = "关闭定位功能，应用将无法使用，建议您去设置中开启定位功能";
      // A refusal opens a settings dialog under the location request code. Coming back from it
      // lands in onActivityResult with the same code. Cancel closes the splash.
      AndPermission.defaultSettingDialog(mActivity, GeekPermissionCode.PERMISSION_CODE_LOCATION)
          .setTitle("")
          .setMessage(message)
          .setPositiveButton("好，去设置")
          .setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          })
          .show();
    }
  };
  /**
   * Restarts the location request without a rationale listener, so the retried request cannot come
   * back here; its outcome still goes to listener. The Rationale argument is not used to resume
   * the first request.
   */
  private RationaleListener rationaleListener = new RationaleListener() {
    @Override public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
      AndPermission.with(mActivity)
          .requestCode(GeekPermissionCode.PERMISSION_CODE_LOCATION)
          .permission(Manifest.permission.ACCESS_FINE_LOCATION)
          .callback(listener)
          .start();
    }
  };

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);
    // Requested right after the layout is set, so the splash is visible behind the system prompt.
    AndPermission.with(mActivity)
        .requestCode(GeekPermissionCode.PERMISSION_CODE_LOCATION)
        .permission(Manifest.permission.ACCESS_FINE_LOCATION)
        .callback(listener)
        .rationale(rationaleListener)
        .start();
  }

  /**
   * Any return under the location code asks again without a rationale, so a grant made in settings
   * continues to toMain and a refusal reopens the dialog. Other request codes fall through, and
   * resultCode and data are not read.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case GeekPermissionCode.PERMISSION_CODE_LOCATION:
        AndPermission.with(mActivity)
            .requestCode(GeekPermissionCode.PERMISSION_CODE_LOCATION)
            .permission(Manifest.permission.ACCESS_FINE_LOCATION)
            .callback(listener)
            .start();
        break;
    }
  }

  /**
   * Uses request code 121 for storage. Both callbacks below route identically, so refusing storage
   * does not block entry.
   */
  private void toMain() {
    AndPermission.with(mActivity)
        .requestCode(121)
        .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .callback(new PermissionListener() {
          @Override public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            if (UserCache.getUser() == null) {
              final Intent intent = new Intent(mActivity, SelectActivity.class);
              // The 1500 ms delay keeps the splash on screen. Calling finish after startActivity
              // takes the splash off the back stack, so Back does not return to it.
              new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                  startActivity(intent);
                  finish();
                }
              }, 1500);
            } else {
              final Intent intent = new Intent();
              // The connection starts before the delay, so it runs while the splash is still
              // showing. getUser() is read again here, which relies on the cache still holding the
              // user checked above.
              connect(UserCache.getUser().getRongyunId());
              // Only the exact type "user" opens MainActivity; any other value, null included,
              // opens JobMainActivity.
              if ("user".equals(UserCache.getType())) {
                intent.setClass(mActivity, MainActivity.class);
              } else {
                intent.setClass(mActivity, JobMainActivity.class);
              }
              new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                  startActivity(intent);
                  finish();
                }
              }, 1500);
            }
          }

          // Same routing as onSucceed, kept separate only because it is a different callback.
          @Override public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            if (UserCache.getUser() == null) {
              final Intent intent = new Intent(mActivity, SelectActivity.class);
              new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                  startActivity(intent);
                  finish();
                }
              }, 1500);
            } else {
              final Intent intent = new Intent();
              connect(UserCache.getUser().getRongyunId());
              if ("user".equals(UserCache.getType())) {
                intent.setClass(mActivity, MainActivity.class);
              } else {
                intent.setClass(mActivity, JobMainActivity.class);
              }
              new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                  startActivity(intent);
                  finish();
                }
              }, 1500);
            }
          }
        })
        .start();
  }

  /**
   * The string is passed to RongIM as the connection token. Only success is logged; the
   * token-incorrect and error callbacks take no action, and navigation never waits for this
   * result.
   */
  private void connect(String token) {

    RongIM.connect(token, new RongIMClient.ConnectCallback() {

      @Override public void onTokenIncorrect() {

      }

      @Override public void onSuccess(String userid) {
        Log.d("LoginActivity", "--onSuccess" + userid);

      }

      @Override public void onError(RongIMClient.ErrorCode errorCode) {

      }
    });
  }

}
