/*
 * Detail screen for one order, whose number arrives as the "orderNo" extra. initView sets the
 * price font and creates the wait dialog before initData uses it. initData fetches the order and
 * fills the header, type label, score, up to four evaluation tags, price and an optional voucher.
 * It then fills two read-only rating bars and two tag grids, choosing which side's data goes first
 * by the cached viewer type. initGridLayout builds each grid from a string list, one fixed-size
 * cell per entry.
 */
package com.garvorix.cengceng.control.main;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.ArrayUtil;
import com.alranex.android.geek.utils.Window;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.view.RoundImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 约会详情
 */
public class DateInfoActivity extends BaseActivity {

  @FindViewById(id = R.id.head) private RoundImageView headIv;
  @FindViewById(id = R.id.name) private TextView nameTv;
  @FindViewById(id = R.id.type) private TextView typeTv;
  @FindViewById(id = R.id.mark) private TextView markTv;
  @FindViewById(id = R.id.eva_1) private TextView eva1Tv;
  @FindViewById(id = R.id.eva_2) private TextView eva2Tv;
  @FindViewById(id = R.id.eva_3) private TextView eva3Tv;
  @FindViewById(id = R.id.eva_4) private TextView eva4Tv;
  @FindViewById(id = R.id.price) private TextView priceTv;

  @FindViewById(id = R.id.gridLayout) private GridLayout gridLayout;
  @FindViewById(id = R.id.gridLayout2) private GridLayout gridLayout2;

  @FindViewById(id = R.id.ratingbar) private RatingBar ratingbar;
  @FindViewById(id = R.id.ratingbar2) private RatingBar ratingbar2;
  @FindViewById(id = R.id.voucher_layout) private View voucherLayout;
  @FindViewById(id = R.id.voucher) private TextView voucherTv;

  private WaitDialog waitDialog;

  /**
   * Both lists are replaced in initData from the fetched order before the grids are built.
   */
  private List<String> anchorList = new ArrayList<>();
  private List<String> userList = new ArrayList<>();

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_date_info);

    initView();

    initData();
  }

  private void initView() {
    Typeface typeface = Typeface.createFromAsset(getAssets(), "fonnts/futura.ttf");
    priceTv.setTypeface(typeface);

    waitDialog = new WaitDialog(mActivity);
  }

  private void initData() {
    // An absent extra gives null, which is passed on as the order number.
    String orderNo = getIntent().getStringExtra("orderNo");
    waitDialog.show();
    OrderBo.orderDetail(orderNo, new NewResultCallBack() {
      @Override public void onResultSuccess(int what, Result result) {
        if (result.isSuccess()) {
          Order order = result.getObj(Order.class);
          GeekBitmap.display(mActivity, headIv, order.getAvatarUrl());
          nameTv.setText(order.getNickName());
          String t = "";
          if (order.getOrderType().equals("aboumeal")) {
            t = "约吃饭";
          } else if (order.getOrderType().equals("aboutea")) {
            t = "约喝茶";
          } else if (order.getOrderType().equals("aboucoffee")) {
            t = "约咖啡";
          } else if (order.getOrderType().equals("abousing")) {
            t = "约唱歌";
          } else if (order.getOrderType().equals("aboumovie")) {
            t = "约电影";
          }
          typeTv.setText(t);
          markTv.setText(order.getScore());

          // Up to four tag views are filled from the list built from the order's evaluate string.
          // Views without an entry become INVISIBLE, so they keep their space and the layout does
          // not shift. For example, with two entries eva1 and eva2 get text, and eva3 and eva4 are
          // hidden. Entries after the fourth are not shown.
          List<String> evaList = ArrayUtil.strToListBySemicolon(order.getEvaluate());

          if (evaList.size() < 1) {
            eva1Tv.setVisibility(View.INVISIBLE);
            eva2Tv.setVisibility(View.INVISIBLE);
            eva3Tv.setVisibility(View.INVISIBLE);
            eva4Tv.setVisibility(View.INVISIBLE);
          } else if (evaList.size() == 1) {
            eva1Tv.setText(evaList.get(0));
            eva2Tv.setVisibility(View.INVISIBLE);
            eva3Tv.setVisibility(View.INVISIBLE);
            eva4Tv.setVisibility(View.INVISIBLE);
          } else if (evaList.size() == 2) {
            eva1Tv.setText(evaList.get(0));
            eva2Tv.setText(evaList.get(1));
            eva3Tv.setVisibility(View.INVISIBLE);
            eva4Tv.setVisibility(View.INVISIBLE);
          } else if (evaList.size() == 3) {
            eva1Tv.setText(evaList.get(0));
            eva2Tv.setText(evaList.get(1));
            eva3Tv.setText(evaList.get(2));
            eva4Tv.setVisibility(View.INVISIBLE);
          } else if (evaList.size() >= 4) {
            eva1Tv.setText(evaList.get(0));
            eva2Tv.setText(evaList.get(1));
            eva3Tv.setText(evaList.get(2));
            eva4Tv.setText(evaList.get(3));
          }

          priceTv.setText(order.getPrice());
          // The voucher row shows only when isVoucher is exactly "y"; null or any other value
          // hides it.
          if (order.getIsVoucher() != null && order.getIsVoucher().equals("y")) {
            voucherLayout.setVisibility(View.VISIBLE);
            voucherTv.setText(order.getVoucherPrice());
          } else {
            voucherLayout.setVisibility(View.GONE);
          }

          // Makes both bars display-only, so the user cannot change the ratings shown.
          ratingbar.setIsIndicator(true);
          ratingbar2.setIsIndicator(true);

          anchorList = ArrayUtil.strToListBySemicolon(order.getAnchorEvaluate());
          userList = ArrayUtil.strToListBySemicolon(order.getUserEvaluate());

          // For the type "user" the first bar and grid get the user-side score and userEvaluate,
          // and the second get the anchor side. For any other type the two are swapped, so each
          // viewer sees their own side first.
          if (UserCache.getType().equals("user")) {
            ratingbar.setRating(order.getUserScore());
            ratingbar2.setRating(order.getAnchorScore());
            initGridLayout(gridLayout, userList);
            initGridLayout(gridLayout2, anchorList);
          } else {
            ratingbar.setRating(order.getAnchorScore());
            ratingbar2.setRating(order.getUserScore());
            initGridLayout(gridLayout, anchorList);
            initGridLayout(gridLayout2, userList);
          }
        } else {
          result.printErrorMsg();
        }
        waitDialog.dismiss();
      }
    });
  }

  /**
   * The grid is cleared first, so calling this again does not duplicate cells; a null or empty
   * list leaves it empty. Each cell is one third of Window.getWith() wide; for example, a value of
   * 1080 gives cells 360 wide. The height is Window.toPx(50.0F).
   */
  private void initGridLayout(GridLayout gridLayout, List<String> evaList) {
    gridLayout.removeAllViews();
    if (evaList != null && evaList.size() > 0) {
      final int size = evaList.size();

      for (int j = 0; j < size; j++) {
        View view = mInflater.inflate(R.layout.item_date_info, null);
        TextView name = (TextView) view.findViewById(R.id.name);
        name.setText(evaList.get(j));
        LinearLayout.LayoutParams params =
            new LinearLayout.LayoutParams(Window.getWith() / 3, Window.toPx(50.0F));
        // Built from the LinearLayout params, so the cell keeps the width and height set above and
        // is centered in its grid cell.
        GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams(params);
        layoutParams.setGravity(Gravity.CENTER);
        gridLayout.addView(view, layoutParams);
      }
    }
  }
}
