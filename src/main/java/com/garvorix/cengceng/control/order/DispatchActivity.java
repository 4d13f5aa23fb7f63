/*
 * Shows the order that is waiting for an anchor and leaves for TargetActivity when one accepts.
 * The order number comes from the starting Intent and drives the detail request, the cancel
 * request and the manual move. jumpReceiver is registered in onCreate and unregistered in
 * onDestroy, so a broadcast only moves the screen on while it exists. A successful cancel and
 * every move to TargetActivity both finish this activity.
 */
package com.garvorix.cengceng.control.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.entity.Order;

/**
 * 派单中: the client waits here after creating an order (extra "orderNo"). The "jump" push
 * (an anchor accepted, extra "orderNo") or the "查看应约" button moves on to TargetActivity.
 */
public class DispatchActivity extends BaseActivity {

    @FindViewById(id = R.id.type)
    private TextView typeTv;
    @FindViewById(id = R.id.time)
    private TextView timeTv;
    @FindViewById(id = R.id.location)
    private TextView locationTv;
    @FindViewById(id = R.id.confirm)
    private TextView targetTv;
    @FindViewById(id = R.id.cancel)
    private TextView cancelTv;

    /**
     * Parallel to NAMES: the order type found at index i is shown as NAMES[i].
     */
    private static final String[] TYPES = {"aboumeal", "aboutea", "aboumovie", "aboucoffee", "abousing"};
    private static final String[] NAMES = {"约吃饭", "约喝茶", "约电影", "约咖啡", "约KTV"};

    /**
     * Taken once from the Intent; the broadcast path uses the number in the broadcast instead of
     * this one.
     */
    private String orderNo;
    private WaitDialog waitDialog;
    private OrderTipDialog orderTipDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatch);
        orderNo = getIntent().getStringExtra("orderNo");
        waitDialog = new WaitDialog(mActivity);
        orderTipDialog = new OrderTipDialog(mActivity);
        // Listens for the "jump" action for as long as the activity exists, not just while it is
        // visible.
        registerReceiver(jumpReceiver, new IntentFilter("jump"));

        targetTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toTarget(orderNo);
            }
        });
        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel request only goes out after the tip dialog's confirm; the wait dialog
                // stays up until the reply.
                orderTipDialog.setTitleAndConfirmListener("确定取消订单?", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        waitDialog.show();
                        OrderBo.cancelOrder(orderNo, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                waitDialog.dismiss();
                                if (result.isSuccess()) {
                                    PrintUtil.toastMakeText("订单已取消");
                                    finish();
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
        initData();
    }

    private void initData() {
        waitDialog.show();
        OrderBo.orderDetail(orderNo, new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                waitDialog.dismiss();
                if (result.isSuccess()) {
                    Order order = result.getObj(Order.class);
                    // An order type not in TYPES leaves typeTv as the layout had it.
                    for (int i = 0; i < TYPES.length; i++) {
                        if (TYPES[i].equals(order.getOrderType())) {
                            typeTv.setText(NAMES[i]);
                        }
                    }
                    // Times come as "yyyy-MM-dd HH:mm:ss"; "MM-dd HH:mm" is shown.
                    timeTv.setText(order.getBeginTime().substring(5, 16) + " 至 " + order.getEndTime().substring(5, 16));
                    locationTv.setText(order.getAddress());
                } else {
                    result.printErrorMsg();
                }
            }
        });
    }

    /** Hands over to the list of anchors who accepted; waiting goes on there. */
    private void toTarget(String no) {
        Intent intent = new Intent(mActivity, TargetActivity.class);
        intent.putExtra("orderNo", no);
        startActivity(intent);
        // Finishing here means back from TargetActivity does not return to the waiting screen.
        finish();
    }

    /** An anchor accepted the order. */
    private BroadcastReceiver jumpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            toTarget(intent.getStringExtra("orderNo"));
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(jumpReceiver);
    }
}
