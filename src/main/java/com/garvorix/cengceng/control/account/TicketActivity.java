/*
 * Lists vouchers in pages and, when started with a "type" extra of "pay", lets the user pick one
 * to send back to the caller. initData fetches page 0 into ticketList behind a wait dialog. The
 * scroll listener's loadMore callback appends later pages using the shared pageNum, which moves
 * forward only on a non-empty page. Each row shows the voucher's content, its price and a validity
 * range built from its begin and end times.
 */
package com.garvorix.cengceng.control.account;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.view.FindViewById;
import com.alranex.android.geek.view.listener.LoadMoreListener;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.entity.Account;
import com.garvorix.cengceng.view.UserEmptyView;

import java.util.ArrayList;
import java.util.List;

public class TicketActivity extends BaseActivity {

	@FindViewById(id=R.id.listview)
	private ListView listView;
	private WaitDialog waitDialog;
	
	/**
	 * initData replaces this list; the adapter and click handler read the field each time, so they
	 * always see the current list.
	 */
	private List<Account> ticketList = new ArrayList<>();
	/**
	 * Next page to request. For example, it becomes 1 after a non-empty first page, so the first
	 * loadMore asks for page 1.
	 */
	private int pageNum = 0;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);
		
		LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
		listView.setOnScrollListener(loadMoreListener);
		
		waitDialog = new WaitDialog(mActivity);
		listView.setAdapter(adapter);
		
		// Without the extra, or with any value other than "pay", rows have no click handler and
		// the list is only for viewing.
		if(getIntent().getStringExtra("type") != null){
			if (getIntent().getStringExtra("type").equals("pay")) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Puts the tapped voucher's id and price into the result. position indexes
						// ticketList directly.
						Intent intent = new Intent();
						intent.putExtra("voucherId", ticketList.get(position).getId());
						intent.putExtra("price", ticketList.get(position).getPrice());
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}
		
		initData();
		
	}
	
	/**
	 * Restarts at page 0. The wait dialog is dismissed whatever the response.
	 */
	private void initData(){
		pageNum = 0;
		waitDialog.show();
		
		AccountBo.voucherList(pageNum, new NewResultCallBack() {
			
			@Override
			public void onResultSuccess(int what, Result result) {
				if (result.isSuccess()) {
					ticketList = result.getListObj(Account.class);
					
					// A null or empty first page adds an empty view and installs a fresh list, so
					// getCount returns 0 and loadMore can still append.
					if (ticketList == null || ticketList.size() <= 0 ) {
						UserEmptyView emptyView = new UserEmptyView(mActivity);
						((ViewGroup) listView.getParent()).addView(emptyView);
						listView.setEmptyView(emptyView);
						ticketList = new ArrayList<>();
					}else {
						pageNum ++;
					}
					adapter.notifyDataSetChanged();
				}else {
					result.printErrorMsg();
				}
				
				waitDialog.dismiss();
				
			}
		});
	}
	
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public int getCount() {
			return ticketList.size();
		}
		
		@Override
		public Object getItem(int position) {
			return position;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_ticket, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag(); 
			}
			
			viewHolder.name.setText(ticketList.get(position).getContent());
			viewHolder.price.setText(ticketList.get(position).getPrice());
			// The validity text is a fixed prefix, then the begin time, a dash and the end time.
			viewHolder.time.setText("有效期："+ticketList.get(position).getBeginTime() + " — "+ticketList.get(position).getEndTime());
			
			
			return convertView;
		}
		class ViewHolder{
			TextView name;
			TextView price;
			TextView time;

			public ViewHolder(View view) {
				this.name = (TextView) view.findViewById(R.id.name);
				this.price = (TextView) view.findViewById(R.id.price);
				this.time = (TextView) view.findViewById(R.id.time);
			}
			
		}
	};
	
	private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {
		

		@Override
		public void onScroll(int current) {
		}
		
		@Override
		public void loadMore(View progressView) {
			// Requests pageNum as left by the last non-empty page.
			AccountBo.voucherList(pageNum, new NewResultCallBack() {
				
				@Override
				public void onResultSuccess(int what, Result result) {
					if (result.isSuccess()) {
						List<Account> moreList = result.getListObj(Account.class);
						// A null or empty page neither appends rows nor advances pageNum.
						if (moreList != null && moreList.size() > 0) {
							ticketList.addAll(moreList);
							pageNum++;
							adapter.notifyDataSetChanged();
						}
						
					}else {
						result.printErrorMsg();
					}
					// The progress view is hidden after every response.
					if (progressView != null) {
						progressView.setVisibility(View.GONE);
					}
				}
			});
		}
	};
}
