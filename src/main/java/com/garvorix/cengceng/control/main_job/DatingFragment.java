/*
 * Shows the current user's orders in the "rendezvousing" state as a paged list. From each row the
 * user can mark the date as finished, open a private chat, or open the phone dialer. initData
 * replaces datingList with page 0, while loadMoreCallBack appends later pages and advances
 * pageNum. The adapter and every row handler read that same datingList and find their order
 * through the position stored in the name view's tag. Loading is gated so that lazyLoad runs
 * initData only after onActivityCreated has set isPrepared and setUserVisibleHint has set
 * isVisible. onCreateView and pull-to-refresh also call initData directly.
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

public class DatingFragment extends GeekFragment {
    @FindViewById(id = R.id.listview)
    private ListView listView;
    @FindViewById(id = R.id.swipe)
    private SwipeRefreshLayout swipeRefreshLayout;
    @FindViewById(id = R.id.parent)
    private RelativeLayout parent;
    /**
     * Both dialogs are created in onCreateView, and initData and the row click handlers use them,
     * so neither may run before the view is created.
     */
    private WaitDialog waitDialog;
    private OrderTipDialog orderTipDialog;
    /**
     * The adapter reads this list directly by position. A successful initData replaces the whole
     * list, using an empty list when the result has none, and a non-empty loadMore page is
     * appended to it.
     */
    private List<Order> datingList = new ArrayList<Order>();
    /**
     * This is the index of the next page that loadMore will request. It stays 0 until a first page
     * with data has arrived.
     */
    private int pageNum = 0;

    /**
     * This request code is checked in both permission callbacks and is passed to the settings
     * dialog.
     */
    private static final int PERMISSION_CODE_CALL_PHONE = 0x0C;
    /**
     * Longitude, latitude and address are copied from bundle when a date is confirmed. Longitude
     * stays null until some bundle has supplied it, and the confirm handler checks for that null.
     */
    private Double longitude;
    private Double latitude;
    private String address;
    private Bundle bundle;

    /**
     * isVisible follows the user-visible hint. isPrepared is set once onActivityCreated has run.
     * lazyLoad needs both to be true.
     */
    protected boolean isVisible;
    private boolean isPrepared;
    /**
     * The hint can arrive before onActivityCreated. In that case lazyLoad returns early, and the
     * later onActivityCreated call performs the load instead.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if(getUserVisibleHint()) {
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
        // A page the system recreates takes the last location from its saved state.
        if(bundle == null && savedInstanceState != null) {
            bundle = savedInstanceState.getBundle("location");
        }
        isPrepared = true;
        lazyLoad();
    }


    /**
     * This loads only when both flags are true. For example, if the hint is true but the activity
     * is not created yet, nothing loads. Once onActivityCreated sets isPrepared, its own lazyLoad
     * call reaches initData.
     */
    protected void lazyLoad() {
        if(!isPrepared || !isVisible) {
            return;
        }
        PrintUtil.log("TAG", getClass().getName() + "->initData()");
        initData();
    }

    /**
     * This empty hook runs each time the page stops being visible to the user.
     */
    protected void onInvisible() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The annotated view fields are read from the next line on, so they must be bound by the
        // time this inflation returns.
        View view = setContentView(inflater, R.layout.job_fragment_dating, container, false);

        // The scroll listener calls loadMoreCallBack with a footer view when the list needs more
        // rows.
        LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
        listView.setOnScrollListener(loadMoreListener);

        listView.setAdapter(adapter);
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // Pull-to-refresh reloads page 0 from scratch, which replaces the list rather than
        // appending to it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });

        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);
        // This load runs as soon as the view exists, whatever the visibility flags say.
        initData();

        return view;
    }

    /**
     * Requests page 0 of the "rendezvousing" orders. On success the list, its empty state and
     * pageNum are rebuilt. On failure the old rows stay and the error is printed. Either way the
     * wait dialog is dismissed and any refresh spinner is stopped.
     */
    public void initData() {
        waitDialog.show();
        OrderBo.orderList(0, "rendezvousing", new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if(result.isSuccess()) {
                    datingList = result.getListObj(Order.class);
                    if(datingList == null)
                        datingList = new ArrayList<Order>();
                    // The empty-state check receives the new row count together with the parent
                    // layout.
                    ListViewHelper.checkEmptyView(mActivity, datingList.size(), parent);
                    // Set, not advanced, when page 0 arrives: the two loads onCreateView and
                    // lazyLoad may start both leave page 1 next, and a failed refresh keeps it.
                    pageNum = datingList.size() > 0 ? 1 : 0;
                    adapter.notifyDataSetChanged();
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
                if(swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void setArguments(Bundle args) {
        // The bundle is kept only in this field and super is not called (the page is already
        // active when it comes, and super would throw), so getArguments() will not return it and
        // onSaveInstanceState keeps it instead. The location for ending an order comes from here.
        bundle = args;
    }

    /**
     * The bundle is saved under "location". onActivityCreated reads it back only while the field
     * is still null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBundle("location", bundle);
    }

    private BaseAdapter adapter = new BaseAdapter() {

        // Each inflated row gets its listeners once, and rows are recycled. For that reason the
        // handlers read the current position from name's tag at click time, and getView rewrites
        // that tag on every bind.
        class ViewHolder {
            RoundImageView head;
            TextView name;
            TextView eva1;
            TextView eva2;
            TextView eva3;
            TextView eva4;
            TextView time;
            TextView location;
            TextView confirm;
            TextView cancel;
            TextView type;
            TextView mark;
            TextView messageNum;

            View messageLayout;
            ImageView call;

            public ViewHolder(View view) {
                head = (RoundImageView) view.findViewById(R.id.head);
                type = (TextView) view.findViewById(R.id.type);
                name = (TextView) view.findViewById(R.id.name);
                eva1 = (TextView) view.findViewById(R.id.eva_1);
                eva2 = (TextView) view.findViewById(R.id.eva_2);
                eva3 = (TextView) view.findViewById(R.id.eva_3);
                eva4 = (TextView) view.findViewById(R.id.eva_4);
                time = (TextView) view.findViewById(R.id.time);
                mark = (TextView) view.findViewById(R.id.mark);

                messageNum = (TextView) view.findViewById(R.id.message_num);

                location = (TextView) view.findViewById(R.id.location);
                confirm = (TextView) view.findViewById(R.id.confirm);
                // Each row offers a single action, finishing the date, so the cancel button is
                // hidden.
                confirm.setText("约会完成");
                cancel = (TextView) view.findViewById(R.id.cancel);
                cancel.setVisibility(View.GONE);

                messageLayout = view.findViewById(R.id.message_layout);
                call = (ImageView) view.findViewById(R.id.call);

                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The dialog is shared by all rows, and its confirm listener is replaced
                        // on each click. The listener that runs is therefore the one from the row
                        // tapped last.
                        orderTipDialog.setTitleAndConfirmListener("确认约会完成？", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The position is read when the user confirms, not when the dialog
                                // opened.
                                final int position = (int) name.getTag();
                                waitDialog.show();

                                // With no bundle, the values from an earlier confirm remain in the
                                // fields.
                                if(bundle != null){
                                    longitude = bundle.getDouble("longitude");
                                    latitude = bundle.getDouble("latitude");
                                    address = bundle.getString("address");
                                }

                                // Longitude is null only when no bundle has ever supplied a
                                // location. In that case the order is not sent, and the user sees
                                // a location failure message.
                                if(longitude == null) {
                                    PrintUtil.toastMakeText("定位失败");
                                    waitDialog.dismiss();
                                } else {
                                    // The order is ended using the stored location and the order
                                    // number of the tagged row.
                                    OrderBo.endOrder(longitude, latitude, address, datingList.get(position).getOrderNo(), new NewResultCallBack() {
                                        @Override
                                        public void onResultSuccess(int what, Result result) {
                                            // On success the parent fragment, which must be a
                                            // DateFragment or the cast fails, is told to switch to
                                            // its page at index 2. This list is not reloaded here.
                                            if (result.isSuccess()) {
                                                PrintUtil.toastMakeText("约会完成");
                                                ((DateFragment) getParentFragment()).choosePage(2);
                                            } else {
                                                result.printErrorMsg();
                                            }
                                            // The dialog is dismissed on both success and failure
                                            // so it never stays open.
                                            waitDialog.dismiss();
                                        }
                                    });
                                }
                            }
                        });
                        orderTipDialog.show();
                    }
                });

                messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (int) name.getTag();
                        // The chat target is "u" followed by the user id. getView uses the same
                        // key to look up the unread count.
                        RongIM.getInstance().startPrivateChat(mActivity, "u" + datingList.get(position).getUserId(), datingList.get(position).getNickName());
                    }
                });
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (int) name.getTag();
                        // ACTION_DIAL only opens the dialer with the number filled in. It does not
                        // place the call, so it needs no CALL_PHONE permission.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + datingList.get(position).getMobileNo()));
                        startActivity(intent);
                    }
                });

            }
        }

        // The row count is the size of datingList, so any change to that list must be followed by
        // notifyDataSetChanged.
        @Override
        public int getCount() {
            return datingList.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows read datingList by position directly, so no item object is handed out here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // A new row gets a fresh holder stored in its tag, while a recycled row reuses that
            // holder. Every field below is therefore reset on each bind.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.item_dated, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // A missing avatar URL shows the default head image, and the same image is the
            // placeholder while a URL loads.
            if(datingList.get(position).getAvatarUrl() == null) {
                viewHolder.head.setImageResource(R.mipmap.ic_nohead);
            } else {
                GeekBitmap.display(mActivity, viewHolder.head, datingList.get(position).getAvatarUrl(),
                        R.mipmap.ic_nohead);
            }
            viewHolder.name.setText(datingList.get(position).getNickName());
            viewHolder.name.setTag(position);

            String type = "";

            // Each known order type code maps to a label. Any other code leaves the label empty,
            // which also clears the text left over from a recycled row.
            if(datingList.get(position).getOrderType().equals("aboumeal")) {
                type = "约吃饭";
            } else if(datingList.get(position).getOrderType().equals("aboutea")) {
                type = "约喝茶";
            } else if(datingList.get(position).getOrderType().equals("aboucoffee")) {
                type = "约咖啡";
            } else if(datingList.get(position).getOrderType().equals("abousing")) {
                type = "约唱歌";
            } else if(datingList.get(position).getOrderType().equals("aboumovie")) {
                type = "约电影";
            }
            viewHolder.type.setText(type);

            List<Order.EvaluateList> evaluateList = datingList.get(position).getOrderEvaluateList();
            // 复用的条目可能已隐藏部分评价，先恢复显示
            viewHolder.eva1.setVisibility(View.VISIBLE);
            viewHolder.eva2.setVisibility(View.VISIBLE);
            viewHolder.eva3.setVisibility(View.VISIBLE);
            viewHolder.eva4.setVisibility(View.VISIBLE);
            // The first four evaluations fill slots in order. Unused slots are made INVISIBLE
            // rather than GONE, so the row keeps its layout space. For example, two evaluations
            // fill eva1 and eva2 and hide eva3 and eva4, and none hides all four.
            if(evaluateList.size() == 1) {
                viewHolder.eva1.setText(evaluateList.get(0).getContent());

                viewHolder.eva2.setVisibility(View.INVISIBLE);
                viewHolder.eva3.setVisibility(View.INVISIBLE);
                viewHolder.eva4.setVisibility(View.INVISIBLE);
            } else if(evaluateList.size() == 2) {
                viewHolder.eva1.setText(evaluateList.get(0).getContent());
                viewHolder.eva2.setText(evaluateList.get(1).getContent());

                viewHolder.eva3.setVisibility(View.INVISIBLE);
                viewHolder.eva4.setVisibility(View.INVISIBLE);
            } else if(evaluateList.size() == 3) {
                viewHolder.eva1.setText(evaluateList.get(0).getContent());
                viewHolder.eva2.setText(evaluateList.get(1).getContent());
                viewHolder.eva3.setText(evaluateList.get(2).getContent());

                viewHolder.eva4.setVisibility(View.INVISIBLE);
            } else if(evaluateList.size() >= 4) {
                viewHolder.eva1.setText(evaluateList.get(0).getContent());
                viewHolder.eva2.setText(evaluateList.get(1).getContent());
                viewHolder.eva3.setText(evaluateList.get(2).getContent());
                viewHolder.eva4.setText(evaluateList.get(3).getContent());
            } else {
                viewHolder.eva1.setVisibility(View.INVISIBLE);
                viewHolder.eva2.setVisibility(View.INVISIBLE);
                viewHolder.eva3.setVisibility(View.INVISIBLE);
                viewHolder.eva4.setVisibility(View.INVISIBLE);
            }

            // The score, the time range joined by " 至 ", and the address are written on every bind
            // so that recycled rows never keep old values.
            viewHolder.mark.setText(datingList.get(position).getScore());
            viewHolder.time.setText(datingList.get(position).getBeginTime() + " 至 " + datingList.get(position).getEndTime());
            viewHolder.location.setText(datingList.get(position).getAddress());

            // Unread counts from 1 to 99 are shown as they are, for example 5 shows "5". Counts of
            // 100 or more, for example 150, show "99+". Zero or less hides the badge.
            int unreadCount = RongIM.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, "u" + datingList.get(position).getUserId());
            if(unreadCount > 0 && unreadCount < 100) {
                viewHolder.messageNum.setVisibility(View.VISIBLE);
                viewHolder.messageNum.setText(String.valueOf(unreadCount));
            } else if(unreadCount >= 100) {
                viewHolder.messageNum.setVisibility(View.VISIBLE);
                viewHolder.messageNum.setText("99+");
            } else {
                viewHolder.messageNum.setVisibility(View.GONE);
            }

            return convertView;
        }
    };

    /**
     * These callbacks receive the result of a runtime permission request. The request code tells
     * the requests apart.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            // 权限申请成功回调。

            // 这里的requestCode就是申请时设置的requestCode。
            // 和onActivityResult()的requestCode一样，用来区分多个不同的请求。
            if (requestCode == PERMISSION_CODE_CALL_PHONE) {
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                }
            }
        }

        // For the phone request code, the callback fills in a title and message, and other codes
        // leave them empty. The settings dialog opens only when a denied permission is permanently
        // denied, and it always uses the phone request code.
        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 权限申请失败回调

            String title = "";
            String msg = "";
            // 这里的requestCode就是申请时设置的requestCode。
            if (requestCode == PERMISSION_CODE_CALL_PHONE) {
                title = "电话权限申请失败";
                msg = "您拒绝了我们必要的电话权限，不能联系大神，请在设置中授权！";
            }

            // 是否有不再提示并拒绝的权限。
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                // 用自定义的提示语。
                AndPermission.defaultSettingDialog(mActivity, PERMISSION_CODE_CALL_PHONE)
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };

    //加载更多回调
    private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {
        // Requests the page at pageNum and appends it. pageNum advances only when the page has
        // rows, so an empty or failed page is requested again at the same index next time. For
        // example, with pageNum at 1, a page of 10 rows makes it 2. The footer is hidden in every
        // outcome.
        @Override
        public void loadMore(final View footerView) {
            OrderBo.orderList(pageNum, "rendezvousing", new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if(result.isSuccess()) {
                        List<Order> moreList = result.getListObj(Order.class);
                        if(moreList != null && moreList.size() > 0) {
                            datingList.addAll(moreList);
                            pageNum++;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        result.printErrorMsg();
                    }
                    if(footerView != null)
                        footerView.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onScroll(int dy) {

        }
    };
}
