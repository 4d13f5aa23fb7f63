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
import android.widget.LinearLayout;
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
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.view.ListViewHelper;
import com.garvorix.cengceng.view.RoundImageView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class CancelFragment extends GeekFragment {

    @FindViewById(id = R.id.parent)
    private RelativeLayout parent;

    @FindViewById(id = R.id.swipe)
    private SwipeRefreshLayout swipeRefreshLayout;

    @FindViewById(id = R.id.listview)
    private ListView listView;

    private List<Order> cancelList = new ArrayList<>();

    private WaitDialog waitDialog;

    /**
     * Index of the next page to request. It is advanced only when a page returns rows, so an empty
     * page is asked for again on the next scroll.
     */
    private int pageNum = 0;

    /**
     * Adapter over cancelList. getItem is not used, and item ids are the row positions.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return cancelList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_dated, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            if (cancelList.get(i).getAvatarUrl() == null) {
                holder.head.setImageResource(R.mipmap.ic_nohead);
            } else {
                GeekBitmap.display(mActivity, holder.head, cancelList.get(i).getAvatarUrl(), R.mipmap.ic_nohead);
            }
            holder.name.setText(cancelList.get(i).getNickName());
            // The row position is stored on the name view so the chat and call listeners, attached
            // only once when the row is first inflated, look up the order the recycled row
            // currently shows rather than the one it was built for.
            holder.name.setTag(i);
            String name = "";
            // Maps the order type key to a display label. An unrecognised key leaves the label
            // empty.
            if (cancelList.get(i).getOrderType().equals("aboumeal")) {
                name = "约吃饭";
            } else if (cancelList.get(i).getOrderType().equals("aboutea")) {
                name = "约喝茶";
            } else if (cancelList.get(i).getOrderType().equals("aboucoffee")) {
                name = "约咖啡";
            } else if (cancelList.get(i).getOrderType().equals("abousing")) {
                name = "约唱歌";
            } else if (cancelList.get(i).getOrderType().equals("aboumovie")) {
                name = "约电影";
            }
            holder.type.setText(name);
            List<Order.EvaluateList> evaluateList = cancelList.get(i).getOrderEvaluateList();
            // Each evaluation fills the next of four fixed slots, and the unused slots are set
            // INVISIBLE rather than GONE, so the row keeps its layout. A recycled row may have
            // hidden slots for its previous order, so all four are shown first.
            holder.eva1.setVisibility(View.VISIBLE);
            holder.eva2.setVisibility(View.VISIBLE);
            holder.eva3.setVisibility(View.VISIBLE);
            holder.eva4.setVisibility(View.VISIBLE);
            if (evaluateList.size() == 1) {
                holder.eva1.setText(evaluateList.get(0).getContent());
                holder.eva2.setVisibility(View.INVISIBLE);
                holder.eva3.setVisibility(View.INVISIBLE);
                holder.eva4.setVisibility(View.INVISIBLE);
            } else if (evaluateList.size() == 2) {
                holder.eva1.setText(evaluateList.get(0).getContent());
                holder.eva2.setText(evaluateList.get(1).getContent());
                holder.eva3.setVisibility(View.INVISIBLE);
                holder.eva4.setVisibility(View.INVISIBLE);
            } else if (evaluateList.size() == 3) {
                holder.eva1.setText(evaluateList.get(0).getContent());
                holder.eva2.setText(evaluateList.get(1).getContent());
                holder.eva3.setText(evaluateList.get(2).getContent());
                holder.eva4.setVisibility(View.INVISIBLE);
            } else if (evaluateList.size() >= 4) {
                holder.eva1.setText(evaluateList.get(0).getContent());
                holder.eva2.setText(evaluateList.get(1).getContent());
                holder.eva3.setText(evaluateList.get(2).getContent());
                holder.eva4.setText(evaluateList.get(3).getContent());
            } else {
                holder.eva1.setVisibility(View.INVISIBLE);
                holder.eva2.setVisibility(View.INVISIBLE);
                holder.eva3.setVisibility(View.INVISIBLE);
                holder.eva4.setVisibility(View.INVISIBLE);
            }
            holder.mark.setText(cancelList.get(i).getScore());
            holder.time.setText(cancelList.get(i).getBeginTime() + " 至 " + cancelList.get(i).getEndTime());
            holder.location.setText(cancelList.get(i).getAddress());
            // The conversation id is "u" followed by the user id. The chat listener below builds
            // it the same way, so the badge counts the same conversation that a tap opens.
            int unreadCount = RongIM.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, "u" + cancelList.get(i).getUserId());
            // Counts from 1 to 99 are shown as the number, 100 or more as "99+" (for example 150
            // shows "99+"), and 0 hides the badge.
            if (unreadCount > 0 && unreadCount < 100) {
                holder.messageNum.setVisibility(View.VISIBLE);
                holder.messageNum.setText(String.valueOf(unreadCount));
            } else if (unreadCount >= 100) {
                holder.messageNum.setVisibility(View.VISIBLE);
                holder.messageNum.setText("99+");
            } else {
                holder.messageNum.setVisibility(View.GONE);
            }

            return view;
        }

        // Holds the row views so findViewById runs only once per inflated row.
        class ViewHolder {
            RoundImageView head;
            TextView type;
            TextView name;
            TextView eva1;
            TextView eva2;
            TextView eva3;
            TextView eva4;
            TextView time;
            TextView mark;
            TextView messageNum;
            TextView location;
            View messageLayout;
            ImageView call;
            LinearLayout stateLayout;
            ImageView statePoint;
            TextView state;
            TextView cancel;
            TextView confirm;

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
                messageLayout = view.findViewById(R.id.message_layout);
                call = (ImageView) view.findViewById(R.id.call);
                stateLayout = (LinearLayout) view.findViewById(R.id.state_layout);
                // This list only shows cancelled orders, so the state line and the cancel and
                // confirm buttons are hidden once here, when the holder is created.
                stateLayout.setVisibility(View.GONE);
                statePoint = (ImageView) view.findViewById(R.id.state_point);
                state = (TextView) view.findViewById(R.id.state);
                cancel = (TextView) view.findViewById(R.id.cancel);
                cancel.setVisibility(View.GONE);
                confirm = (TextView) view.findViewById(R.id.confirm);
                confirm.setVisibility(View.GONE);
                messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (int) name.getTag();
                        RongIM.getInstance().startPrivateChat(mActivity, "u" + cancelList.get(position).getUserId(), cancelList.get(position).getNickName());
                    }
                });

                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = (int) name.getTag();
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + cancelList.get(position).getMobileNo()));
                        startActivity(intent);
                    }
                });
            }
        }
    };

    /**
     * Visibility can change before or after the activity is created. lazyLoad runs from both
     * places and only loads once both flags are true.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (this.getUserVisibleHint()) {
            isVisible = true;
            lazyLoad();
        } else {
            isVisible = false;
            onInvisible();
        }
    }

    /**
     * Fragment是否可见(显示状态)
     */
    protected boolean isVisible;
    /**
     * Fragment布局是否准备好
     */
    private boolean isPrepared;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isPrepared = true;
        lazyLoad();
    }

    /**
     * Loads only when the layout is prepared and the fragment is visible to the user.
     */
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        PrintUtil.log("TAG", this.getClass().getName() + "->initData()");
        initData();
    }

    protected void onInvisible() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = setContentView(inflater, R.layout.job_fragment_cancel, container, false);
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
        waitDialog = new WaitDialog(mActivity);
        initData();
        return view;
    }

    private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {
        @Override
        public void loadMore(final View footerView) {
            // "ordercancel" must match the filter used in initData, or later pages would continue
            // a different list.
            OrderBo.orderList(pageNum, "ordercancel", new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        List<Order> moreList = result.getListObj(Order.class);
                        if (moreList != null && moreList.size() > 0) {
                            cancelList.addAll(moreList);
                            // Advanced only after rows were appended, so pageNum always equals the
                            // number of non-empty pages loaded so far.
                            pageNum++;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        result.printErrorMsg();
                    }
                    // The footer is hidden after every response, including failures and empty
                    // pages.
                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onScroll(int position) {

        }
    };

    /**
     * Reloads from page 0 and replaces the whole list. It is used for the first load, for the lazy
     * load and for pull-to-refresh.
     */
    public void initData() {
        waitDialog.show();
        OrderBo.orderList(0, "ordercancel", new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    // The list field is replaced, not cleared and refilled. The adapter reads the
                    // field on every call, so notifyDataSetChanged picks up the new list.
                    cancelList = result.getListObj(Order.class);
                    if (cancelList == null) {
                        cancelList = new ArrayList<>();
                    }
                    ListViewHelper.checkEmptyView(mActivity, cancelList.size(), parent);
                    // Set only when page 0 arrives: a failed refresh keeps the list and its next
                    // page, and two loads in flight both leave page 1 next.
                    pageNum = cancelList.size() > 0 ? 1 : 0;
                    adapter.notifyDataSetChanged();
                } else {
                    result.printErrorMsg();
                }
                // The wait dialog and the refresh spinner are stopped on both the success and the
                // failure path.
                waitDialog.dismiss();
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Request code shared by the permission request check and the settings dialog.
     */
    private static final int PERMISSION_CODE_CALL_PHONE = 12;
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            if (requestCode == PERMISSION_CODE_CALL_PHONE) {
                if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                }
            }
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            String title = "";
            String message = "";
            if (requestCode == PERMISSION_CODE_CALL_PHONE) {
                title = "电话权限申请失败";
                message = "您拒绝了我们必要的电话权限，不能联系大神，请在设置中授权！";
            }

            // The settings dialog is shown only when the user chose never to be asked again.
            // Otherwise a denial is silent.
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                AndPermission.defaultSettingDialog(mActivity, PERMISSION_CODE_CALL_PHONE)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };
}
