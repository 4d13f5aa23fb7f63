/*
 * Shows the orders this user can take and lets them take one. Each resume or pull-to-refresh runs
 * initData, which first fetches the user and requests the first order page only when the user's
 * order flag is "y"; otherwise it clears the list and shows an empty view linking to the settings
 * screen. Scrolling to the bottom calls loadMore, which requests page pageNum and appends the
 * rows. initData and loadMore share pageNum and orderList, and the adapter reads orderList fresh
 * on every call. Taking an order asks for confirmation in a dialog, then calls initData again to
 * reload from the first page.
 */
package com.garvorix.cengceng.control.main_job;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.view.ListViewHelper;
import com.garvorix.cengceng.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends GeekFragment {
    @FindViewById(id = R.id.setting)
    private ImageView settingIv;
    @FindViewById(id = R.id.listview)
    private ListView listView;
    @FindViewById(id = R.id.swipe)
    private SwipeRefreshLayout swipeRefreshLayout;
    @FindViewById(id = R.id.parent)
    private RelativeLayout parent;
    /**
     * Set from the user request in initData; the empty-view click listener later reads its order
     * flag to pass to the settings screen.
     */
    private User user;
    /**
     * initData replaces this list object instead of refilling it, so the adapter and loadMore must
     * read the field every time rather than keep a reference.
     */
    private List<Order> orderList = new ArrayList<>();
    /**
     * Index of the next page for loadMore to request. For example, a refresh that returns rows
     * sets it to 1, a later non-empty load-more asks for page 1 and moves it to 2, and an empty
     * page leaves it unchanged, so the next scroll asks for the same page again.
     */
    private int pageNum = 0;
    private WaitDialog waitDialog;
    private OrderTipDialog orderTipDialog;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The lines below use listView, settingIv and swipeRefreshLayout directly, so this call
        // has to come before any of them.
        View view = super.setContentView(inflater, R.layout.job_fragment_work, container, false);
        // 滑动到底部时加载更多
        LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
        // The scroll listener drives loadMoreCallBack when the list reaches its end, passing it
        // the footer view it shows meanwhile.
        listView.setOnScrollListener(loadMoreListener);
        // adapter is a field initializer, so it already exists when the fragment is created and is
        // not null here.
        listView.setAdapter(adapter);
        settingIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, WorksettingActivity.class));
            }
        });
        // initData shows and dismisses these dialogs, so it depends on this method having run;
        // onResume, which calls initData, comes after onCreateView.
        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);
        // 下拉刷新的进度条背景色
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        // 进度条显示的颜色
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads from the first page; the spinner is stopped at the end of
                // initData's user callback.
                initData();
            }
        });

        return view;
    }

    /**
     * 加载更多
     */
    private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {

        @Override
        public void onScroll(int value) {
        }

        // Requests page pageNum, appends any rows and moves to the next page. The footer is hidden
        // on success, on an empty page and on a failed request alike, so it never stays on screen.
        @Override
        public void loadMore(final View footerView) {
            OrderBo.takeOrderList(pageNum, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        List<Order> moreList = result.getListObj(Order.class);
                        // A null or empty page is taken as the end of the data: nothing is
                        // appended and pageNum is not advanced.
                        if (moreList != null && moreList.size() > 0) {
                            orderList.addAll(moreList);
                            pageNum++;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        result.printErrorMsg();
                    }

                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    /**
     * Reads orderList by position on every call; there is no copy of the data inside the adapter.
     */
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return orderList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_target, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            // Stores the current position on the name view. The choose listener is bound once per
            // ViewHolder and reads this tag at click time, so it acts on the order the row shows
            // now, not the one it first showed.
            viewHolder.name.setTag(i);
            // A null avatar URL shows the default head image directly; otherwise the same image is
            // given to GeekBitmap as a placeholder.
            if (orderList.get(i).getAvatarUrl() == null) {
                viewHolder.head.setImageResource(R.mipmap.ic_nohead);
            } else {
                GeekBitmap.display(mActivity, viewHolder.head, orderList.get(i).getAvatarUrl(), R.mipmap.ic_nohead);
            }
            viewHolder.willingTime.setText("预计时间" + orderList.get(i).getDistanceTime() + "分钟");
            viewHolder.name.setText(orderList.get(i).getNickName());
            // Up to four reviews fill eva1 to eva4 in order. With two reviews, eva1 and eva2 get
            // text and eva3 and eva4 are hidden; from the fifth review on, nothing more is shown;
            // an empty list hides all four. size() is called directly, so the list must not be
            // null.
            List<Order.EvaluateList> evaluateList = orderList.get(i).getEvaluateList();
            // 复用的条目可能隐藏过评价，先恢复显示
            viewHolder.eva1.setVisibility(View.VISIBLE);
            viewHolder.eva2.setVisibility(View.VISIBLE);
            viewHolder.eva3.setVisibility(View.VISIBLE);
            viewHolder.eva4.setVisibility(View.VISIBLE);
            if (evaluateList.size() == 1) {
                viewHolder.eva1.setText(evaluateList.get(0).getContent());
                // INVISIBLE keeps the hidden views' space, so the row keeps the same layout
                // whatever the number of reviews.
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
            viewHolder.mark.setText(orderList.get(i).getScore());
            viewHolder.alreadyNum.setText("出约" + orderList.get(i).getOrderNumber() + "单");
            viewHolder.time.setText(orderList.get(i).getBeginTime() + " 至 " + orderList.get(i).getEndTime());
            viewHolder.location.setText(orderList.get(i).getAddress());

            // Only the exact string "y" disables the take button; any other value enables it. The
            // value must not be null because equals is called on it.
            if (orderList.get(i).getIsOrderReceiving().equals("y")) {
                viewHolder.choose.setEnabled(false);
            } else {
                viewHolder.choose.setEnabled(true);
            }
            return view;
        }

        // Holds the row's child views. It is built once per inflated row, and its constructor also
        // attaches the take-order click handler.
        class ViewHolder {
            RoundImageView head;
            TextView willingTime;
            TextView name;
            TextView type;
            TextView alreadyNum;
            TextView eva1;
            TextView eva2;
            TextView eva3;
            TextView eva4;
            TextView time;
            TextView mark;
            TextView location;
            TextView choose;

            public ViewHolder(View view) {
                head = (RoundImageView) view.findViewById(R.id.head);
                willingTime = (TextView) view.findViewById(R.id.willing_time);
                type = (TextView) view.findViewById(R.id.type);
                alreadyNum = (TextView) view.findViewById(R.id.alreadyNum);
                name = (TextView) view.findViewById(R.id.name);
                eva1 = (TextView) view.findViewById(R.id.eva_1);
                eva2 = (TextView) view.findViewById(R.id.eva_2);
                eva3 = (TextView) view.findViewById(R.id.eva_3);
                eva4 = (TextView) view.findViewById(R.id.eva_4);
                time = (TextView) view.findViewById(R.id.time);
                mark = (TextView) view.findViewById(R.id.mark);
                location = (TextView) view.findViewById(R.id.location);
                choose = (TextView) view.findViewById(R.id.choose);

                // Attached once in the constructor rather than in getView, which is why the row
                // position travels through the name view's tag.
                choose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The dialog is shared by all rows. Its confirm action is set again on
                        // each tap, so it belongs to the row that was just tapped.
                        orderTipDialog.setTitleAndConfirmListener("确定接单?", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reads the tag when confirm is pressed, so it uses the position
                                // from the row's latest binding.
                                int i = (int) name.getTag();
                                OrderBo.takeOrder(orderList.get(i).getOrderNo(), new NewResultCallBack() {
                                    @Override
                                    public void onResultSuccess(int what, Result result) {
                                        if (result.isSuccess()) {
                                            PrintUtil.toastMakeText("接单成功");
                                            // After a successful take, the list reloads from the
                                            // first page so that it matches the server.
                                            initData();
                                        } else {
                                            result.printErrorMsg();
                                        }
                                    }
                                });
                            }
                        });
                        orderTipDialog.show();
                    }
                });
            }
        }
    };

    /**
     * Resets paging, shows the wait dialog, fetches the user, and only then decides whether to
     * request the first order page. Every path ends by dismissing the dialog and stopping the
     * pull-to-refresh spinner.
     */
    public void initData() {
        pageNum = 0;
        waitDialog.show();
        UserBo.getAnchorInfo(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    user = result.getObj(User.class);
                    // The order list is requested only when this flag is exactly "y"; any other
                    // value takes the empty-view branch.
                    if (user.getIsOrder().equals("y")) {
                        OrderBo.takeOrderList(pageNum, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()) {
                                    // Replaces the whole list, and a null result becomes an empty
                                    // list so the size checks and the adapter never see null.
                                    orderList = result.getListObj(Order.class);
                                    if (orderList == null) {
                                        orderList = new ArrayList<>();
                                    }
                                    ListViewHelper.checkEmptyView(mActivity, orderList.size(), parent);
                                    if (orderList.size() > 0) {
                                        // pageNum moves to 1 only when the first page had rows. If
                                        // the first page was empty it stays at 0, so load-more
                                        // asks for the first page again.
                                        pageNum = 1;
                                    }
                                    adapter.notifyDataSetChanged();
                                } else {
                                    result.printErrorMsg();
                                }
                                waitDialog.dismiss();
                            }
                        });
                    } else {
                        // Clears old rows so that a user whose flag is no longer "y" sees no stale
                        // orders behind the empty view.
                        orderList.clear();
                        adapter.notifyDataSetChanged();
                        ListViewHelper.checkEmptyView2(mActivity, 0, parent, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(mActivity, WorksettingActivity.class);
                                // Passes the current order flag to the settings screen.
                                intent.putExtra("flag", user.getIsOrder());
                                startActivity(intent);
                            }
                        });
                    }
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
                // Stops the spinner only when a pull started this load; loads from onResume or
                // after taking an order have no spinner to stop.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every return to this screen, for example coming back from the settings screen, reloads
        // the first page.
        initData();
    }
}
