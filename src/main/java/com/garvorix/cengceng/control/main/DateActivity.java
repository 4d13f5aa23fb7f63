/*
 * Paged list of the current user's date orders with a per-row state display. initData loads page 0
 * under a wait dialog and replaces orderList. The load-more callback, driven by scrolling,
 * requests page pageNum and appends the result. pageNum and orderList are shared by both paths and
 * advance only on a non-empty page. The adapter maps each order's type code and state to labels
 * and shows an evaluate button for one state. Tapping a row opens DateInfoActivity only for
 * finished orders and shows a state toast otherwise.
 */
package com.garvorix.cengceng.control.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.alranex.android.geek.view.listener.LoadMoreListener;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.control.gift.EvaluationActivity;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.view.RoundImageView;
import com.garvorix.cengceng.view.UserEmptyView;

import java.util.ArrayList;
import java.util.List;

/**
 * 约会记录
 */
public class DateActivity extends BaseActivity {

  @FindViewById(id = R.id.listview) private ListView listView;

  /**
   * Backing list for the adapter. initData replaces it and loadMore appends to it. The adapter
   * reads the field on every call, so a replaced list shows after notifyDataSetChanged.
   */
  private List<Order> orderList = new ArrayList<Order>();
  /**
   * The next page to request. It starts at 0 and is incremented only after a non-empty page
   * arrives. For example, once page 0 has loaded it is 1, so the first load-more asks for page 1;
   * an empty page leaves it unchanged, and the next trigger asks for the same page again.
   */
  private int pageNum = 0;
  private WaitDialog waitDialog;

  private BaseAdapter adapter = new BaseAdapter() {

    @Override public int getCount() {
      return orderList.size();
    }

    @Override public Object getItem(int i) {
      return i;
    }

    @Override public long getItemId(int i) {
      return i;
    }

    // Rows are recycled through the ViewHolder kept in the view's tag. Every field below is set on
    // each call, so no text from a reused row survives.
    @Override public View getView(int i, View view, ViewGroup viewGroup) {
      ViewHolder viewHolder;
      if (view == null) {
        view = mInflater.inflate(R.layout.item_date, null);
        viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) view.getTag();
      }

      GeekBitmap.display(mActivity, viewHolder.head, orderList.get(i).getAvatarUrl(),
          R.mipmap.ic_nohead);
      viewHolder.name.setText(orderList.get(i).getNickName());
      // The position is stored on the name view because the evaluate listener is created once per
      // holder. Reading the tag at click time gives the row the holder currently shows, not the
      // one it was built for.
      viewHolder.name.setTag(i);
      String t = "";
      // Five type codes have labels; any other code leaves the type text empty.
      if (orderList.get(i).getOrderType().equals("aboumeal")) {
        t = "约吃饭";
      } else if (orderList.get(i).getOrderType().equals("aboutea")) {
        t = "约喝茶";
      } else if (orderList.get(i).getOrderType().equals("aboucoffee")) {
        t = "约咖啡";
      } else if (orderList.get(i).getOrderType().equals("abousing")) {
        t = "约唱歌";
      } else if (orderList.get(i).getOrderType().equals("aboumovie")) {
        t = "约电影";
      }
      viewHolder.type.setText(t);
      viewHolder.location.setText(orderList.get(i).getAddress());
      // Keeps characters 5 through 15 of each time. For a value shaped "yyyy-MM-dd HH:mm:ss" this
      // is "MM-dd HH:mm". Both times must be at least 16 characters long.
      viewHolder.time.setText(
          orderList.get(i).getBeginTime().substring(5, 16) + " 至 " + orderList.get(i)
              .getEndTime()
              .substring(5, 16));
      // The button is set to GONE in the other branch, so a recycled row that showed it for
      // "userevaluate" does not keep it.
      if (orderList.get(i).getOrderState().equals("userevaluate")) {
        viewHolder.evaluate.setVisibility(View.VISIBLE);
      } else {
        viewHolder.evaluate.setVisibility(View.GONE);
      }
      String orderState = orderList.get(i).getOrderState();
      // A price wins over the state label. Only a cancelled order adds a note after the price.
      // Any other state without a price shows nothing, not a recycled row's text.
      if (orderList.get(i).getPrice() != null) {
        if ("ordercancel".equals(orderState)) {
          viewHolder.price.setText("¥" + orderList.get(i).getPrice() + " 订单取消");
        } else {
          viewHolder.price.setText("¥" + orderList.get(i).getPrice());
        }
      } else if ("hasorder".equals(orderState)) {
        viewHolder.price.setText("已约定");
      } else if ("rendezvousing".equals(orderState)) {
        viewHolder.price.setText("约会中");
      } else if ("rendezvousfinish".equals(orderState)) {
        viewHolder.price.setText("约会完成");
      } else if ("ordercancel".equals(orderState)) {
        viewHolder.price.setText("订单取消");
      } else {
        viewHolder.price.setText("");
      }

      return view;
    }

    class ViewHolder {
      RoundImageView head;
      TextView name;
      TextView time;
      TextView location;
      TextView type;
      TextView evaluate;
      TextView price;

      public ViewHolder(View view) {
        head = (RoundImageView) view.findViewById(R.id.head);
        name = (TextView) view.findViewById(R.id.name);
        time = (TextView) view.findViewById(R.id.time);
        location = (TextView) view.findViewById(R.id.location);
        type = (TextView) view.findViewById(R.id.type);
        evaluate = (TextView) view.findViewById(R.id.evaluate);
        price = (TextView) view.findViewById(R.id.price);

        // Attached once, when the row view is inflated, and reused for every position that view
        // later shows.
        evaluate.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            int position = (Integer) name.getTag();
            final Intent intent = new Intent(mActivity, EvaluationActivity.class);
            intent.putExtra("orderNo", orderList.get(position).getOrderNo());
            startActivity(intent);
          }
        });
      }
    }
  };

  @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_date);

    // loadMoreCallBack is a field initializer, so it is already set when onCreate passes it here.
    LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
    listView.setOnScrollListener(loadMoreListener);
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Only "orderfinish" opens the detail screen, passing the order number as the "orderNo"
        // extra; every other state only shows a toast.
        if (orderList.get(i).getOrderState().equals("orderfinish")) {
          Intent intent = new Intent(mActivity, DateInfoActivity.class);
          intent.putExtra("orderNo", orderList.get(i).getOrderNo());
          startActivity(intent);
        } else if (orderList.get(i).getOrderState().equals("ordercancel")) {
          PrintUtil.toastMakeText("该订单已取消");
        }
        else if (orderList.get(i).getOrderState().equals("userevaluate")) {
          PrintUtil.toastMakeText("您尚未评价");
        }
        else if (orderList.get(i).getOrderState().equals("anchorevaluate")) {
          PrintUtil.toastMakeText("对方尚未评价");
        }
        else {
          PrintUtil.toastMakeText("该订单尚未完成");
        }
      }
    });
    // Created before initData, which shows it at once.
    waitDialog = new WaitDialog(mActivity);
    initData();
  }

  private LoadMoreListener.LoadMoreCallBack loadMoreCallBack =
      new LoadMoreListener.LoadMoreCallBack() {
        @Override public void onScroll(int y) {

        }

        // The result is appended to orderList and pageNum advances only for a non-empty page. A
        // failed or empty response leaves both unchanged. When v is given, it is hidden after
        // every response, success or not.
        @Override public void loadMore(final View v) {
          OrderBo.userOrderList(pageNum, new NewResultCallBack() {
            @Override public void onResultSuccess(int what, Result result) {
              if (result.isSuccess()) {
                List<Order> moreList = result.getListObj(Order.class);
                if (moreList != null && moreList.size() > 0) {
                  orderList.addAll(moreList);
                  pageNum++;
                  adapter.notifyDataSetChanged();
                }
              } else {
                result.printErrorMsg();
              }
              if (v != null) {
                v.setVisibility(View.GONE);
              }
            }
          });
        }
      };

  private void initData() {
    // Reset so the first request is always page 0, whatever earlier loads did.
    pageNum = 0;
    waitDialog.show();
    OrderBo.userOrderList(pageNum, new NewResultCallBack() {
      @Override public void onResultSuccess(int what, Result result) {
        if (result.isSuccess()) {

          // The list is replaced rather than appended to, so anything loaded before is dropped.
          orderList = result.getListObj(Order.class);

          if (orderList != null && orderList.size() > 0) {
            pageNum++;
          } else {
            // On an empty result, a UserEmptyView is added to the ListView's parent and set as its
            // empty view, so the list area shows it instead of blank rows.
            UserEmptyView view = new UserEmptyView(mActivity);
            ((ViewGroup) (listView.getParent())).addView(view);
            listView.setEmptyView(view);
            // the result may be null, so keep an empty list for the adapter
            orderList = new ArrayList<Order>();
          }
          adapter.notifyDataSetChanged();
        } else {
          // On failure orderList keeps its previous contents, and the dialog is still dismissed
          // below.
          result.printErrorMsg();
        }
        waitDialog.dismiss();
      }
    });
  }
}
