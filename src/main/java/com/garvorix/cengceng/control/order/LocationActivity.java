/*
 * Lets the user choose a place on a map, seeded by the device's first good location fix. The
 * location client and the map are created in onCreate and released in onDestroy. MapView gets the
 * activity's resume, pause, save and destroy calls, as the map SDK needs. On confirm, the result
 * is the map's centre and the edited address, not the raw fix.
 */
package com.garvorix.cengceng.control.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;

/**
 * Picks a place: the map centre (under the pin) and an editable address, both starting at the
 * device location. Returns String extras "longitude", "latitude", "address" with RESULT_OK.
 * Extra "create"="y" when the place is for a new date, otherwise it is the anchor's work place.
 */
public class LocationActivity extends BaseActivity {

    @FindViewById(id = R.id.title)
    private TextView titleTv;
    @FindViewById(id = R.id.map)
    private MapView mapView;
    @FindViewById(id = R.id.address)
    private EditText addressEt;
    @FindViewById(id = R.id.confirm)
    private TextView confirmTv;

    private AMap aMap;
    private AMapLocationClient mlocationClient;
    /**
     * Latest good fix; null means none has arrived yet, which both blocks confirm and marks the
     * first fix.
     */
    private AMapLocation myLocation;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);
        if ("y".equals(getIntent().getStringExtra("create"))) {
            titleTv.setText("约会地点");
        }
        // MapView must receive onCreate with the saved state before getMap is used.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();

        mlocationClient = new AMapLocationClient(mActivity);
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mlocationClient.setLocationListener(locationListener);
        mlocationClient.setLocationOption(mLocationOption);
        mlocationClient.startLocation();

        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm is refused until at least one good fix has come in, even if the user has
                // already moved the map.
                if (myLocation == null) {
                    PrintUtil.toastMakeText("定位失败");
                    return;
                }
                // Returns where the camera points, that is under the pin, so a user who drags the
                // map picks that spot rather than the device position.
                LatLng target = aMap.getCameraPosition().target;
                Intent intent = new Intent();
                // Coordinates go back as Strings, not doubles, so callers must read them with
                // getStringExtra.
                intent.putExtra("longitude", String.valueOf(target.longitude));
                intent.putExtra("latitude", String.valueOf(target.latitude));
                // The typed address is returned trimmed and unchecked, so it can be empty.
                intent.putExtra("address", addressEt.getText().toString().trim());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    // Only the first fix moves the map and fills the address; later ones would
                    // undo the user's choice.
                    if (myLocation == null) {
                        // Zoom level 17 centres the first fix at street scale.
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 17));
                        addressEt.setText(aMapLocation.getAddress());
                    }
                    // Later fixes still update myLocation, but they leave the map and the text
                    // alone.
                    myLocation = aMapLocation;
                } else {
                    PrintUtil.log("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo());
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        mlocationClient.onDestroy();
    }
}
