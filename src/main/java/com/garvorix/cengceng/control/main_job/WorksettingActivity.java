/*
 * Lets the user turn order taking on or off and, when on, choose a time window and a location,
 * then saves the choice with OrderBo.orderSetting and closes on success. On creation it starts an
 * AMap high-accuracy location request and fetches the current profile. The profile prefills the
 * toggle, times and address, the LocationActivity picker can overwrite the coordinates, and the
 * location callback keeps myLocation as a fallback. The start and end fields hold full "yyyy-MM-dd
 * HH:mm:ss" strings, while the buttons show only "MM-dd HH:mm". The confirm handler checks these
 * shared fields in a fixed order before sending.
 */
package com.garvorix.cengceng.control.main_job;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.utils.TimeUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.order.LocationActivity;
import com.garvorix.cengceng.entity.User;
import com.zcw.togglebutton.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

//接单设置
public class WorksettingActivity extends BaseActivity {
    /**
     * Created and started in initLocation and released in onDestroy.
     */
    private AMapLocationClient mlocationClient;
    private WaitDialog waitDialog;
    @FindViewById(id = R.id.getloaction)
    private TextView locationTv;
    @FindViewById(id = R.id.setting_ok)
    private TextView confirmTv;
    @FindViewById(id = R.id.start_time)
    private RadioButton startTime;
    @FindViewById(id = R.id.end_time)
    private RadioButton endTime;
    @FindViewById(id = R.id.toggle)
    private ToggleButton toggleButton;
    private TimePickerView timePickerView;
    /**
     * Coordinates and address come from the profile, from the map picker result or, at submit
     * time, from myLocation. Null means no source has supplied them yet.
     */
    private String longitude;
    private String latitude;
    private String address;
    /**
     * Full timestamp strings, null until the profile or the picker provides them. Confirm refuses
     * to send while either one is null.
     */
    private String start;
    private String end;
    /**
     * Order-taking switch sent to the server: "y" when the toggle is on, "n" when it is off.
     */
    private String flag;
    /**
     * Latest successful fix, null until a callback arrives with error code 0. A later failed fix
     * does not clear it.
     */
    private AMapLocation myLocation;//我的定位
    private boolean isFirst=true;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_setting);
        // Location starts before anything else, so a fix may already be stored in myLocation by
        // the time confirm is tapped.
        initLocation();
        startTime.setOnClickListener(clickListener);
        endTime.setOnClickListener(clickListener);
        confirmTv.setOnClickListener(clickListener);
        locationTv.setOnClickListener(clickListener);
        waitDialog=new WaitDialog(mActivity);
        initData();
    }
    //网络获取数据
    private void initData(){
        // A profile value of "n" turns the toggle off. Any other value turns it on and may prefill
        // the times and location.
        waitDialog.show();
        UserBo.getAnchorInfo(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if(result.isSuccess()){
                    User user=result.getObj(User.class);
                    if(user.getIsOrder().equals("n")){
                        toggleButton.setToggleOff();
                    }else {
                        toggleButton.setToggleOn();
                        // Address and coordinates are copied only inside this check. A profile
                        // with a location but no times leaves longitude, latitude and address
                        // null.
                        if(user.getBeginTime()!=null&&user.getEndTime()!=null){
                            // Characters 5 to 15 of a "yyyy-MM-dd HH:mm:ss" string give "MM-dd
                            // HH:mm", the same text the picker writes into these buttons.
                            startTime.setText(user.getBeginTime().substring(5,16));
                            start=user.getBeginTime();
                            endTime.setText(user.getEndTime().substring(5,16));
                            end=user.getEndTime();
                            locationTv.setText(user.getAddress());
                            address=user.getAddress();
                            longitude=user.getLongitude();
                            latitude=user.getLatitude();
                        }
                    }
                }else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });

    }
    private View.OnClickListener clickListener=new View.OnClickListener(){

        @Override
        public void onClick(View view) {
            if(view==startTime){
                // The value 1 sends the picked time to the start fields; any other value goes to
                // the end fields.
                initCustomTimePicker(1);
            }else if(view==endTime){
                initCustomTimePicker(2);
            }else if(view==locationTv){
                Intent intent=new Intent(mActivity, LocationActivity.class);
                // Request code 1 matches the check in onActivityResult, which copies the picked
                // coordinates and address.
                startActivityForResult(intent,1);
            }else if(view==confirmTv){
                 // In the on branch the checks run in a fixed order (some coordinate source,
                 // start, end, then start before end), and the first failing check shows a toast
                 // and stops.
                 if(toggleButton.isToggleOn()){//勾选状态
                     flag="y";
                     // Coordinates picked on the map or loaded from the server need no fix.
                     if(myLocation==null&&(longitude==null||latitude==null)){
                         PrintUtil.toastMakeText("定位失败");
                         return;
                     }
                     if(start==null){
                         PrintUtil.toastMakeText("请选择开始时间");
                         return;
                     }
                     if(end==null){
                         PrintUtil.toastMakeText("请选择结束时间");
                         return;
                     }
                     // The check is >= 0, so an end equal to the start is refused just like an end
                     // before it.
                     if(TimeUtil.parseString(start).compareTo(TimeUtil.parseString(end))>=0){
                         PrintUtil.toastMakeText("结束时间不能小于开始时间");
                         return;
                     }
                     // Reached with missing coordinates only when myLocation is non-null, which
                     // the earlier check guarantees. The device fix fills longitude, latitude and
                     // address at that point.
                     if(longitude==null||latitude==null){
                         longitude=String.valueOf(myLocation.getLongitude());
                         latitude=String.valueOf(myLocation.getLatitude());
                         address=myLocation.getAddress();
                     }
                     waitDialog.show();
                     // finish runs only on success, so after a server error the screen stays open
                     // for another try.
                     OrderBo.orderSetting(flag, start, end, longitude, latitude, address, new NewResultCallBack() {
                         @Override
                         public void onResultSuccess(int what, Result result) {
                             if (result.isSuccess()) {
                                 PrintUtil.toastMakeText("设置成功");
                                 finish();
                             } else {
                                 result.printErrorMsg();
                             }
                             waitDialog.dismiss();
                         }
                     }); }else {
                     // The off branch sends empty times and always the device fix. Picked or
                     // profile coordinates are not used here, so a device fix is needed even when
                     // a map location was chosen.
                     flag="n";
                     if(myLocation==null){
                         PrintUtil.toastMakeText("定位失败");
                         return;
                     }
                     waitDialog.show();
                     OrderBo.orderSetting(flag, "", "", String.valueOf(myLocation.getLongitude()), String.valueOf(myLocation.getLatitude()), myLocation.getAddress(), new NewResultCallBack() {
                         @Override
                         public void onResultSuccess(int what, Result result) {
                             if (result.isSuccess()) {
                                 PrintUtil.toastMakeText("设置成功");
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
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only a RESULT_OK reply to request code 1 is handled. A cancelled pick leaves the stored
      // location as it was.
      if(resultCode==RESULT_OK&&requestCode==1){
          longitude=data.getStringExtra("longitude");
          latitude=data.getStringExtra("latitude");
          address=data.getStringExtra("address");
          // An empty address shows the placeholder label, but the address field keeps the empty
          // value, and that is what gets sent.
          if (TextUtils.isEmpty(address)) {
              locationTv.setText("附近");
          } else {
              locationTv.setText(address);
          }

      }
    }

    //定位
    private void initLocation() {
        mlocationClient = new AMapLocationClient(mActivity);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位回调监听
        mlocationClient.setLocationListener(locationListener);
        //设置定位模式为高精度模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();
    }
    private AMapLocationListener locationListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // Only error code 0 replaces myLocation. Failures are logged, and the previous fix, if
            // any, stays in use.
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    myLocation = aMapLocation;
                    //可在其中解析amapLocation获取相应内容。
                    LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    if(isFirst==true){
                        isFirst=false;
                    }
                } else {
                    //定位失败:
                    PrintUtil.log("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the location client created in initLocation.
        mlocationClient.onDestroy();
    }

    //开始结束时间选择器
    private void initCustomTimePicker(final int flag) {
        // A new picker is built on every tap. The selectable range runs from today to the same
        // calendar date five years ahead. Only year, month and day are set on the bounds, so they
        // keep the current time of day.
        Calendar selectedDate = Calendar.getInstance();

        Calendar startDate = Calendar.getInstance();
        startDate.set(selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE));
        Calendar endDate = Calendar.getInstance();
        endDate.set(selectedDate.get(Calendar.YEAR) +5, selectedDate.get(Calendar.MONTH), selectedDate.get(Calendar.DATE));
        //时间选择器
        timePickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                //选中事件回调
                SimpleDateFormat sdf=new SimpleDateFormat("MM-dd HH:mm");
                // The first format feeds the short button label and this one the stored string
                // that is sent to the server and compared at confirm.
                SimpleDateFormat sdf2=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if(flag==1){
                    startTime.setText(sdf.format(date));
                    start=sdf2.format(date);
                }else {
                    endTime.setText(sdf.format(date));
                    end=sdf2.format(date);
                }
            }
        })
                .setDate(selectedDate)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pop_date, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        // The custom layout replaces the picker's own buttons, so confirm and
                        // close must be wired here.
                        LinearLayout tvSubmit = (LinearLayout) v.findViewById(R.id.confirm);
                        ImageView ivCancel = (ImageView)  v.findViewById(R.id.close);
                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // returnData passes the wheel selection to onTimeSelect before the
                                // picker closes. The close icon only dismisses, so start and end
                                // keep their earlier values.
                                timePickerView.returnData();
                                timePickerView.dismiss();
                            }
                        });
                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                timePickerView.dismiss();
                            }
                        });
                    }
                })
                .setType(new boolean[]{false, true, true, true, true, false})
                .setLabel("年","月","日","时","分","秒")
                .isCenterLabel(false)
                .setDividerColor(getResources().getColor(R.color.colorPrimary))
                .build();

        timePickerView.show();
    }
}
