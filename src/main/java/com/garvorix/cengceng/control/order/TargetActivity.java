/*
 * Shows a paged list of entries fetched with OrderBo.confirmList, under a header counting them,
 * and lets the user cancel the order whose number arrives in the "orderNo" intent extra. onCreate
 * wires the views and calls initData, which resets pageNum to 0 and replaces targetList.
 * Pull-to-refresh calls initData again, and loadMoreCallBack requests the current pageNum and
 * appends to the list. pageNum advances only when a page returns at least one entry. The adapter
 * reads targetList directly, so each change is followed by notifyDataSetChanged. Tapping a row
 * opens TargetInfoActivity, and cancelling goes through a confirmation dialog before the request.
 */
package com.garvorix.cengceng.control.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.manager.ActivityManager;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.alranex.android.geek.view.listener.LoadMoreListener;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.entity.Target;
import com.garvorix.cengceng.view.RoundImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

//等待应约列表
public class TargetActivity extends BaseActivity {

    @FindViewById(id = R.id.top)
    private TextView topTv;

    @FindViewById(id = R.id.cancel)
    private TextView cancelTv;

    @FindViewById(id = R.id.swipe)
    private SwipeRefreshLayout swipeRefreshLayout;

    @FindViewById(id = R.id.listview)
    private ListView listView;

    /**
     * Null unless the launching intent carries an "orderNo" extra; the cancel request sends
     * whatever this holds.
     */
    private String orderNo;

    /**
     * Latest first-page response from initData; only that method reads it, to build the header
     * text.
     */
    private Target target;
    /**
     * Index of the next page to request. Example: initData requests 0 and gets entries, so this
     * becomes 1; loadMore then requests 1 and gets entries, so 2; an empty page leaves it at 2.
     */
    private int pageNum = 0;
    /**
     * initData replaces this list object rather than clearing it, and loadMore appends to it; the
     * adapter and click handler always read the current field.
     */
    private List<Target.ConfirmFormList> targetList = new ArrayList<>();

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return targetList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the entry; the click handler indexes targetList itself
            // instead of using this.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder viewHolder;
            // A null view means a fresh row, so its child lookups are done once and cached in the
            // tag; recycled rows reuse the cached holder.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_target, null);
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            List<Target.ConfirmFormList.EvaluateList> evaluateList = targetList.get(position).getEvaluateList();
            GeekBitmap.display(mActivity, viewHolder.head, targetList.get(position).getAvatarUrl(), R.mipmap.ic_nohead);
            viewHolder.name.setTag(position);
            viewHolder.name.setText(targetList.get(position).getNickName());
            // Builds the label from getDistanceTime, e.g. 15 gives "预计时间15分钟".
            viewHolder.willingTime.setText("预计时间" + targetList.get(position).getDistanceTime() + "分钟");
            // recycled rows may have hidden evaluation labels
            viewHolder.eva1.setVisibility(View.VISIBLE);
            viewHolder.eva2.setVisibility(View.VISIBLE);
            viewHolder.eva3.setVisibility(View.VISIBLE);
            viewHolder.eva4.setVisibility(View.VISIBLE);
            // Labels fill in order. With n entries the first n get text and the labels after n are
            // hidden. For example, 2 entries show eva1 and eva2 and hide eva3 and eva4; more than
            // four show the first four, none hides all four.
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
            viewHolder.mark.setText(targetList.get(position).getScore());
            // E.g. an order count of 12 gives "出约12单".
            viewHolder.alreadyNum.setText("出约" + targetList.get(position).getOrderNumber() + "单");
            // Start and end times are joined with " 至 ", giving "begin 至 end".
            viewHolder.time.setText(targetList.get(position).getBeginTime() + " 至 " + targetList.get(position).getEndTime());
            viewHolder.location.setText(targetList.get(position).getAddress());
            return view;
        }

        // Holds the child views found once per inflated row, so getView avoids repeated
        // findViewById calls on recycled rows.
        class ViewHolder {
            TextView eva1;
            TextView eva2;
            TextView eva3;
            TextView eva4;
            TextView name;
            TextView mark;
            TextView alreadyNum;
            TextView time;
            TextView location;
            TextView willingTime;
            TextView choose;
            RoundImageView head;

            public ViewHolder(View view) {
                eva1 = (TextView) view.findViewById(R.id.eva_1);
                eva2 = (TextView) view.findViewById(R.id.eva_2);
                eva3 = (TextView) view.findViewById(R.id.eva_3);
                eva4 = (TextView) view.findViewById(R.id.eva_4);
                name = (TextView) view.findViewById(R.id.name);
                mark = (TextView) view.findViewById(R.id.mark);
                alreadyNum = (TextView) view.findViewById(R.id.alreadyNum);
                time = (TextView) view.findViewById(R.id.time);
                location = (TextView) view.findViewById(R.id.location);
                willingTime = (TextView) view.findViewById(R.id.willing_time);
                choose = (TextView) view.findViewById(R.id.choose);
                head = (RoundImageView) view.findViewById(R.id.head);
            }
        }
    };

    private OrderTipDialog orderTipDialog;

    private WaitDialog waitDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_target);

        // Both dialogs are built once here and reused by every cancel click and every request.
        orderTipDialog = new OrderTipDialog(mActivity);
        waitDialog = new WaitDialog(mActivity);

        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(0xffffffff);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        // A pull restarts from page 0 through initData, whose callback stops this spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {//下拉刷新
                initData();
            }
        });

        // loadMoreCallBack is declared below but is an instance-field initializer, so it is
        // already set when onCreate runs.
        LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
        listView.setOnScrollListener(loadMoreListener);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mActivity, TargetInfoActivity.class);
                intent.putExtra("id", targetList.get(position).getAnchorId());
                intent.putExtra("confirmId", targetList.get(position).getOrderConfirmId());
                // The cast needs the runtime list to implement Serializable, otherwise a
                // ClassCastException is thrown; it also selects the putExtra(String, Serializable)
                // overload.
                intent.putExtra("evaluateList", (Serializable) targetList.get(position).getEvaluateList());
                startActivity(intent);
            }
        });

        if (getIntent().getStringExtra("orderNo") != null) {
            orderNo = getIntent().getStringExtra("orderNo");
        }

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Title and confirm listener are set again on each click; the listener only runs
                // when the user confirms in the dialog.
                orderTipDialog.setTitleAndConfirmNameListener("确定不想去了?", "确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The wait dialog is dismissed in the callback on both success and
                        // failure.
                        waitDialog.show();
                        OrderBo.cancelOrder(orderNo, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if (result.isSuccess()) {
                                    PrintUtil.toastMakeText("订单已取消");
                                    // On success calls ActivityManager's finishExceptOne with
                                    // MainActivity.class.
                                    ActivityManager.getActivity().finishExceptOne(MainActivity.class);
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
        // The initial load runs after every listener and the order number are set up.
        initData();
    }

    private void initData() {
        // Reset first so the request asks for page 0 and later loads continue from here.
        pageNum = 0;
        waitDialog.show();
        OrderBo.confirmList(pageNum, new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    // The fresh response replaces any pages appended by earlier load-more calls.
                    target = result.getObj(Target.class);
                    targetList = target.getConfirmFormList();
                    // A missing list becomes empty so getCount and the click handler can still
                    // call size and get.
                    if (targetList == null) {
                        targetList = new ArrayList<>();
                    }
                    String sex = "";
                    // "male" maps to "大神", "female" to "宝贝", and any other value leaves the label
                    // empty. Example: total 3 with "female" gives "3位宝贝应约，请选择".
                    if (target.getSex().equals("male")) {
                        sex = "大神";
                    } else if (target.getSex().equals("female")) {
                        sex = "宝贝";
                    }
                    topTv.setText(target.getTotalNumber() + "位" + sex + "应约，请选择");
                    // The page counter moves past 0 only when the first page held entries;
                    // otherwise load-more asks for page 0 again.
                    if (targetList != null && targetList.size() > 0) {
                        pageNum++;
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
                // Runs after success and failure alike, so a pull that fails still stops the
                // spinner.
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * Scroll offsets are ignored; only loadMore acts.
     */
    private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {//加载更多回调
        @Override
        public void onScroll(int y) {
        }

        @Override
        public void loadMore(final View footerView) {
            // Uses the current pageNum without resetting it, so pages continue after the last
            // non-empty one.
            OrderBo.confirmList(pageNum, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        Target more = result.getObj(Target.class);
                        List<Target.ConfirmFormList> moreList = more.getConfirmFormList();
                        PrintUtil.log("<<>>" + moreList);
                        // A null or empty page appends nothing and keeps pageNum, so the next
                        // trigger requests the same page again.
                        if (moreList != null && moreList.size() > 0) {
                            targetList.addAll(moreList);
                            pageNum++;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        result.printErrorMsg();
                    }
                    // The footer is hidden after every response, success or failure; footerView
                    // may be null, hence the check.
                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                }
            });
        }
    };
}
