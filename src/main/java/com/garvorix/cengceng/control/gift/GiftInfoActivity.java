/*
 * Shows one gift's picture, name, description and price, fetched with the "id" extra, and lets the
 * user give it. initView must run before initData because initData shows the wait dialog that
 * initView creates. The price field is set only by the detail callback and is later passed on
 * unchanged as the gift's price. Tapping pay does one of two things. When the "is_show" extra is
 * "0", it gives the gift at once from the balance. Otherwise it hands the price, "orderNo" and
 * name to PayActivity and closes this screen.
 */
package com.garvorix.cengceng.control.gift;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.dialog.GiftDialog;
import com.garvorix.cengceng.entity.Order;

public class GiftInfoActivity extends BaseActivity {

    @FindViewById(id = R.id.photo)
    private ImageView photo;

    @FindViewById(id = R.id.info)
    private TextView infoTv;

    @FindViewById(id = R.id.name)
    private TextView nameTv;

    @FindViewById(id = R.id.price)
    private TextView priceTv;

    @FindViewById(id = R.id.pay)
    private TextView payTv;

    /**
     * Comes from the intent's "orderNo" extra, not from the fetched detail. It identifies the
     * order both for the direct gift and for PayActivity.
     */
    private String orderNo;

    private WaitDialog waitDialog;

    private GiftDialog giftDialog;

    /**
     * Raw price string from the detail response. It stays null until goodsDetail succeeds.
     */
    private String price;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_info);
        initView();
        initData();
    }

    private void initData() {
        String id = getIntent().getStringExtra("id");
        waitDialog.show();
        // The wait dialog is dismissed at the end of the callback, for success and error results
        // alike.
        OrderBo.goodsDetail(id, new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()) {
                    Order order = result.getObj(Order.class);
                    infoTv.setText(order.getMemo());
                    price = order.getPrice();
                    // Both spans below split at the first "." in the price; a whole-number price
                    // such as "10" has none, and then the first span covers all of it.
                    int dot = price.contains(".") ? price.indexOf(".") : price.length();
                    SpannableString priceStr = new SpannableString("¥ " + price);
                    priceStr.setSpan(new TextAppearanceSpan(mActivity, R.style.text_style14), 0, dot + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Both +2 skip the "¥ " prefix. For a price of "12.50" the first span covers
                    // "¥ 12" and the second starts at index 4, the dot in "¥ 12.50".
                    priceStr.setSpan(new TextAppearanceSpan(mActivity, R.style.text_style12), dot + 2, priceStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    priceTv.setText(priceStr, TextView.BufferType.EDITABLE);
                    nameTv.setText(order.getName());
                    // Loads the picture into the photo view from the order's picture field.
                    GeekBitmap.display(mActivity, photo, order.getPictrue());
                } else {
                    result.printErrorMsg();
                }
                waitDialog.dismiss();
            }
        });
    }

    private void initView() {
        waitDialog = new WaitDialog(mActivity);
        giftDialog = new GiftDialog(mActivity);
        orderNo = getIntent().getStringExtra("orderNo");
        // Lets a long description scroll inside its own view.
        infoTv.setMovementMethod(ScrollingMovementMethod.getInstance());
        // Any dismissal of the gift dialog ends this screen, so after a successful gift the user
        // is not left on this screen to give it again.
        giftDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                finish();
            }
        });
        payTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "0" means give directly. The call sends no password, "balance" as pay type, no
                // voucher id, "n" as the voucher flag, and the name read back from the displayed
                // text.
                if (getIntent().getStringExtra("is_show").equals("0")) {
                    waitDialog.show();
                    OrderBo.giftGiving(null, orderNo, nameTv.getText().toString(), "balance", null, "n", price, new NewResultCallBack() {
                        @Override
                        public void onResultSuccess(int what, Result result) {
                            if (result.isSuccess()) {
                                PrintUtil.toastMakeText("赠送礼物成功");
                                // The confirm listener is attached only after a successful
                                // response, so the dialog's confirm opens EvaluationActivity for
                                // this orderNo.
                                giftDialog.setConfirmListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent intent = new Intent(mActivity, EvaluationActivity.class);
                                        intent.putExtra("orderNo", orderNo);
                                        startActivity(intent);
                                    }
                                });
                                giftDialog.show();
                            } else {
                                result.printErrorMsg();
                            }
                            waitDialog.dismiss();
                        }
                    });
                } else {
                    // Any other "is_show" value goes to PayActivity to choose a payment method.
                    // finish then removes this screen from the back stack.
                    Intent intent = new Intent(mActivity, PayActivity.class);
                    intent.putExtra("price", price);
                    intent.putExtra("orderNo", orderNo);
                    intent.putExtra("title", nameTv.getText().toString());
                    startActivity(intent);
                    finish();
                }
            }
        });
    }
}
