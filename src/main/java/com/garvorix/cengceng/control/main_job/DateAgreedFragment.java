/*
 * Shows the agreed dates as a paged list of "hasorder" orders fetched through OrderBo, one row per
 * Order. initData reloads page 0 and replaces the whole list, while loadMoreCallBack appends later
 * pages as the list scrolls; both share dateList, pageNum and the single adapter. Each row shows
 * the other user's avatar and nick name, the date type, up to four evaluations, the score, the
 * time span, the place and an unread-message badge from RongIM. Row buttons start the date using
 * the last location kept in bundle, cancel it and reload, open a private chat, or open the dialer.
 * The location bundle survives recreation through the saved state.
 */
package com.garvorix.cengceng.control.main_job;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alranex.android.geek.GeekFragment;
import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.alranex.android.geek.view.listener.LoadMoreListener;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.view.ListViewHelper;
import com.garvorix.cengceng.view.RoundImageView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class DateAgreedFragment extends GeekFragment {

    /**
     * Container handed to ListViewHelper.checkEmptyView together with the row count.
     */
    @FindViewById(id = R.id.parent)
    private RelativeLayout parent;
    @FindViewById(id = R.id.swipe)
    private SwipeRefreshLayout swipeRefreshLayout;
    @FindViewById(id = R.id.listview)
    private ListView listView;
    /**
     * Backing data for the adapter. initData replaces the object and loadMore appends to it, which
     * works because the adapter reads this field on every call instead of keeping its own
     * reference.
     */
    private List<Order> dateList = new ArrayList<>();
    /**
     * One dialog shared by the confirm and cancel buttons of every row; each click sets its title
     * and button action before showing it.
     */
    private OrderTipDialog orderTipDialog;
    /**
     * Index of the next page to request. initData sets it when page 0 arrives, and it goes up only
     * when a request returns at least one row.
     */
    private int pageNum = 0;
    private WaitDialog waitDialog;
    /**
     * Location with "longitude", "latitude" and "address" keys, read only when a start is
     * confirmed; null until setArguments or the saved state supplies it.
     */
    private Bundle bundle;
    /**
     * Copied from bundle on each confirm and kept afterwards. Because getDouble returns a
     * primitive that is boxed here, any bundle, even one lacking the key, leaves longitude
     * non-null (0.0 when the key is absent).
     */
    private Double longitude;
    private Double latitude;
    private String address;
    /**
     * Request code matched in listener; onFailed also passes it to the settings dialog.
     */
    private static final int PERMISSION_CODE_CALL_PHONE = 12;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A hint that arrives before the view exists only records isVisible; lazyLoad then waits
        // for isPrepared, and onActivityCreated does the load.
        if (getUserVisibleHint()) {
            isVisible = true;
            lazyLoad();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The location never reaches the arguments (see setArguments), so a page the system
        // recreates takes the last one from its saved state.
        if (bundle == null && savedInstanceState != null) {
            bundle = savedInstanceState.getBundle("location");
        }
        // Runs after onCreateView, which has already called initData, so a page that is visible at
        // this point sends a second page-0 request through lazyLoad.
        isPrepared = true;
        lazyLoad();
    }

    /**
     * Both flags must be true for lazyLoad to load. isVisible follows the user-visible hint;
     * isPrepared turns true once in onActivityCreated and is never cleared here.
     */
    protected boolean isVisible;
    private boolean isPrepared;


    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        PrintUtil.log("TAG", getClass().getName() + "->" + "initData()");
        initData();
    }

    /**
     * Empty: nothing is paused or torn down when the page is hidden.
     */
    protected void onInvisible() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list and refresh layout are used right after this call, so they must be bound by the
        // time it returns.
        View view = setContentView(inflater, R.layout.job_fragment_date_agreed, container, false);
        LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
        listView.setOnScrollListener(loadMoreListener);
        listView.setAdapter(adapter);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        // Created before initData below, because initData shows waitDialog at once and would
        // otherwise hit a null field.
        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);
        initData();
        return view;
    }


    /**
     * Always asks for page 0, whether called on creation, on becoming visible, on pull-to-refresh
     * or after a cancel. The wait dialog and the refresh spinner are cleared on success and on
     * failure alike; a failure keeps the rows already shown.
     */
    public void initData() {
        waitDialog.show();
        OrderBo.orderList(0, "hasorder", new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    // The new list object replaces the old one, so rows appended by earlier
                    // load-mores are dropped. Null becomes an empty list so getCount and the
                    // empty-view check never see null.
                    dateList = result.getListObj(Order.class);
                    if (dateList == null) {
                        dateList = new ArrayList<>();
                    }
                    ListViewHelper.checkEmptyView(mActivity, dateList.size(), parent);
                    // An empty first page leaves pageNum at 0, so the next load-more asks for
                    // page 0 again. Set only when page 0 arrives: a failed refresh keeps the list
                    // and its next page, and two loads in flight both leave page 1 next.
                    pageNum = dateList.size() > 0 ? 1 : 0;
                    adapter.notifyDataSetChanged();
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
                // Only pull-to-refresh turns the spinner on; the check leaves the other callers
                // alone.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });


    }


    /**
     * Reads dateList by position on every call and keeps one ViewHolder per row view, reused when
     * the ListView recycles it.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return dateList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // Only a newly inflated view gets a ViewHolder, and with it the click handlers; a
            // recycled view keeps both.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_dated, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // A null avatar URL sets the placeholder directly; otherwise GeekBitmap loads the URL
            // with the same placeholder as fallback.
            if (dateList.get(i).getAvatarUrl() == null) {
                viewHolder.head.setImageResource(R.mipmap.ic_nohead);
            } else {
                GeekBitmap.display(mActivity, viewHolder.head, dateList.get(i).getAvatarUrl(), R.mipmap.ic_nohead);
            }
            viewHolder.name.setText(dateList.get(i).getNickName());
            // The handlers in ViewHolder are made once per row view and read this tag when
            // clicked, so they act on whatever item the view shows now. Example: a view first
            // bound to position 2 and recycled for position 7 carries tag 7, so its cancel button
            // cancels dateList.get(7).
            viewHolder.name.setTag(i);

            String t = "";
            // Any order type code not matched below leaves the label empty, which also clears text
            // left by a recycled row.
            if (dateList.get(i).getOrderType().equals("aboumeal")) {
                t = "约吃饭";
            } else if (dateList.get(i).getOrderType().equals("aboutea")) {
                t = "约喝茶";
            } else if (dateList.get(i).getOrderType().equals("aboucoffee")) {
                t = "约咖啡";
            } else if (dateList.get(i).getOrderType().equals("abousing")) {
                t = "约唱歌";
            } else if (dateList.get(i).getOrderType().equals("aboumovie")) {
                t = "约电影";
            }
            viewHolder.type.setText(t);
            List<Order.EvaluateList> evaluateList = dateList.get(i).getOrderEvaluateList();
            // recycled rows may have hidden labels from a previous item
            viewHolder.eva1.setVisibility(View.VISIBLE);
            viewHolder.eva2.setVisibility(View.VISIBLE);
            viewHolder.eva3.setVisibility(View.VISIBLE);
            viewHolder.eva4.setVisibility(View.VISIBLE);
            // The first four evaluations are written to the labels. Each size hides the labels it
            // does not fill.
            if (evaluateList.size() == 1) {
                viewHolder.eva1.setText(evaluateList.get(0).getContent());
                viewHolder.eva2.setVisibility(View.INVISIBLE);
                viewHolder.eva3.setVisibility(View.INVISIBLE);
                viewHolder.eva4.setVisibility(View.INVISIBLE);
            } else if (evaluateList.size() == 2) {
                viewHolder.eva1.setText(evaluateList.get(0).getContent());
                viewHolder.eva2.setText(evaluateList.get(1).getContent());
                viewHolder.eva3.setVisibility(View.INVISIBLE);
                viewHolder.eva4.setVisibility(View.INVISIBLE);
            } else if (evaluateList.size() == 3) {
                viewHolder.eva1.setText(evaluateList.get(0).getContent());
                viewHolder.eva2.setText(evaluateList.get(1).getContent());
                viewHolder.eva3.setText(evaluateList.get(2).getContent());
                viewHolder.eva4.setVisibility(View.INVISIBLE);
            } else if (evaluateList.size() >= 4) {
                // Four or more: five evaluations fill all four labels and the fifth is not shown.
                viewHolder.eva1.setText(evaluateList.get(0).getContent());
                viewHolder.eva2.setText(evaluateList.get(1).getContent());
                viewHolder.eva3.setText(evaluateList.get(2).getContent());
                viewHolder.eva4.setText(evaluateList.get(3).getContent());
            } else {
                // Reached only for an empty evaluation list. Labels are hidden with INVISIBLE, not
                // GONE, so they keep their space in the row.
                viewHolder.eva1.setVisibility(View.INVISIBLE);
                viewHolder.eva2.setVisibility(View.INVISIBLE);
                viewHolder.eva3.setVisibility(View.INVISIBLE);
                viewHolder.eva4.setVisibility(View.INVISIBLE);
            }
            viewHolder.mark.setText(dateList.get(i).getScore());
            viewHolder.time.setText(dateList.get(i).getBeginTime() + " 至 " + dateList.get(i).getEndTime());
            viewHolder.location.setText(dateList.get(i).getAddress());
            // The target id is "u" plus the user id, the same id messageLayout opens a chat with,
            // so the badge counts the messages of that chat.
            int unreadCount = RongIM.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, "u" + dateList.get(i).getUserId());
            // Example: 7 unread shows "7", 150 shows "99+", and 0 hides the badge.
            if (unreadCount > 0 && unreadCount < 100) {
                viewHolder.messageNum.setVisibility(View.VISIBLE);
                viewHolder.messageNum.setText(String.valueOf(unreadCount));
            } else if (unreadCount >= 100) {
                viewHolder.messageNum.setVisibility(View.VISIBLE);
                viewHolder.messageNum.setText("99+");
            } else {
                viewHolder.messageNum.setVisibility(View.GONE);
            }
            return view;
        }

        // Looks up the row's views once and attaches click handlers that find their item through
        // name's tag.
        class ViewHolder {
            RoundImageView head;
            TextView type, name, eva1, eva2, eva3, eva4, time, mark, messageNum, location, confirm, cancel;
            View messageLayout;
            ImageView call;

            public ViewHolder(View view) {
                head = view.findViewById(R.id.head);
                type = view.findViewById(R.id.type);
                name = view.findViewById(R.id.name);
                eva1 = view.findViewById(R.id.eva_1);
                eva2 = view.findViewById(R.id.eva_2);
                eva3 = view.findViewById(R.id.eva_3);
                eva4 = view.findViewById(R.id.eva_4);
                time = view.findViewById(R.id.time);
                mark = view.findViewById(R.id.mark);
                messageNum = view.findViewById(R.id.message_num);
                location = view.findViewById(R.id.location);
                confirm = view.findViewById(R.id.confirm);
                cancel = view.findViewById(R.id.cancel);
                messageLayout = view.findViewById(R.id.message_layout);
                call = view.findViewById(R.id.call);
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The position is read when the dialog's confirm button is pressed, not
                        // when the row button is, so it follows the item the row shows at that
                        // moment.
                        orderTipDialog.setTitleAndConfirmListener("确认开始约会？", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                final int i = (int) name.getTag();
                                waitDialog.show();
                                //开始订单

                                if (bundle != null) {
                                    // Fresh values are taken from bundle each time; with no bundle
                                    // the fields keep earlier values or stay null.
                                    longitude = bundle.getDouble("longitude");
                                    latitude = bundle.getDouble("latitude");
                                    address = bundle.getString("address");
                                }
                                // Null only while no location bundle has been read since the
                                // fragment was created.
                                if (longitude == null) {
                                    PrintUtil.toastMakeText("定位失败");
                                    waitDialog.dismiss();
                                } else {
                                    OrderBo.startOrder(longitude, latitude, address, dateList.get(i).getOrderNo(), new NewResultCallBack() {
                                        @Override
                                        public void onResultSuccess(int what, Result result) {
                                            if (result.isSuccess()) {
                                                // After the toast, the parent fragment, which must
                                                // be a DateFragment or the cast throws, switches to
                                                // its page at index 1; this list is not reloaded
                                                // here.
                                                PrintUtil.toastMakeText("开始约会");
                                                ((DateFragment) getParentFragment()).choosePage(1);
                                            } else {
                                                result.printErrorMsg();
                                            }
                                            // Dismissed whatever the result, so the dialog never
                                            // stays up after a reply.
                                            waitDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                        orderTipDialog.show();
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        orderTipDialog.setTitleAndConfirmNameListener("确定不想去了？", "确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same rule as confirm: the position is taken when the dialog's
                                // button is pressed.
                                final int i = (int) name.getTag();
                                waitDialog.show();
                                OrderBo.cancelOrder(dateList.get(i).getOrderNo(), new NewResultCallBack() {
                                    @Override
                                    public void onResultSuccess(int what, Result result) {
                                        if (result.isSuccess()) {
                                            PrintUtil.toastMakeText("取消了约会");
                                            // Success reloads page 0 so the rows match the
                                            // server's current "hasorder" list.
                                            initData();
                                        } else {
                                            result.printErrorMsg();
                                        }
                                        waitDialog.dismiss();
                                    }
                                });

                            }
                        });
                        orderTipDialog.show();

                    }
                });
                messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int i = (int) name.getTag();
                        // Opens the private chat with the same "u" id used for the unread badge,
                        // titled with the nick name.
                        RongIM.getInstance().startPrivateChat(mActivity, "u" + dateList.get(i).getUserId(), dateList.get(i).getNickName());
                    }
                });
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final int i = (int) name.getTag();
                        // ACTION_DIAL only opens the dialer with the number filled in; it does not
                        // place the call, so it needs no CALL_PHONE grant.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dateList.get(i).getMobileNo()));
                        startActivity(intent);

                    }
                });

            }

        }
    };
    /**
     * Receives AndPermission results; only PERMISSION_CODE_CALL_PHONE is matched.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            // 权限申请成功回调。
            switch (requestCode) {

                case PERMISSION_CODE_CALL_PHONE: {
                    if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    }

                    break;
                }
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调。
            String title = "", message = "";
            // For any other request code the title and message stay empty.
            if (requestCode == PERMISSION_CODE_CALL_PHONE) {
                title = "电话权限申请失败";
                message = "您拒绝了我们必要的电话权限，不能联系大神，请在设置中授权！";
            }
            // The settings dialog is opened with PERMISSION_CODE_CALL_PHONE whatever requestCode
            // was.
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
                AndPermission.defaultSettingDialog(mActivity, PERMISSION_CODE_CALL_PHONE)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };
    private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {

        @Override
        public void onScroll(int totalItemCount) {

        }

        // Requests the page in pageNum and appends it to whatever list dateList holds when the
        // reply comes. An empty or failed page leaves pageNum alone, so the next scroll asks for
        // the same page again. Example: with pageNum 1, a reply of 10 rows grows the list by 10
        // and sets pageNum to 2.
        @Override
        public void loadMore(final View footerView) {
            OrderBo.orderList(pageNum, "hasorder", new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        List<Order> moreList = result.getListObj(Order.class);
                        if (moreList != null && moreList.size() > 0) {
                            dateList.addAll(moreList);
                            pageNum++;
                            adapter.notifyDataSetChanged();

                        }

                    } else {
                        result.printErrorMsg();
                    }
                    // The footer is hidden after every reply, success or not.
                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                }

            });


        }

    };

    /**
     * The location of the latest fix. It arrives while the page is already active, when the
     * framework's setArguments would throw, so it is kept in this field and in the saved state.
     */
    @Override
    public void setArguments(Bundle args) {
        bundle = args;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same key that onActivityCreated reads back; a null bundle is stored as null and comes
        // back as null.
        outState.putBundle("location", bundle);
    }
}
