/*
 * Main screen for users who take orders: a radio group switches between the home, date and mine
 * fragments, and the "index" extra picks the first tab. onCreate registers four broadcast
 * receivers, which switch tabs, refresh a fragment or open the evaluation screen, and onDestroy
 * unregisters them. It also asks for fine location; once that is granted, high-accuracy AMap
 * location starts and the first successful fix is uploaded once. At startup the server's version
 * is compared with the installed versionName to decide whether to show the update dialog. Pressing
 * back twice within two seconds finishes every activity.
 */
package com.garvorix.cengceng.control.main_job;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.manager.ActivityManager;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.gift.EvaluationActivity;
import com.garvorix.cengceng.dialog.UpdateDialog;
import com.garvorix.cengceng.entity.InitAppEntity;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import java.util.List;

/**
 * 接单人员主界面
 */
public class JobMainActivity extends BaseActivity {
    /**
     * Children 0, 1 and 2 stand for the home, date and mine tabs. Both choosePage and the
     * checked-change listener rely on this order.
     */
    @FindViewById(id = R.id.tab_group)
    private RadioGroup optionRg;

    // 首页
    private HomeFragment homeFragment;
    // 约会
    private DateFragment dateFragment;
    // 我的
    private MineFragment mineFragment;

    private WaitDialog waitDialog;
    //页数
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.job_activity_main);
        // Must run before the receivers and choosePage, because they use the fragments and the
        // radio group that initView sets up.
        initView();
        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("create");
        // Each receiver registered here is unregistered in onDestroy, so the two lists have to
        // stay paired.
        registerReceiver(myReceiver, filter);
        //注册广播
        IntentFilter filter2 = new IntentFilter();
        filter2.addAction("jumpDate");
        registerReceiver(myReceiver2, filter2);
        //注册广播
        IntentFilter filter3 = new IntentFilter();
        filter3.addAction("cancel");
        registerReceiver(myReceiver3, filter3);

        //去评价
        IntentFilter filter4 = new IntentFilter();
        filter4.addAction("toEvaluate");
        registerReceiver(myReceiver4, filter4);
        // An index of 2 opens tab 2, indexes 11, 12 and 13 open tab 1, and 0 opens tab 0. A
        // missing extra (-1) or any other value leaves the home tab that initView checked.
        if (getIntent().getIntExtra("index", -1) == 2) {
            page = 2;
            choosePage(page);
        } else if (getIntent().getIntExtra("index", -1) == 13 || getIntent().getIntExtra("index", -1) == 12 || getIntent().getIntExtra("index", -1) == 11) {
            page = 1;
            choosePage(page);
        } else if (getIntent().getIntExtra("index", -1) == 0) {
            page = 0;
            choosePage(page);
        }

        //更新
        UserBo.update(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    InitAppEntity initAppEntity = result.getObj(InitAppEntity.class);
                    // For example, a server version "1.10" against an installed "1.9" shows the
                    // dialog, while equal versions do not.
                    if (isNewer(initAppEntity.getVersion(), getPackageInfo(getApplicationContext()).versionName)) {
                        UpdateDialog updateDialog = new UpdateDialog(mActivity);
                        updateDialog.setTitle(initAppEntity.getUpdateTitle(), initAppEntity.getUpdateContent());
                        updateDialog.setDownloadURL(initAppEntity.getDownloadUrl());
                        updateDialog.show();
                    }
                } else {
                    result.printErrorMsg();
                }
            }
        });
    }

    private void initView() {

        // The location permission request uses ACCESS_LOCATION as its request code. Its result
        // goes to listener, and location starts only when the permission is granted.
        AndPermission.with(mActivity)
                .requestCode(ACCESS_LOCATION)
                .permission(Manifest.permission.ACCESS_FINE_LOCATION)   // 申请权限，可以申请多个。
                .callback(listener)
                .start();
        int index = getIntent().getIntExtra("index", -1);
        // One bundle carrying the launch index is shared by all three fragments.
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        waitDialog = new WaitDialog(mActivity);
        homeFragment = new HomeFragment();
        homeFragment.setArguments(bundle);
        dateFragment = new DateFragment();
        dateFragment.setArguments(bundle);
        mineFragment = new MineFragment();
        mineFragment.setArguments(bundle);

        // Home is shown first. Checking child 0 after the listener is attached also sends that tab
        // through switchFragment.
        setDefaultFragment(homeFragment, R.id.content);
        optionRg.setOnCheckedChangeListener(onCheckedChangeListener);
        RadioButton radioButton = (RadioButton) optionRg.getChildAt(0);
        radioButton.setChecked(true);
    }

    private RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            // Compares the checked id with the ids of the children at positions 0, 1 and 2 to find
            // which fragment to show.
            if (radioGroup.getChildAt(0).getId() == i) {
                switchFragment(homeFragment, R.id.content);
            } else if (radioGroup.getChildAt(1).getId() == i) {
                switchFragment(dateFragment, R.id.content);
            } else if (radioGroup.getChildAt(2).getId() == i) {
                switchFragment(mineFragment, R.id.content);
            }
        }
    };

    public void choosePage(int i) {
        // Checking a button fires onCheckedChangeListener, which switches the fragment. i must be
        // 0, 1 or 2, because the cast result is used without a null check.
        RadioButton radioButton = (RadioButton) optionRg.getChildAt(i);
        radioButton.setChecked(true);
    }

    /**
     * True for two seconds after the first back press; a second press inside that window exits.
     */
    private boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        // A repeat count of 0 means only a fresh press counts, not auto-repeat from holding the
        // key down.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isExit) {
                ActivityManager.getActivity().finishAll();
            } else {
                isExit = true;
                PrintUtil.toastMakeText(mActivity, "再按一次,退出应用");
                // Clears the flag after 2000 ms, so a second press after that only shows the toast
                // again.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            }
            // The back key is always consumed here, so the default back behaviour never runs for
            // this activity.
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;

    }

    private AMapLocation myLocation;
    // 声明AMapLocationClient类对象（定位客户端）
    private AMapLocationClient mlocationClient;

    private String loginType;
    private String latitude;
    private String longitude;
    /**
     * The listener may be called many times, and this flag makes only the first successful fix
     * upload the address to the server.
     */
    private boolean isFirst = true;

    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                // A non-null location with error code 0 is a success; any other code is only
                // logged.
                if (aMapLocation.getErrorCode() == 0) {
                    // 定位成功回调信息，设置相关消息

                    myLocation = aMapLocation;
                    LatLng mLatLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    longitude = String.valueOf(mLatLng.longitude);
                    latitude = String.valueOf(mLatLng.latitude);
                    String mAddress = myLocation.getAddress();
                    if (isFirst) {
                        isFirst = false;
                        waitDialog.show();
                        // Sends the address and the coordinates as strings; the wait dialog stays
                        // open until the server replies.
                        UserBo.updateLa(mAddress, latitude, longitude, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()) {
                                    PrintUtil.toastMakeText("定位成功");
                                } else {
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                    }
                } else {
                    // 输出错误码和错误信息
                    PrintUtil.log("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        }
    };

    /**
     * 定位
     */
    public static final int ACCESS_LOCATION = 726;
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            // 权限申请成功回调。
            initLocation();
        }

        // A permanently denied permission opens the dialog that leads to settings, using the same
        // request code. A plain denial does nothing, so location never starts.
        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调。
            // 是否有不再提示并拒绝的权限。
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                // 引导用户去设置中授权。
                AndPermission.defaultSettingDialog(mActivity, ACCESS_LOCATION)
                        .setTitle("位置权限申请失败")
                        .setMessage("您拒绝了必要的位置权限，不能显示地图与定位，请在设置中授权！")
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };

    /**
     * 定位初始化
     */
    private void initLocation() {

        //初始化client
        mlocationClient = new AMapLocationClient(mActivity);
        // Only the location mode is changed here; every other option keeps its default.
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(locationListener);
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);
        //启动定位
        mlocationClient.startLocation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(myReceiver);
        unregisterReceiver(myReceiver2);
        unregisterReceiver(myReceiver3);
        unregisterReceiver(myReceiver4);
        // Made only once the location permission is granted.
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
    }

    /**
     * 回到首页并刷新
     */
    private BroadcastReceiver myReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "create" broadcast returns to the home tab and reloads its list from the first
            // page.
            choosePage(0);
            homeFragment.initData();
        }
    };
    /**
     * 切换到约会页并选中第一项
     */
    private BroadcastReceiver myReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            choosePage(1);
            // dateFragment is called only once it reports ready, because choosePage(1) may have
            // only just switched to it.
            if (dateFragment.isReady()) {
                dateFragment.chooseOne();
            }

        }
    };

    /**
     * 切换到约会页并刷新
     */
    private BroadcastReceiver myReceiver3 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            choosePage(1);
            if (dateFragment.isReady()) {
                dateFragment.refresh();
            }
        }
    };

    /**
     * 跳去评价页
     */
    private BroadcastReceiver myReceiver4 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The order number from the broadcast is passed on to the evaluation screen unchanged.
            String orderNo = intent.getStringExtra("orderNo");
            Intent intent2 = new Intent(mActivity, EvaluationActivity.class);
            intent2.putExtra("orderNo", orderNo);
            startActivity(intent2);
        }
    };

    /** Whether version a is newer than b, number by number: "1.10" is newer than "1.9", "1.0.1" than "1.0". */
    public static boolean isNewer(String a, String b) {
        // split takes a regular expression, so the dot has to be escaped to split on literal dots.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // A missing part counts as 0, so "1.0" and "1.0.0" are equal. Tracing "2.1" against
            // "2.0.5": part 0 is 2 and 2, then part 1 is 1 against 0, so the result is true. Every
            // part must be an integer, or parseInt throws.
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                return p > q;
            }
        }
        // Equal versions return false, so the same release never triggers the update dialog.
        return false;
    }

    /**
     * Looks up this app's own package info. If the lookup throws, the stack trace is printed and
     * null is returned.
     */
    private static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            return pi;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return pi;
    }
}
