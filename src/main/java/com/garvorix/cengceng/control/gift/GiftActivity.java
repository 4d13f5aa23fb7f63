/*
 * Shows the goods list as a two-column grid and lets the user pick one item. initData requests the
 * list once through OrderBo.goodsList, replaces goodsList and rebinds. Tapping an item's image
 * opens GiftInfoActivity with the item id, the orderNo read in onCreate and the incoming "is_show"
 * extra, then closes this screen. The recharge button opens RechargeActivity and leaves this
 * screen open.
 */
package com.garvorix.cengceng.control.gift;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.control.account.RechargeActivity;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.util.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class GiftActivity extends BaseActivity {

    @FindViewById(id = R.id.recharge)
    private TextView rechargeTv;
    @FindViewById(id = R.id.recyclerView)
    private RecyclerView recyclerView;

    private int pageNum = 0;
    private WaitDialog waitDialog;
    /**
     * Starts empty, so the grid is blank until the request succeeds; the callback swaps in a new
     * list instead of adding to this one.
     */
    private List<Order> goodsList = new ArrayList<>();
    /**
     * Read from the intent in onCreate and only forwarded to GiftInfoActivity.
     */
    private String orderNo;
    private Adapter mAdapter;

    /**
     * Only rechargeTv is given this listener, so the single branch covers every click it receives.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == rechargeTv) {
                startActivity(new Intent(mActivity, RechargeActivity.class));
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift);
        waitDialog = new WaitDialog(mActivity);
        rechargeTv.setOnClickListener(clickListener);
        orderNo = getIntent().getStringExtra("orderNo");
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(mAdapter = new Adapter());
        // Two columns, matching the layout manager above.
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 10, false));
        initData();
    }

    private void initData() {
        waitDialog.show();
        OrderBo.goodsList(null, new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    goodsList = result.getListObj(Order.class);
                    mAdapter.notifyDataSetChanged();
                } else {
                    result.printErrorMsg();
                }
                // Dismissed on both outcomes, so a failed request does not leave the dialog
                // showing.
                waitDialog.dismiss();
            }
        });
    }

    class Adapter extends RecyclerView.Adapter<Adapter.MyViewHolder> {
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(mInflater.inflate(R.layout.item_gift, null, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            holder.name.setText(goodsList.get(position).getName());
            // The raw price follows "¥ ", so a price of 12 shows as "¥ 12".
            holder.price.setText("¥ " + goodsList.get(position).getPrice());
            GeekBitmap.display(mActivity, holder.img, goodsList.get(position).getPictrue());

            // Only the image is clickable. The captured position still points at the same item
            // because the list is loaded just once.
            holder.img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(mActivity, GiftInfoActivity.class);
                    intent.putExtra("id", goodsList.get(position).getId());
                    intent.putExtra("orderNo", orderNo);
                    // is_show is copied from this activity's own intent, so GiftInfoActivity
                    // receives whatever the caller passed here.
                    intent.putExtra("is_show", getIntent().getStringExtra("is_show"));
                    startActivity(intent);
                    // Finishing after the start removes this list from the back stack, so going
                    // back from GiftInfoActivity does not return here.
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return goodsList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView img;
            TextView name;
            TextView price;

            public MyViewHolder(View view) {
                super(view);
                img = (ImageView) view.findViewById(R.id.img);
                name = (TextView) view.findViewById(R.id.name);
                price = (TextView) view.findViewById(R.id.price);
            }
        }
    }
}
