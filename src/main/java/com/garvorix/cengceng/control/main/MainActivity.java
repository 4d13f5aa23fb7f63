/*
 * Runs the home screen: a map centred on the device location with avatar markers for the nearby
 * anchors returned by the home request, a side drawer menu, a card for the user's current order,
 * and a start button that opens a filter popup for placing a new order. onCreate sets up the map,
 * the location client, the views and the listeners. The first successful location fix calls
 * initData. Every onResume, and every "refresh" broadcast, calls initInfo, which reloads the
 * profile and, once a fix exists, the home data. The order location, the time window and the order
 * type are kept in fields that the popup's start button later sends with the order request.
 */
package com.garvorix.cengceng.control.main;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.bigkoo.pickerview.TimePickerView;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnDismissListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.manager.ActivityManager;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.CircleImageView;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TextActivity;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.account.AccountActivity;
import com.garvorix.cengceng.control.account.PerformanceActivity;
import com.garvorix.cengceng.control.gift.GiftActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.control.order.DispatchActivity;
import com.garvorix.cengceng.control.order.LocationActivity;
import com.garvorix.cengceng.control.order.TargetActivity;
import com.garvorix.cengceng.control.setting.CirclePickActivity;
import com.garvorix.cengceng.control.setting.SettingActivity;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.dialog.UpdateDialog;
import com.garvorix.cengceng.entity.InitAppEntity;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.popupwindow.SiftPopupWindow;
import com.garvorix.cengceng.rongcloud.ConversationListActivity;
import com.garvorix.cengceng.view.RoundImageView;
import com.garvorix.cengceng.view.ScrollPickerView;
import com.garvorix.cengceng.view.StringScrollPicker;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import io.rong.imkit.RongIM;
import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements IUnReadMessageObserver so that onCountChanged gets the private-chat unread total once
 * onCreate registers this activity. onDestroy removes that registration.
 */
public class MainActivity extends BaseActivity implements IUnReadMessageObserver {

    /**
     * The annotated fields are used right after setContentView in onCreate, so they must already
     * be bound to their layout views by that point.
     */
    @FindViewById(id = R.id.drawer_layout)
    private DrawerLayout drawerLayout;
    @FindViewById(id = R.id.map)
    private MapView mapView;
    @FindViewById(id = R.id.mine)
    private ImageView mineIv;
    @FindViewById(id = R.id.message_layout)
    private View messageLayout;
    @FindViewById(id = R.id.message_layout2)
    private View messageLayout2;
    @FindViewById(id = R.id.date)
    private TextView dateTv;
    @FindViewById(id = R.id.setting)
    private TextView settingTv;
    @FindViewById(id = R.id.recommend_code)
    private TextView recommendCodeTv;
    @FindViewById(id = R.id.recommend)
    private TextView recommendTv;
    @FindViewById(id = R.id.gift)
    private TextView giftTv;
    @FindViewById(id = R.id.account)
    private TextView accountTv;
    @FindViewById(id = R.id.help)
    private TextView helpTv;
    @FindViewById(id = R.id.nickname)
    private TextView nickname;
    /**
     * Re-laid out on every drawer slide so that the main content moves along with the drawer's
     * right edge.
     */
    @FindViewById(id = R.id.main_layout)
    private LinearLayout mainLayout;
    /**
     * Its right edge is the offset where mainLayout starts while the drawer is being dragged.
     */
    @FindViewById(id = R.id.drag_layout)
    private LinearLayout dragLayout;
    @FindViewById(id = R.id.start)
    private TextView startTv;
    @FindViewById(id = R.id.order_type)
    private TextView orderTypeTv;
    /**
     * Bound to the refresh id: a tap recentres the map on the last fix if the user has panned
     * away, then reloads the data.
     */
    @FindViewById(id = R.id.refresh)
    private ImageView locateIv;
    @FindViewById(id = R.id.cancel)
    private TextView cancelTv;
    @FindViewById(id = R.id.head)
    private CircleImageView headIv;
    @FindViewById(id = R.id.head2)
    private RoundImageView head2Iv;
    @FindViewById(id = R.id.order_layout)
    private LinearLayout orderLayout;
    @FindViewById(id = R.id.state)
    private TextView stateTv;
    @FindViewById(id = R.id.eva_1)
    private TextView eva1Tv;
    @FindViewById(id = R.id.eva_2)
    private TextView eva2Tv;
    @FindViewById(id = R.id.eva_3)
    private TextView eva3Tv;
    @FindViewById(id = R.id.eva_4)
    private TextView eva4Tv;
    @FindViewById(id = R.id.mark)
    private TextView markTv;
    @FindViewById(id = R.id.state_point)
    private ImageView statePointIv;
    @FindViewById(id = R.id.order_time)
    private TextView timeTv;
    @FindViewById(id = R.id.order_location)
    private TextView locationTv;
    @FindViewById(id = R.id.order_name)
    private TextView orderNameTv;
    @FindViewById(id = R.id.message_num)
    private TextView messageNum;
    @FindViewById(id = R.id.message_num2)
    private TextView messageNum2;
    @FindViewById(id = R.id.call)
    private ImageView call;
    @FindViewById(id = R.id.city)
    private TextView cityTv;
    /**
     * Index-aligned with the what and what2 arrays: row i shows what[i], and choosing it sets
     * orderType to what2[i].
     */
    @FindViewById(id = R.id.scrollView)
    private StringScrollPicker scrollPicker;
    @FindViewById(id = R.id.service)
    private TextView service;
    /**
     * Built once in initView. createOrder shows it and attaches its listeners, and it is shown
     * again whenever the time picker is dismissed.
     */
    private SiftPopupWindow siftPopupWindow;
    /**
     * One progress dialog shared by every request here: it is shown before a call and dismissed
     * inside that call's callback.
     */
    private WaitDialog waitDialog;
    /**
     * One reused prompt: each use sets a new title, button text and confirm listener right before
     * show, so the earlier listener is replaced.
     */
    private OrderTipDialog orderTipDialog;
    /**
     * Null until UserBo.getInfo succeeds. The start button and the invite-code entry both treat
     * null as "profile not loaded".
     */
    private User user;

    /*地图*/
    private AMap aMap = null;
    /**
     * Only the first successful fix moves the camera, fills in the order location and triggers
     * initData. Later fixes just update myLocation.
     */
    private boolean isFirst = true;// 是否首次定位
    private AMapLocationClient mlocationClient;
    /**
     * The last fix with error code 0. initData does nothing but show a toast while this is still
     * null.
     */
    private AMapLocation myLocation;
    /**
     * Cleared when a single finger lifts off the map and set again when the locate button
     * recentres, so the camera is only moved back after a manual pan.
     */
    private boolean isMapCenter = true;
    /**
     * address, longitude and latitude are the location sent with a new order. They stay null until
     * the first fix fills them in, and a LocationActivity result (request 1) replaces them.
     */
    private String address;
    /**
     * The last home response. The start button reads its order form to decide between prompting
     * and creating an order, and the cancel prompt reads the order number from it.
     */
    private Order order;
    private String longitude;
    private String latitude;
    /**
     * start and end hold the order window in yyyy-MM-dd HH:mm:ss form. They are first set to now
     * and now plus three hours, and the time picker replaces them.
     */
    private String start;
    private String end;
    /**
     * The anchor number taken from the current order card, dialled by the call button.
     */
    private String mobile;
    /**
     * Display labels for the scroll picker. what2 must keep the same length and order, because the
     * picker position indexes straight into it.
     */
    private String[] what = new String[]{"约吃饭", "约喝茶", "约电影", "约咖啡", "约KTV"};
    private String[] what2 = new String[]{"aboumeal", "aboutea", "aboumovie", "aboucoffee", "abousing"};
    /**
     * The type sent when the picker is never touched. It need not match the picker's first visible
     * row.
     */
    private String orderType = "aboumovie";
    /**
     * Built again on every initCustomTimePicker call. Its own confirm and close buttons refer to
     * the latest instance.
     */
    private TimePickerView timePickerView; //自定义布局
    /**
     * Copied from the home order form. The enter prompts and the gift screen pass it on as the
     * "orderNo" extra.
     */
    private String orderNo;
    /**
     * Order matters: the content view must be set before any bound view is used, and
     * mapView.onCreate must run before initMapView reads the map from it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);
        // A receiver for the action "refresh". Each broadcast reloads the profile and home data
        // through initInfo, and onDestroy unregisters it.
        IntentFilter filter=new IntentFilter();
        filter.addAction("refresh");
        registerReceiver(myReceiver, filter);
        /*地图*/
        mapView.onCreate(savedInstanceState);
        // Also starts location updates, so the first home request fires from locationListener and
        // not from here.
        initMapView();
        initView();
        mineIv.setOnClickListener(clickListener);
        dateTv.setOnClickListener(clickListener);
        settingTv.setOnClickListener(clickListener);
        recommendTv.setOnClickListener(clickListener);
        accountTv.setOnClickListener(clickListener);
        startTv.setOnClickListener(clickListener);
        giftTv.setOnClickListener(clickListener);
        locateIv.setOnClickListener(clickListener);
        messageLayout.setOnClickListener(clickListener);
        cancelTv.setOnClickListener(clickListener);
        helpTv.setOnClickListener(clickListener);
        call.setOnClickListener(clickListener);
        service.setOnClickListener(clickListener);
        recommendCodeTv.setOnClickListener(clickListener);
        // Both dialogs are created only after the listeners are attached. No click can be
        // delivered until onCreate returns, so the handlers still find them set.
        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);
        // Version check: the server's version string is compared with the installed versionName
        // through JobMainActivity.isNewer, and the update dialog with the server's title, text and
        // download URL is shown only when the server's is newer.
        UserBo.update(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    InitAppEntity initAppEntity = result.getObj(InitAppEntity.class);
                    if (JobMainActivity.isNewer(initAppEntity.getVersion(), getPackageInfo(getApplicationContext()).versionName)) {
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
        // Counts only private conversations, so the badge in onCountChanged reflects only
        // one-to-one chats.
        RongIM.getInstance().addUnReadMessageCountChangedObserver(this, Conversation.ConversationType.PRIVATE);
    }

    /**
     * Reloads the profile and then the home data. Both requests show and dismiss the same
     * waitDialog. The home request is made only when a fix already exists, because initData would
     * only show a toast otherwise.
     */
    public void initInfo() {
        waitDialog.show();
        UserBo.getInfo(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                waitDialog.dismiss();
                if (result.isSuccess()) {
                    // On success the header shows the avatar or a placeholder and the nickname or
                    // a fallback text, and the chat SDK gets the current user's identity.
                    user = result.getObj(User.class);
                    if (user.getAvatarUrl() != null) {
                        GeekBitmap.display(mActivity, headIv, user.getAvatarUrl());
                    } else {
                        headIv.setImageResource(R.mipmap.ic_nohead);
                    }
                    if (user.getNickName() != null) {
                        nickname.setText(user.getNickName());
                    } else {
                        nickname.setText("未设置姓名");
                    }
                    if (user.getAvatarUrl() != null) {
                        // Users are registered in chat as "u" plus their id, while this activity
                        // opens anchor chats as "a" plus the anchor id. Changing either prefix
                        // changes which conversation is addressed.
                        RongIM.getInstance().setCurrentUserInfo(new UserInfo("u" + user.getId(), user.getNickName(), Uri.parse(user.getAvatarUrl())));
                    } else {
                        // With no avatar an empty Uri is passed, so the chat identity is still set
                        // with the id and nickname.
                        RongIM.getInstance().setCurrentUserInfo(new UserInfo("u" + user.getId(), user.getNickName(), Uri.parse("")));
                    }
                } else {
                    result.printErrorMsg();
                }
            }
        });
        if (myLocation != null) {
            initData(myLocation.getLatitude(), myLocation.getLongitude());
        }
    }

    /**
     * The parameters feed the request, but the guard checks the myLocation field, so a call made
     * before any fix only shows a toast. Note that userHome takes longitude first and latitude
     * second.
     */
    public void initData(double latitude, double longitude) {
        if (myLocation == null) {
            PrintUtil.toastMakeText("定位失败");
        } else {
            waitDialog.show();
            OrderBo.userHome(longitude, latitude, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    waitDialog.dismiss();
                    if (result.isSuccess()) {
                        // The response holds an optional current order form plus the list of
                        // nearby anchors. Both are used below: the order card first, then the map
                        // markers.
                        order = result.getObj(Order.class);
                        if (order.getHomeOrderForm() != null) {
                            final Order.HomeOrderForm homeOrderForm = order.getHomeOrderForm();
                            List<Order.EvaluateList> evaluateList = order.getEvaluateList();
                            // Saved before the state checks so that the enter prompts, the start
                            // button and the gift button all use this order's number.
                            orderNo = homeOrderForm.getOrderNo();
                            // "uporder" and "haveorder" only raise a prompt leading to
                            // DispatchActivity or TargetActivity respectively. Neither state is in
                            // the card list below, so the card is hidden and the start button
                            // shown for them.
                            if (homeOrderForm.getOrderState().equals("uporder")) {
                                orderTipDialog.setTitleAndConfirmNameListener("您有一个订单，是否立即进入？", "进入", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mActivity, DispatchActivity.class);
                                        intent.putExtra("orderNo", orderNo);
                                        startActivity(intent);
                                    }
                                });
                                orderTipDialog.show();
                            } else if (homeOrderForm.getOrderState().equals("haveorder")) {
                                orderTipDialog.setTitleAndConfirmNameListener("您有一个订单，是否立即进入？", "进入", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mActivity, TargetActivity.class);
                                        intent.putExtra("orderNo", orderNo);
                                        startActivity(intent);
                                    }
                                });
                                orderTipDialog.show();
                            }
                            // Only these three states show the order card in place of the start
                            // button. Any other state, or no order form at all, shows the start
                            // button.
                            if (order.getHomeOrderForm().getOrderState().equals("hasorder") || order.getHomeOrderForm().getOrderState().equals("rendezvousing") || order.getHomeOrderForm().getOrderState().equals("rendezvousfinish")) {
                                orderLayout.setVisibility(View.VISIBLE);
                                startTv.setVisibility(View.GONE);

                                GeekBitmap.display(mActivity, head2Iv, homeOrderForm.getAnchorAvatarUrl());
                                orderNameTv.setText(homeOrderForm.getNickName());
                                mobile = homeOrderForm.getAnchorMobibleNo();
                                // The cancel button is visible only in the "hasorder" state and
                                // the gift button only in "rendezvousfinish"; "rendezvousing"
                                // hides both.
                                if (order.getHomeOrderForm().getOrderState().equals("hasorder")) {
                                    cancelTv.setVisibility(View.VISIBLE);
                                    giftTv.setVisibility(View.GONE);
                                    stateTv.setText("已约定");
                                    statePointIv.setImageResource(R.mipmap.ic_order_date);
                                } else if (order.getHomeOrderForm().getOrderState().equals("rendezvousing")) {
                                    cancelTv.setVisibility(View.GONE);
                                    giftTv.setVisibility(View.GONE);
                                    stateTv.setText("约会中");
                                    statePointIv.setImageResource(R.mipmap.ic_order_dating);
                                } else if (order.getHomeOrderForm().getOrderState().equals("rendezvousfinish")) {
                                    giftTv.setVisibility(View.VISIBLE);
                                    cancelTv.setVisibility(View.GONE);
                                    stateTv.setText("约会完成");
                                    statePointIv.setImageResource(R.mipmap.ic_order_dated);
                                }

                                // Maps the order type code to a label. An unknown code leaves the
                                // label empty.
                                String t = "";
                                if (homeOrderForm.getOrderType().equals("aboumeal")) {
                                    t = "约吃饭";
                                } else if (homeOrderForm.getOrderType().equals("aboutea")) {
                                    t = "约喝茶";
                                } else if (homeOrderForm.getOrderType().equals("aboucoffee")) {
                                    t = "约咖啡";
                                } else if (homeOrderForm.getOrderType().equals("abousing")) {
                                    t = "约唱歌";
                                } else if (homeOrderForm.getOrderType().equals("aboumovie")) {
                                    t = "约电影";
                                }
                                orderTypeTv.setText(t);
                                // Fills one evaluation slot per entry and makes the unused slots
                                // INVISIBLE. With 2 entries, eva1 and eva2 get text and eva3 and
                                // eva4 are hidden. A size of 0 or more than 4 matches no branch
                                // and changes none of the four views.
                                if (evaluateList.size() == 1) {
                                    eva1Tv.setText(evaluateList.get(0).getContent());
                                    eva2Tv.setVisibility(View.INVISIBLE);
                                    eva3Tv.setVisibility(View.INVISIBLE);
                                    eva4Tv.setVisibility(View.INVISIBLE);
                                } else if (evaluateList.size() == 2) {
                                    eva1Tv.setText(evaluateList.get(0).getContent());
                                    eva2Tv.setText(evaluateList.get(1).getContent());
                                    eva3Tv.setVisibility(View.INVISIBLE);
                                    eva4Tv.setVisibility(View.INVISIBLE);
                                } else if (evaluateList.size() == 3) {
                                    eva1Tv.setText(evaluateList.get(0).getContent());
                                    eva2Tv.setText(evaluateList.get(1).getContent());
                                    eva3Tv.setText(evaluateList.get(2).getContent());
                                    eva4Tv.setVisibility(View.INVISIBLE);
                                } else if (evaluateList.size() == 4) {
                                    eva1Tv.setText(evaluateList.get(0).getContent());
                                    eva2Tv.setText(evaluateList.get(1).getContent());
                                    eva3Tv.setText(evaluateList.get(2).getContent());
                                    eva4Tv.setText(evaluateList.get(3).getContent());
                                }
                                // The score, the time range joined from the begin and end times,
                                // and the address are copied straight from the order form.
                                markTv.setText(homeOrderForm.getAnchorScore());
                                timeTv.setText(homeOrderForm.getBeginTime() + " 至 " + homeOrderForm.getEndTime());
                                locationTv.setText(homeOrderForm.getAddress());
                                // The listener is replaced on each home refresh, so the chat
                                // button always opens the anchor of the latest order.
                                messageLayout2.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        RongIM.getInstance().startPrivateChat(mActivity, "a" + homeOrderForm.getAnchorId(), homeOrderForm.getNickName());
                                    }
                                });
                                // Per-conversation unread count for this anchor. For example 150
                                // shows "99+", 7 shows "7", and 0 hides the badge.
                                int unreadCount = RongIM.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, "a" + homeOrderForm.getAnchorId());

                                if (unreadCount >= 100) {
                                    messageNum2.setVisibility(View.VISIBLE);
                                    messageNum2.setText("99+");
                                } else if (unreadCount > 0 && unreadCount < 100) {
                                    messageNum2.setVisibility(View.VISIBLE);
                                    messageNum2.setText(String.valueOf(unreadCount));
                                } else {
                                    messageNum2.setVisibility(View.GONE);
                                }
                            } else {
                                // Also reached when the form exists but its state is not one of
                                // the three card states.
                                orderLayout.setVisibility(View.GONE);
                                startTv.setVisibility(View.VISIBLE);
                            }

                        } else {
                            orderLayout.setVisibility(View.GONE);
                            startTv.setVisibility(View.VISIBLE);
                        }
                        // Clears the map before adding markers again, so repeated refreshes don't
                        // stack duplicates of the same anchors.
                        aMap.clear();
                        List<Order.AnchorList> anchorList = order.getAnchorList();
                        // One marker per anchor. latLng and view are final so that the
                        // asynchronous image callback of each iteration places its own avatar at
                        // its own position.
                        for (int i = 0; i < anchorList.size(); i++) {
                            final LatLng latLng = new LatLng(anchorList.get(i).getLatitude(), anchorList.get(i).getLongitude());


                            // Inflated with no parent: the view is never shown on screen, only
                            // turned into a bitmap for the marker icon.
                            final View view = mInflater.inflate(R.layout.map_pop_view, null);
                            final CircleImageView imageView = (CircleImageView) view.findViewById(R.id.photo);
                            // The marker is added only inside onResourceReady, so it appears once
                            // the avatar has loaded, and an anchor whose image never arrives gets
                            // no marker.
                            Glide.with(mActivity).load(anchorList.get(i).getAvatarUrl()).into(new GlideDrawableImageViewTarget(imageView) {
                                @Override
                                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                                    imageView.setImageDrawable(resource);
                                    MarkerOptions markerOptions = new MarkerOptions(); // 设置marker
                                    markerOptions.position(latLng);
                                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getViewBitmap(view)));
                                    aMap.addMarker(markerOptions);
                                }
                            });

                        }
                    } else {
                        result.printErrorMsg();
                    }
                }
            });
        }
    }

    /**
     * Renders a detached view into a Bitmap for use as a marker icon: it measures the view to its
     * natural size, lays it out at the origin, draws it into the drawing cache and passes that
     * cache through Bitmap.createBitmap.
     */
    public Bitmap getViewBitmap(View addViewContent) {
        addViewContent.setDrawingCacheEnabled(true);

        // UNSPECIFIED in both directions lets the layout choose its own size. A view that was
        // never attached is 0 by 0 without this measure and layout, and its drawing cache would be
        // empty.
        addViewContent.measure(View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        addViewContent.layout(0, 0, addViewContent.getMeasuredWidth(), addViewContent.getMeasuredHeight());

        addViewContent.buildDrawingCache();
        Bitmap cacheBitmap = addViewContent.getDrawingCache();
        return Bitmap.createBitmap(cacheBitmap);
    }

    /**
     * 初始化AMap对象
     */
    private void initMapView() {
        // aMap must be assigned first, because readMapData and every setting below dereference it.
        if (aMap == null) {
            aMap = mapView.getMap();
        }
        readMapData();
        UiSettings uiSettings = aMap.getUiSettings();

        // Built-in map controls are switched off; recentring is done by the refresh button
        // (locateIv) and the camera moves coded in this class.
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setScaleControlsEnabled(false);
        uiSettings.setLogoPosition(0);

        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();
        // With this mode the location dot follows the device but the camera is not re-centred on
        // it. The camera moves only on the first fix and on a locate tap after a pan.
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER);

        myLocationStyle.showMyLocation(true);
        // The location dot is refreshed every 1000 ms.
        myLocationStyle.interval(1000);
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_my_location));
        // Alpha 0 on both the stroke and the fill makes the accuracy circle around the dot
        // invisible.
        myLocationStyle.strokeColor(Color.argb(0, 0, 0, 0));// 设置圆形的边框颜色
        myLocationStyle.radiusFillColor(Color.argb(0, 0, 0, 0));// 设置圆形的填充颜色
        // Lets a manual pan clear isMapCenter.
        aMap.setOnMapTouchListener(onMapTouchListener);
        aMap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style
        aMap.setMyLocationEnabled(true);

        // A separate location client from the map's own dot. Its fixes reach locationListener,
        // which drives the first camera move and the home request.
        mlocationClient = new AMapLocationClient(mActivity);
        //初始化定位参数
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        //设置定位监听
        mlocationClient.setLocationListener(locationListener);

        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mlocationClient.setLocationOption(mLocationOption);
        // Fixes from here on go to locationListener, until onDestroy destroys the client.
        mlocationClient.startLocation();
    }

    /**
     * Builds the filter popup's default window of now to now plus three hours, loads the type
     * picker and sets up the drawer. It runs once, from onCreate.
     */
    private void initView() {
        siftPopupWindow = new SiftPopupWindow(mActivity);
        Date selectedDate = new Date(System.currentTimeMillis());

        // Calendar.set with year, month, day, hour and minute leaves the current seconds in place.
        // Calendar is lenient, so the end at 22:30 becomes 01:30 on the next day.
        Calendar selectedDate2 = Calendar.getInstance();

        Calendar startDate = Calendar.getInstance();
        startDate.set(selectedDate2.get(Calendar.YEAR), selectedDate2.get(Calendar.MONTH), selectedDate2.get(Calendar.DATE), selectedDate2.get(Calendar.HOUR_OF_DAY), selectedDate2.get(Calendar.MINUTE));
        Date starTime = startDate.getTime();

        Calendar endDate = Calendar.getInstance();
        endDate.set(selectedDate2.get(Calendar.YEAR), selectedDate2.get(Calendar.MONTH), selectedDate2.get(Calendar.DATE), selectedDate2.get(Calendar.HOUR_OF_DAY) + 3, selectedDate2.get(Calendar.MINUTE));
        Date endTime = endDate.getTime();

        /***时间日期格式化**/
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
        // Two formats: the popup shows MM-dd HH:mm, while start and end keep the full yyyy-MM-dd
        // HH:mm:ss form that goes into the order request.
        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        start = sdf2.format(starTime);
        siftPopupWindow.setStartTime(sdf.format(starTime));
        end = sdf2.format(endTime);
        siftPopupWindow.setEndTime(sdf.format(endTime));

        //滚动的条形组件
        //数据的装载
        ArrayList<String> stringList = new ArrayList<>(Arrays.asList(what));
        // Loads the picker from what; its rows' positions are what the selection listener indexes
        // into what2 with.
        scrollPicker.setData(stringList);
        //设置字体颜色
        scrollPicker.setColor(Color.BLACK, Color.GRAY);

        // orderType changes only when the user scrolls the picker. Until then it keeps its initial
        // value.
        scrollPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                orderType = what2[position];
            }
        });
        // On every slide step mainLayout is laid out from the drawer's right edge to that edge
        // plus the display width, so the content is pushed aside rather than covered.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                final WindowManager m = (WindowManager) MainActivity.this.getSystemService(Context.WINDOW_SERVICE);
                final Display d = m.getDefaultDisplay();
                mainLayout.layout(dragLayout.getRight(), 0, dragLayout.getRight() + d.getWidth(), d.getHeight());
            }

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        // Widens the swipe area that opens the drawer to at least 15% of the screen width.
        setDrawerLeftEdgeSize(this, drawerLayout, 0.15f);

    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate: the unread observer, the map, the location
        // client and the "refresh" receiver.
        super.onDestroy();
        RongIM.getInstance().removeUnReadMessageCountChangedObserver(this);
        mapView.onDestroy();
        if (mlocationClient != null) {
            mlocationClient.onDestroy();
        }
        unregisterReceiver(myReceiver);
    }

    /**
     * initInfo runs on every resume, so returning from the order, payment or settings screens
     * refreshes the profile and the order card.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
        initInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    /*地图*/
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwarded so the MapView can save its own state with the activity.
        mapView.onSaveInstanceState(outState);
    }

    /**
     * A single listener for all the buttons, which dispatches by comparing the clicked view's
     * identity with each field.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == mineIv) {
                drawerLayout.openDrawer(Gravity.START);
            } else if (v == dateTv) {
                startActivity(new Intent(mActivity, DateActivity.class));
            } else if (v == settingTv) {
                startActivity(new Intent(mActivity, SettingActivity.class));
            } else if (v == recommendCodeTv) {
                // The invite-code screen opens when the profile isn't loaded or has no employee
                // number. Otherwise a toast says a code is already bound.
                if (user == null || user.getEmployeeNo() == null) {
                    startActivity(new Intent(mActivity, RecommendCodeActivity.class));
                } else {
                    PrintUtil.toastMakeText("已绑定邀请码");
                }
            } else if (v == recommendTv) {
                Intent intent = new Intent(mActivity, RecommendActivity.class);
                intent.putExtra("flag", 2);
                startActivity(intent);
            } else if (v == accountTv) {
                startActivity(new Intent(mActivity, AccountActivity.class));
            } else if (v == startTv) {

                // Starting an order needs the profile. Without it the user gets a network toast
                // and a reload, so the next tap can proceed.
                if (user != null) {

                    // Deposit checks come first: "n" and "z" each lead to a prompt for
                    // PerformanceActivity, and no order is started. Any other value, including
                    // null, goes on to the order checks.
                    if (user.getIsSecurity() != null && user.getIsSecurity().equals("n")) {
                        orderTipDialog.setTitleAndConfirmNameListener("您还没有充值履约金，为了不影响您的约会，请尽快支付!", "去支付", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(mActivity, PerformanceActivity.class));
                            }
                        });
                        orderTipDialog.show();
                    } else if (user.getIsSecurity() != null && user.getIsSecurity().equals("z")) {
                        orderTipDialog.setTitleAndConfirmNameListener("您的履约金不足，为了不影响您的约会，请尽快支付!", "去支付", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity(new Intent(mActivity, PerformanceActivity.class));
                            }
                        });
                        orderTipDialog.show();
                    } else {
                        // order is null before the first home response. In that case, and when
                        // there is no current order form, the popup opens straight away.
                        if (order != null && order.getHomeOrderForm() != null) {
                            Order.HomeOrderForm homeOrderForm = order.getHomeOrderForm();
                            if (homeOrderForm.getOrderState().equals("uporder")) {
                                orderTipDialog.setTitleAndConfirmNameListener("您有一个订单，是否立即进入？", "进入", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mActivity, DispatchActivity.class);
                                        intent.putExtra("orderNo", orderNo);
                                        startActivity(intent);
                                    }
                                });
                                orderTipDialog.show();
                            } else if (homeOrderForm.getOrderState().equals("haveorder")) {
                                orderTipDialog.setTitleAndConfirmNameListener("您有一个订单，是否立即进入？", "进入", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(mActivity, TargetActivity.class);
                                        intent.putExtra("orderNo", orderNo);
                                        startActivity(intent);
                                    }
                                });
                                orderTipDialog.show();
                            } else {
                                // Reached for every state other than "uporder" and "haveorder",
                                // including the three card states.
                                createOrder();
                            }
                        } else {
                            createOrder();
                        }

                    }
                } else {
                    PrintUtil.toastMakeText("网络异常");
                    initInfo();
                }


            } else if (v == giftTv) {
                // Fetches the update data again only to read its is_show flag, which is passed to
                // GiftActivity together with orderNo.
                waitDialog.show();
                UserBo.update(new NewResultCallBack() {
                    @Override
                    public void onResultSuccess(int what, Result result) {
                        if (result.isSuccess()) {
                            InitAppEntity initAppEntity = result.getObj(InitAppEntity.class);
                            Intent intent = new Intent(mActivity, GiftActivity.class);
                            intent.putExtra("orderNo", orderNo);
                            intent.putExtra("is_show", initAppEntity.getIs_show());
                            startActivity(intent);
                        } else {
                            result.printErrorMsg();
                        }
                        waitDialog.dismiss();
                    }
                });
            } else if (v == locateIv) {
                // Moves the camera back to the last fix at zoom 17 only after a manual pan; the
                // home data is reloaded whenever a fix exists.
                if (myLocation != null) {
                    if (!isMapCenter) {
                        isMapCenter = true;
                        LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                    }
                    initData(myLocation.getLatitude(), myLocation.getLongitude());
                }
                initInfo();
            } else if (v == messageLayout) {
                startActivity(new Intent(mActivity, ConversationListActivity.class));
            } else if (v == cancelTv) {
                // The cancel button is visible only in the "hasorder" card, which requires a
                // current order form, so the order number is read from it. A successful cancel
                // reloads everything through initInfo.
                orderTipDialog.setTitleAndConfirmNameListener("确定不想去了?", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitDialog.show();
                        OrderBo.cancelOrder(order.getHomeOrderForm().getOrderNo(), new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()) {
                                    PrintUtil.toastMakeText("订单取消成功");
                                    initInfo();
                                } else {
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                    }
                });
                orderTipDialog.show();
            } else if (v == helpTv) {
                Intent intent = new Intent(mActivity, TextActivity.class);
                intent.putExtra("flag", 3);
                startActivity(intent);
            } else if (v == call) {
                // ACTION_DIAL only opens the dialer with the number filled in, so unlike the
                // support call it needs no runtime permission.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:" + mobile));
                startActivity(intent);
            } else if (v == service) {
                // The support call goes through a confirmation and then a runtime CALL_PHONE
                // request with code 11, whose outcome arrives at listener.
                orderTipDialog.setTitleAndConfirmNameListener("客服电话\n4001234567", "呼叫", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AndPermission.with(mActivity)
                                .requestCode(11)
                                .permission(Manifest.permission.CALL_PHONE)
                                .callback(listener)
                                .start();
                    }
                });
                orderTipDialog.show();
            }
        }
    };


    /**
     * Handles the outcome of the CALL_PHONE request. Only request code 11 is acted on in either
     * callback.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            // 权限申请成功回调。

            // 这里的requestCode就是申请时设置的requestCode。
            // 和onActivityResult()的requestCode一样，用来区分多个不同的请求。
            if (requestCode == 11) {
                Intent intent2 = new Intent(Intent.ACTION_CALL, Uri.parse("tel:4001234567"));
                // ACTION_CALL places the call directly and requires CALL_PHONE, so permission is
                // checked again here and the method returns silently if it is still not granted.
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                startActivity(intent2);
            }
        }

        // The settings dialog appears only when the permission is permanently denied. An ordinary
        // denial does nothing further.
        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调。
            String title = "";
            String message = "";
            if (requestCode == 11) {
                title = "电话权限申请失败";
                message = "您拒绝了我们必要的电话权限，不能联系客服，请在设置中授权！";
            }
            // 用户勾选了不再提示。
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                AndPermission.defaultSettingDialog(mActivity, 11)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("好，去设置")
                        .show();
            }

        }
    };

    /**
     * Error code 0 is the location SDK's success code: only such fixes update myLocation. Failures
     * are logged with their code and info.
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            //定位成功回调信息，设置相关消息
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    myLocation = aMapLocation;
                    LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                    // The flag is cleared before anything else, so later fixes never move the
                    // camera again or overwrite a location the user picked in LocationActivity.
                    if (isFirst) {
                        isFirst = false;
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
                        cityTv.setText(myLocation.getCity());
                        // Seeds the order location from this first fix. A LocationActivity result
                        // replaces it later.
                        longitude = String.valueOf(aMapLocation.getLongitude());
                        latitude = String.valueOf(aMapLocation.getLatitude());
                        address = aMapLocation.getAddress();
                        // This is the first home request; from then on initInfo and the locate
                        // button repeat it.
                        initData(latLng.latitude, latLng.longitude);
                    }
                } else {
                    PrintUtil.log("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:"
                            + aMapLocation.getErrorInfo());
                }
            }
        }
    };
    /**
     * Marks the map as no longer centred after a touch gesture ends with one pointer down.
     */
    private AMap.OnMapTouchListener onMapTouchListener = new AMap.OnMapTouchListener() {
        @Override
        public void onTouch(MotionEvent motionEvent) {
            int action = motionEvent.getAction();
            // ACTION_UP with a pointer count of 1 is the last finger leaving the screen.
            if (action == MotionEvent.ACTION_UP && motionEvent.getPointerCount() == 1) {
                CameraPosition cameraPosition = aMap.getCameraPosition();
                LatLng target = cameraPosition.target;//返回值LatLng即我们想要的坐标值
                isMapCenter = false;

            }
        }
    };

    /**
     * Set by the first back press and cleared again 2000 ms later. A second press while it is set
     * exits.
     */
    private boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 ignores the auto-repeat of a held key, so only separate presses
        // count toward the double-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // The second press within the window finishes every activity through ActivityManager,
            // not just this one.
            if (isExit) {
                ActivityManager.getActivity().finishAll();
            } else {
                isExit = true;
                PrintUtil.toastMakeText(mActivity, "再按一次,退出应用");
                // The Handler is created on the thread that handles the key, so the reset runs
                // there 2 seconds later.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        isExit = false;
                    }
                }, 2000);
            }
            // Returning true consumes the back key, so the default finish never runs for it.
            return true;
        }
        // Other keys, and repeated back events, keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    // 将资源中的地图样式文件复制到应用目录并启用自定义样式
    private void readMapData() {
        // The style is loaded from a file path, so the asset is written as a file under the app's
        // files directory before it is used.
        String styleName = "mystyle_sdk.data";
        String filePath = null;
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            // The whole asset is read into one buffer sized by available().
            inputStream = getAssets().open(styleName);

            byte[] b = new byte[inputStream.available()];
            inputStream.read(b);
            filePath = this.getFilesDir().getAbsolutePath();
            File file = new File(filePath + "/" + styleName);
            // Any earlier copy is deleted and the file is recreated, so the style on disk is
            // rewritten from the asset on every launch.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            outputStream = new FileOutputStream(file);
            outputStream.write(b);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Runs after the try block whether or not the copy succeeded, and aMap must already be
        // set, which initMapView guarantees.
        aMap.setCustomMapStylePath(filePath + "/" + styleName);
        aMap.setMapCustomEnable(true);
    }

    //方法在oncreate中调用
    private void setDrawerLeftEdgeSize(Activity activity, DrawerLayout drawerLayout, float displayWidthPercentage) {
        // Widens the drawer's left swipe area by reaching through reflection into DrawerLayout's
        // mLeftDragger and its ViewDragHelper's mEdgeSize. If those fields are missing or
        // inaccessible, the exception is logged and the default edge stays.
        if (activity == null || drawerLayout == null) return;
        try {
            // 找到 ViewDragHelper 并设置 Accessible 为true
            Field leftDraggerField = drawerLayout.getClass().getDeclaredField("mLeftDragger");
            leftDraggerField.setAccessible(true);
            ViewDragHelper leftDragger = (ViewDragHelper) leftDraggerField.get(drawerLayout);

            // 找到 edgeSizeField 并设置 Accessible 为true
            Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
            edgeSizeField.setAccessible(true);
            int edgeSize = edgeSizeField.getInt(leftDragger);

            // 设置新的边缘大小
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Math.max means the edge only ever grows: on a 1080 px wide screen with 0.15, it
            // becomes 162 px unless the default was already wider.
            edgeSizeField.setInt(leftDragger, Math.max(edgeSize, (int) (dm.widthPixels * displayWidthPercentage)));
            //控制可滑开的区域
        } catch (NoSuchFieldException e) {
            Log.e("NoSuchFieldException", e.getMessage().toString());
        } catch (IllegalArgumentException e) {
            Log.e("IllegalArgumentException", e.getMessage().toString());
        } catch (IllegalAccessException e) {
            Log.e("IllegalAccessException", e.getMessage().toString());
        }
    }

    /**
     * Shows the filter popup and attaches its listeners again on every call. Type and location
     * open screens whose results come back in onActivityResult. The time buttons switch to the
     * picker. The start button sends the order from the shared fields.
     */
    private void createOrder() {
        siftPopupWindow.showAtLocation(startTv, Gravity.BOTTOM, 0, 0);
        siftPopupWindow.setTypeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CirclePickActivity.class);
                intent.putExtra("flag", 4);
                intent.putExtra("type", siftPopupWindow.getType());
                intent.putExtra("back", "yes");
                // Request code 4 pairs with the type branch of onActivityResult.
                startActivityForResult(intent, 4);
            }
        });

        siftPopupWindow.setLocationListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, LocationActivity.class);
                intent.putExtra("create", "y");
                // Request code 1 pairs with the location branch of onActivityResult, which
                // replaces longitude, latitude and address.
                startActivityForResult(intent, 1);
            }
        });

        siftPopupWindow.setStartTimeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed while the picker is open; the picker's dismiss listener
                // shows it again.
                initCustomTimePicker(1);
                siftPopupWindow.dismiss();
            }
        });

        siftPopupWindow.setEndTimeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initCustomTimePicker(2);
                siftPopupWindow.dismiss();
            }
        });
        siftPopupWindow.setStartListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                waitDialog.show();
                // Sends the popup's sex, age range and setProfession value, together with the
                // activity's location strings, start, end and orderType as they are at the moment
                // of the tap.
                OrderBo.createOrder(siftPopupWindow.getSex(), siftPopupWindow.getBeginAge(), siftPopupWindow.getEndAge(), siftPopupWindow.setProfession(),
                        longitude, latitude, address, start, end, orderType, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()) {
                                    PrintUtil.toastMakeText("创建订单成功");
                                    siftPopupWindow.dismiss();
                                    Intent intent = new Intent(mActivity, DispatchActivity.class);
                                    // On success result.getData() is used as the new order's
                                    // number for DispatchActivity.
                                    intent.putExtra("orderNo", result.getData());
                                    startActivity(intent);
                                } else {
                                    // Two specific retCodes get fixed toasts, and any other
                                    // failure falls back to printErrorMsg. The popup stays open on
                                    // failure, so the user can adjust and retry.
                                    if (result.getRetCode().equals("60001")) {
                                        PrintUtil.toastMakeText("未支付履约金或履约金不足");
                                    } else if (result.getRetCode().equals("20001")) {
                                        PrintUtil.toastMakeText("存在进行中的订单,无法约单");
                                    } else {
                                        result.printErrorMsg();
                                    }
                                }
                                waitDialog.dismiss();
                            }
                        });
            }
        });

    }

    /**
     * Only RESULT_OK results are handled; a cancelled pick leaves the popup and the fields as they
     * were.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == 4) {
                // Turns the picked type code into the popup's label. An unknown code leaves the
                // previous label in place.
                String type = data.getStringExtra("type");
                if (type.equals("student")) {
                    siftPopupWindow.setType("学生");
                } else if (type.equals("onlinecelebrity")) {
                    siftPopupWindow.setType("网红");
                } else if (type.equals("workingwomen")) {
                    siftPopupWindow.setType("在职白领");
                } else if (type.equals("stars")) {
                    siftPopupWindow.setType("明星");
                } else if (type.equals("all")) {
                    siftPopupWindow.setType("全部");
                }

            } else if (requestCode == 1) {
                // Replaces the location that the next order request will send and shows the new
                // address in the popup.
                longitude = data.getStringExtra("longitude");
                latitude = data.getStringExtra("latitude");
                address = data.getStringExtra("address");
                siftPopupWindow.setLocation(address);
            }
        }
    }

    /**
     * Opens a picker limited to the next seven days. flag 1 writes the start time and any other
     * value writes the end time, each in both the short popup format and the full request format.
     */
    private void initCustomTimePicker(final int flag) {
        //时间选择器
        Calendar selectedDate2 = Calendar.getInstance();

        Calendar startDate = Calendar.getInstance();
        startDate.set(selectedDate2.get(Calendar.YEAR), selectedDate2.get(Calendar.MONTH), selectedDate2.get(Calendar.DATE), selectedDate2.get(Calendar.HOUR_OF_DAY), selectedDate2.get(Calendar.MINUTE));

        Calendar endDate = Calendar.getInstance();
        // DATE + 7 rolls over through the lenient Calendar, so day 28 of a 30-day month becomes
        // the 5th of the next month.
        endDate.set(selectedDate2.get(Calendar.YEAR), selectedDate2.get(Calendar.MONTH), selectedDate2.get(Calendar.DATE) + 7, selectedDate2.get(Calendar.HOUR_OF_DAY), selectedDate2.get(Calendar.MINUTE));

        timePickerView = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                // Same two formats as initView: short for the popup label, full for the start or
                // end field.
                SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                if (flag == 1) {
                    siftPopupWindow.setStartTime(sdf.format(date));
                    start = sdf2.format(date);
                } else {
                    siftPopupWindow.setEndTime(sdf.format(date));
                    end = sdf2.format(date);
                }

            }
        })
                .setDate(selectedDate2)
                .setRangDate(startDate, endDate)
                .setLayoutRes(R.layout.pop_date, new CustomListener() {

                    @Override
                    public void customLayout(View v) {
                        LinearLayout tvSubmit = (LinearLayout) v.findViewById(R.id.confirm);
                        ImageView ivCancel = (ImageView) v.findViewById(R.id.close);
                        tvSubmit.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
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
                .setLabel("年", "月", "日", "时", "分", "秒")
                .isCenterLabel(false)
                .setDividerColor(getResources().getColor(R.color.colorPrimary))
                .build();
        // Shown before the dismiss listener is attached. The listener still runs on any later
        // dismiss, whether by confirm, close or outside touch.
        timePickerView.show();
        // Every dismissal, confirmed or not, brings the filter popup back so the user returns to
        // the order form.
        timePickerView.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(Object o) {
                siftPopupWindow.showAtLocation(startTv, Gravity.BOTTOM, 0, 0);
            }
        });
    }

    /**
     * Receives the total private unread count. For example 42 shows "42", 120 shows "99+" on both
     * badges, and 0 hides the header badge.
     */
    @Override
    public void onCountChanged(int count) {
        if (count > 0 && count < 100) {
            messageNum.setVisibility(View.VISIBLE);
            messageNum.setText(String.valueOf(count));
        } else if (count >= 100) {
            messageNum.setVisibility(View.VISIBLE);
            messageNum.setText("99+");

            messageNum2.setVisibility(View.VISIBLE);
            messageNum2.setText("99+");
        } else {
            messageNum.setVisibility(View.GONE);
        }
    }

    /**
     * Any broadcast with action "refresh" reloads the profile and home data.
     */
    private BroadcastReceiver myReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initInfo();
        }
    };
    /**
     * Looks up this app's own PackageInfo, whose versionName feeds the update check. On any
     * exception it prints the stack trace and returns null.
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
