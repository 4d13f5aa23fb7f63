/*
 * Shows a paged list of orders fetched from OrderBo.orderList with the "rendezvousfinish" filter,
 * and lets the user act on each one. initData loads page 0 when the fragment resumes, on
 * pull-to-refresh, and through lazyLoad once the views exist and the page is visible. The
 * LoadMoreListener callback appends further pages using pageNum. Both paths replace or extend the
 * shared datedList, which the adapter reads on every bind. Row buttons find their order through a
 * position tag and open the evaluation screen, a private chat or the dialer, and tapping a row
 * opens details only for finished orders.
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
import android.widget.AdapterView;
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
import com.garvorix.cengceng.control.gift.EvaluationActivity;
import com.garvorix.cengceng.control.main.DateInfoActivity;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.view.ListViewHelper;
import com.garvorix.cengceng.view.RoundImageView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

public class DatedFragment extends GeekFragment {
    /**
     * Set once in onActivityCreated and never cleared. Together with isVisible it gates lazyLoad,
     * so initData never runs before onCreateView has created waitDialog and bound the views.
     */
    private boolean isPrepared;

    /**
     * Mirrors the last user-visible hint. It is protected so subclasses can read it.
     */
    protected boolean isVisible;

    @FindViewById(id = R.id.parent)
    private RelativeLayout parent;
    @FindViewById(id = R.id.swipe)
    private SwipeRefreshLayout swipeRefreshLayout;
    @FindViewById(id = R.id.listview)
    private ListView listView;
    /**
     * initData replaces this list wholesale and loadMore appends to it. The adapter and every
     * click handler index into it by position. A null result is swapped for an empty list, so it
     * stays non-null.
     */
    private List<Order> datedList = new ArrayList<Order>();
    /**
     * Next page index for loadMore. A page 0 with items sets it to 1, and each non-empty extra
     * page adds one. After page 0 plus pages 1 and 2 have loaded, the next request asks for page
     * 3.
     */
    private int pageNum = 0;
    private WaitDialog waitDialog;
    /**
     * Shared by the permission listener and the settings dialog it opens.
     */
    private static final int PERMISSION_CODE_CALL_PHONE = 12;

    /**
     * The pager may call this before onCreateView. lazyLoad then does nothing until
     * onActivityCreated sets isPrepared and calls it again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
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
        // The flag is set before lazyLoad runs, so a page that became visible before its view
        // existed loads at this point.
        isPrepared = true;
        lazyLoad();
    }

    /**
     * 延迟加载：视图准备好（onActivityCreated 中 isPrepared = true）且可见时才加载数据
     */
    protected void lazyLoad() {
        if (isPrepared && isVisible) {
            PrintUtil.log("TAG", this.getClass().getName() + "->initData()");
            initData();
        }
    }

    /**
     * Empty hook that runs whenever the page is hidden.
     */
    protected void onInvisible() {

    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // parent, swipeRefreshLayout and listView are used right after this call, so they must be
        // bound by the time it returns.
        View view = setContentView(inflater, R.layout.job_fragment_dated, container, false);

        LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
        listView.setOnScrollListener(loadMoreListener);
        // The adapter reads the datedList field on each call. When initData assigns a new list,
        // notifyDataSetChanged is enough for the list to show it.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only "orderfinish" opens DateInfoActivity with the row's orderNo.
                // "anchorevaluate" shows one toast, and every other state shows the other toast.
                if (datedList.get(position).getOrderState().equals("orderfinish")){
                    Intent intent = new Intent(mActivity, DateInfoActivity.class);
                    intent.putExtra("orderNo", datedList.get(position).getOrderNo());
                    startActivity(intent);
                }else if (datedList.get(position).getOrderState().equals("anchorevaluate")){
                    PrintUtil.toastMakeText("您尚未评价");
                }else {
                    PrintUtil.toastMakeText("对方尚未评价");
                }
            }
        });
        //水波纹颜色的修改，（圆圈）
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.WHITE);
        //动画颜色的修改
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
        //为SwipeRefreshLayout设置监听事件
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads page 0. initData stops the spinner when the response arrives.
                initData();
            }
        });

        // Created here because initData shows it. initData is reached only after this point,
        // through lazyLoad's isPrepared check, through onResume or through a refresh.
        waitDialog = new WaitDialog(mActivity);

        return view;
    }
    /**
     * Fetches page 0 and replaces datedList rather than appending to it. It then updates the empty
     * view and redraws the list. The wait dialog and any refresh spinner are cleared on both the
     * success and the error branch.
     */
    public void initData(){
        waitDialog.show();
        OrderBo.orderList(0, "rendezvousfinish", new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    datedList = result.getListObj(Order.class);
                    if(datedList==null){
                        datedList = new ArrayList<Order>();
                    }
                    // Receives the new count before the adapter is notified. With zero orders,
                    // this is the point where the parent layout can switch to its empty state.
                    ListViewHelper.checkEmptyView(mActivity, datedList.size(), parent);
                    // Set only when page 0 arrives: a failed refresh keeps the list and its next
                    // page, and two loads in flight both leave page 1 next.
                    pageNum = datedList.size()>0 ? 1 : 0;
                    adapter.notifyDataSetChanged();
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
                if(swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });
    }
    /**
     * Binds each Order to a possibly recycled row. A reused convertView keeps whatever the
     * previous row set, so getView must set every view whose state depends on the order. The click
     * handlers read datedList directly rather than calling getItem.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return datedList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHodler = null;
            // Rows are inflated once, and the holder is kept in the view's tag. Later binds reuse
            // both and skip the findViewById lookups.
            if (null == convertView) {
                convertView = mInflater.inflate(R.layout.item_dated, null);
                viewHodler = new ViewHolder(convertView);
                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHolder) convertView.getTag();
            }
            // "rendezvousfinish" and "userevaluate" show the confirm button disabled, and
            // "orderfinish" hides it. Any other state shows it enabled. Each branch sets
            // visibility, so a recycled row never keeps the previous order's button state.
            if (datedList.get(position).getOrderState().equals("rendezvousfinish") || datedList.get(position).getOrderState().equals("userevaluate")){
                viewHodler.confirm.setVisibility(View.VISIBLE);
                viewHodler.confirm.setEnabled(false);
            }else if (datedList.get(position).getOrderState().equals("orderfinish")){
                viewHodler.confirm.setVisibility(View.GONE);
            }else {
                viewHodler.confirm.setVisibility(View.VISIBLE);
                viewHodler.confirm.setEnabled(true);
            }

            // "rendezvousfinish" shows no price. The three evaluated states show the price only
            // when one is present, and hide a recycled row's price otherwise.
            if (datedList.get(position).getOrderState().equals("rendezvousfinish")){
                viewHodler.stateLayout.setVisibility(View.VISIBLE);
                viewHodler.statePoint.setImageResource(R.mipmap.ic_order_dating);
                viewHodler.state.setText("未送礼物");
                viewHodler.price.setVisibility(View.INVISIBLE);
            }else if (datedList.get(position).getOrderState().equals("userevaluate")
                    || datedList.get(position).getOrderState().equals("anchorevaluate")
                    || datedList.get(position).getOrderState().equals("orderfinish")){
                viewHodler.stateLayout.setVisibility(View.VISIBLE);
                viewHodler.statePoint.setImageResource(R.mipmap.ic_order_date);
                viewHodler.state.setText("已送礼物");
                if (datedList.get(position).getPrice()!=null){
                    viewHodler.price.setVisibility(View.VISIBLE);
                    viewHodler.price.setText("¥"+datedList.get(position).getPrice());
                }else {
                    viewHodler.price.setVisibility(View.INVISIBLE);
                }
            }else {
                // Any state outside the four listed hides the whole state block.
                viewHodler.stateLayout.setVisibility(View.GONE);
            }

            // A null avatar URL gets the placeholder directly. Otherwise GeekBitmap loads the URL
            // with the same placeholder.
            if(datedList.get(position).getAvatarUrl()==null){
                viewHodler.head.setImageResource(R.mipmap.ic_nohead);
            }else{
                GeekBitmap.display(mActivity, viewHodler.head, datedList.get(position).getAvatarUrl(), R.mipmap.ic_nohead);
            }
            viewHodler.name.setText(datedList.get(position).getNickName());
            // Records which order this row now shows. The holder's listeners are attached once per
            // inflated row and read this tag at click time, so they act on the current order, not
            // the one the row was created for.
            viewHodler.name.setTag(position);
            // An order type matching none of the five keys leaves the label empty. This also
            // clears text left over from a recycled row.
            String name = "";
            if (datedList.get(position).getOrderType().equals("aboumeal")){
                name = "约吃饭";
            }else if (datedList.get(position).getOrderType().equals("aboutea")){
                name = "约喝茶";
            }else if (datedList.get(position).getOrderType().equals("aboucoffee")){
                name = "约咖啡";
            }else if (datedList.get(position).getOrderType().equals("abousing")){
                name = "约唱歌";
            }else if (datedList.get(position).getOrderType().equals("aboumovie")){
                name = "约电影";
            }
            viewHodler.type.setText(name);

            List<Order.EvaluateList> evaluateList = datedList.get(position).getOrderEvaluateList();
            // The first four entries fill the label slots, and slots beyond the list size are
            // hidden. A recycled row may have hidden slots for its previous order, so all four
            // are shown first.
            viewHodler.eva1.setVisibility(View.VISIBLE);
            viewHodler.eva2.setVisibility(View.VISIBLE);
            viewHodler.eva3.setVisibility(View.VISIBLE);
            viewHodler.eva4.setVisibility(View.VISIBLE);
            // Two entries fill eva1 and eva2 and hide eva3 and eva4. Six entries show only the
            // first four. An empty list hides all four slots.
            if (evaluateList.size() == 1){
                viewHodler.eva1.setText(evaluateList.get(0).getContent());
                viewHodler.eva2.setVisibility(View.INVISIBLE);
                viewHodler.eva3.setVisibility(View.INVISIBLE);
                viewHodler.eva4.setVisibility(View.INVISIBLE);
            }else if (evaluateList.size() == 2){
                viewHodler.eva1.setText(evaluateList.get(0).getContent());
                viewHodler.eva2.setText(evaluateList.get(1).getContent());
                viewHodler.eva3.setVisibility(View.INVISIBLE);
                viewHodler.eva4.setVisibility(View.INVISIBLE);
            }else if (evaluateList.size() == 3){
                viewHodler.eva1.setText(evaluateList.get(0).getContent());
                viewHodler.eva2.setText(evaluateList.get(1).getContent());
                viewHodler.eva3.setText(evaluateList.get(2).getContent());
                viewHodler.eva4.setVisibility(View.INVISIBLE);
            }else if (evaluateList.size() >= 4){
                viewHodler.eva1.setText(evaluateList.get(0).getContent());
                viewHodler.eva2.setText(evaluateList.get(1).getContent());
                viewHodler.eva3.setText(evaluateList.get(2).getContent());
                viewHodler.eva4.setText(evaluateList.get(3).getContent());
            }else {
                viewHodler.eva1.setVisibility(View.INVISIBLE);
                viewHodler.eva2.setVisibility(View.INVISIBLE);
                viewHodler.eva3.setVisibility(View.INVISIBLE);
                viewHodler.eva4.setVisibility(View.INVISIBLE);
            }
            viewHodler.mark.setText(datedList.get(position).getScore());
            // Shown as the begin time, "至", then the end time.
            viewHodler.time.setText(datedList.get(position).getBeginTime()+" 至 "+datedList.get(position).getEndTime());
            viewHodler.location.setText(datedList.get(position).getAddress());

            // The unread count comes from RongIM for the private conversation whose target id is
            // "u" plus the user id, the same id messageLayout uses to start the chat. Counts 1 to
            // 99 appear as they are, 100 or more appear as "99+" (150 shows "99+"), and 0 hides
            // the badge.
            int num = RongIM.getInstance().getUnreadCount(Conversation.ConversationType.PRIVATE, "u"+datedList.get(position).getUserId());
            if (num>0 && num <100){
                viewHodler.messageNum.setVisibility(View.VISIBLE);
                viewHodler.messageNum.setText(num+"");
            }else if (num>=100){
                viewHodler.messageNum.setVisibility(View.VISIBLE);
                viewHodler.messageNum.setText("99+");
            }else{
                viewHodler.messageNum.setVisibility(View.GONE);
            }
            return convertView;
        }

        // Built once per inflated row. The fixed setup here (cancel hidden, confirm labelled,
        // listeners attached) is not repeated in getView.
        class ViewHolder {
            RoundImageView head;//头像
            TextView name;//昵称
            TextView type;//约会类型
            TextView time;//约会时间
            TextView eva1;//标签1
            TextView eva2;//标签2
            TextView eva3;//标签3
            TextView eva4;//标签4

            TextView mark;//分数
            TextView messageNum;//消息
            TextView location;//地点
            View messageLayout;
            ImageView call;
            TextView price;//价格

            LinearLayout stateLayout;
            ImageView statePoint;
            TextView state;//状态
            TextView cancel;
            TextView confirm;
            public ViewHolder(View view) {
                price = (TextView) view.findViewById(R.id.price);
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
                stateLayout.setVisibility(View.VISIBLE);
                statePoint = (ImageView) view.findViewById(R.id.state_point);
                state = (TextView) view.findViewById(R.id.state);
                cancel = (TextView) view.findViewById(R.id.cancel);
                cancel.setVisibility(View.GONE);
                confirm = (TextView) view.findViewById(R.id.confirm);
                confirm.setText("去评价");

                // Opens EvaluationActivity with the orderNo of the row's current order. Clicks
                // arrive only where getView left the button enabled.
                confirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer)name.getTag();
                        Intent intent = new Intent(mActivity, EvaluationActivity.class);
                        intent.putExtra("orderNo", datedList.get(position).getOrderNo());
                        startActivity(intent);
                    }
                });
                // Starts a private chat with the same "u"-prefixed id used for the unread badge,
                // titled with the order's nickname.
                messageLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer)name.getTag();
                        RongIM.getInstance().startPrivateChat(mActivity, "u"+datedList.get(position).getUserId(), datedList.get(position).getNickName());
                    }
                });
                // ACTION_DIAL opens the dialer with the number filled in. It does not place the
                // call, and it needs no CALL_PHONE permission.
                call.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (Integer)name.getTag();
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + datedList.get(position).getMobileNo()));
                        startActivity(intent);
                    }
                });
            }
        }
    };

    // 创建PermissionListener对象
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantedPermissions) {
            if (requestCode == PERMISSION_CODE_CALL_PHONE) {
                if(ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED){
                }
            }
        }

        // title and message are filled only for PERMISSION_CODE_CALL_PHONE, and other request
        // codes leave them empty. The settings dialog appears only when AndPermission reports a
        // permission as always denied. In every other case nothing is shown.
        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            String title = "";
            String message = "";
            if (requestCode == PERMISSION_CODE_CALL_PHONE) {
                title = "电话权限申请失败";
                message = "您拒绝了我们必要的电话权限，不能联系大神，请在设置中授权！";
            }
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                AndPermission.defaultSettingDialog(mActivity, PERMISSION_CODE_CALL_PHONE)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };
    /**
     * Requests the page at pageNum and appends it. pageNum advances only when the page has items,
     * so after an empty or failed page the next load asks for the same page again. The footer
     * passed in is hidden once any response arrives.
     */
    private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {
        @Override
        public void loadMore(final View footerView) {
            OrderBo.orderList(pageNum, "rendezvousfinish", new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        List<Order> moreList = result.getListObj(Order.class);
                        if(moreList!=null && moreList.size()>0){
                            datedList.addAll(moreList);
                            pageNum++;
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        result.printErrorMsg();
                    }
                    if(footerView!=null){
                        footerView.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onScroll(int lastVisibleItem) {

        }
    };

    /**
     * Reloads page 0 on every resume, whatever the visibility hint, so state changes made in
     * EvaluationActivity or DateInfoActivity show up on return. A successful reload also resets
     * pageNum.
     */
    @Override
    public void onResume() {
        super.onResume();
        initData();
    }
}
