/*
 * Lists the account history page by page, choosing the source by UserCache.getType(). A "user"
 * sees recharge records from AccountBo.rechargeList, and any other type sees withdrawal records
 * from AccountBo.withdrawList. initData loads the first page into rechargeList, and a
 * LoadMoreListener on the ListView calls loadMoreCallBack to append further pages. Both share
 * pageNum, the index of the next page to request. The adapter reads rechargeList directly and
 * renders rows differently for the two account types.
 */
package com.garvorix.cengceng.control.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alranex.android.geek.GeekFragment;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.TimeUtil;
import com.alranex.android.geek.view.FindViewById;
import com.alranex.android.geek.view.listener.LoadMoreListener;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.entity.Account;
import com.garvorix.cengceng.view.AnchorEmptyView;
import com.garvorix.cengceng.view.UserEmptyView;

import java.util.ArrayList;
import java.util.List;

public class RechargeDetailFragment extends GeekFragment {

    @FindViewById(id = R.id.listview)
    private ListView listView;

    private WaitDialog waitDialog;

    /**
     * Index of the next page to fetch. It advances only after a non-empty page arrives (0 becomes
     * 1 after the first load), so an empty reply retries the same index next time.
     */
    private int pageNum = 0;
    /**
     * Starts as an empty list, not null, because the adapter's getCount calls size() before any
     * data arrives.
     */
    private List<Account> rechargeList = new ArrayList<>();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = setContentView(inflater, R.layout.fragment_recharge_detail, container, false);
        // The adapter is assigned by a field initializer when the fragment is constructed, so it
        // already exists here.
        listView.setAdapter(adapter);
        // Load-more callbacks read and advance the same pageNum that initData resets.
        LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
        listView.setOnScrollListener(loadMoreListener);
        // waitDialog must exist before initData, which shows it straight away.
        waitDialog = new WaitDialog(mActivity);
        initData();
        return view;
    }

    private void initData() {
        // A reload always starts from the first page, and the result replaces the list rather than
        // appending to it.
        pageNum = 0;
        waitDialog.show();
        if (UserCache.getType().equals("user")) {
            AccountBo.rechargeList(pageNum, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        // The adapter reads this field on each call, so replacing it and calling
                        // notifyDataSetChanged is enough to show the new rows.
                        rechargeList = result.getListObj(Account.class);
                        // Null is swapped for an empty list so that getCount and the later addAll
                        // in loadMore have a list to work on. The empty view is added to the
                        // list's parent so setEmptyView has an attached view to show in the list's
                        // place.
                        if (rechargeList == null || rechargeList.size() <= 0) {
                            UserEmptyView emptyView = new UserEmptyView(mActivity);
                            ((ViewGroup) listView.getParent()).addView(emptyView);
                            listView.setEmptyView(emptyView);
                            rechargeList = new ArrayList<>();
                        } else {
                            // Only a non-empty first page moves pageNum to 1, so load-more then
                            // asks for the second page.
                            pageNum += 1;
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        } else {
            AccountBo.withdrawList(pageNum, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        // Same flow as the recharge branch, but for withdrawal records and with
                        // the anchor empty view.
                        rechargeList = result.getListObj(Account.class);
                        if (rechargeList == null || rechargeList.size() <= 0) {
                            AnchorEmptyView emptyView = new AnchorEmptyView(mActivity);
                            ((ViewGroup) listView.getParent()).addView(emptyView);
                            listView.setEmptyView(emptyView);
                            rechargeList = new ArrayList<>();
                        } else {
                            pageNum += 1;
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
        }

    }

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return rechargeList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows reuse the ViewHolder stored in the tag, so the three TextViews are
            // looked up only when a row is first inflated.
            ViewHolder holder = null;
            if (view == null) {
                view = mInflater.inflate(R.layout.item_detail, null);
                holder = new ViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The account type is read for every row, so rows match the list that initData loaded
            // for that same type.
            if (UserCache.getType().equals("user")) {
                // A mode other than alipay or wechat leaves the label blank.
                String mode = "";
                if (rechargeList.get(i).getRechargeMode().equals("alipay")) {
                    mode = "支付宝";
                } else if (rechargeList.get(i).getRechargeMode().equals("wechat")) {
                    mode = "微信";
                }
                holder.name.setText(mode);
                holder.time.setText(rechargeList.get(i).getPayTime());
                // Recharges are shown as credits with a "+ " prefix, and payTime is shown as
                // given.
                holder.num.setText("+ " + rechargeList.get(i).getPrice());
            } else {
                String mode = "";
                if (rechargeList.get(i).getWithdrawType().equals("alipay")) {
                    mode = "支付宝";
                } else if (rechargeList.get(i).getWithdrawType().equals("bank")) {
                    mode = "银行卡";
                }
                holder.name.setText(mode);
                // Withdrawal times go through TimeUtil.parseString, unlike recharge rows.
                holder.time.setText(TimeUtil.parseString(rechargeList.get(i).getCreateTime()));
                // The review state is appended after setText, so a pending Alipay withdrawal reads
                // "支付宝(审核中)"; an unknown state adds nothing.
                if (rechargeList.get(i).getWithdrawState().equals("waiting")) {
                    holder.name.append("(审核中)");
                } else if (rechargeList.get(i).getWithdrawState().equals("agree")) {
                    holder.name.append("(审核通过)");
                } else if (rechargeList.get(i).getWithdrawState().equals("refuse")) {
                    holder.name.append("(审核拒绝)");
                }
                // Withdrawals are shown as outgoing amounts with a dash prefix.
                holder.num.setText("— " + rechargeList.get(i).getPrice());
            }
            return view;
        }

        class ViewHolder {
            TextView name;

            TextView time;

            TextView num;

            public ViewHolder(View view) {
                name = (TextView) view.findViewById(R.id.name);
                time = (TextView) view.findViewById(R.id.time);
                num = (TextView) view.findViewById(R.id.num);
            }
        }
    };

    private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {
        @Override
        public void loadMore(final View footerView) {
            // One callback serves both list types. It appends the next page and advances pageNum
            // only when that page has rows. It hides the footer whether the result is a success,
            // an error or an empty page.
            NewResultCallBack callBack = new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        List<Account> moreList = result.getListObj(Account.class);
                        if (moreList != null && moreList.size() > 0) {
                            rechargeList.addAll(moreList);
                            pageNum += 1;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        result.printErrorMsg();
                    }
                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                }
            };
            // The next page comes from the same source that initData used for this account type.
            if (UserCache.getType().equals("user")) {
                AccountBo.rechargeList(pageNum, callBack);
            } else {
                AccountBo.withdrawList(pageNum, callBack);
            }
        }

        @Override
        public void onScroll(int i) {

        }
    };

}
