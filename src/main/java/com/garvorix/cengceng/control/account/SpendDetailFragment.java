/*
 * Shows account detail records in a paged list. initData loads page 0 into spendList behind a wait
 * dialog, and the scroll listener's loadMore callback appends later pages. Both requests send
 * "less" when UserCache reports type "user" and "add" otherwise. The adapter uses the same test to
 * put a minus or plus sign before each price. pageNum is shared by both paths and moves forward
 * only when a page comes back non-empty.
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

public class SpendDetailFragment extends GeekFragment {

	@FindViewById(id=R.id.listview)
	private ListView listView;
	
	/**
	 * Index of the next page to request. For example, after a non-empty first page it is 1, so the
	 * first loadMore asks for page 1. An empty page leaves it unchanged, so the same page is
	 * requested again next time.
	 */
	private int pageNum = 0;
	
	/**
	 * initData replaces this list rather than clearing it. The adapter reads the field on every
	 * call, so it always sees the current list.
	 */
	private List<Account> spendList = new ArrayList<>();
	
	private WaitDialog waitDialog;
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = setContentView(inflater,R.layout.fragment_spend_detail, container, false);
		
		listView.setAdapter(adapter);
		
		LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
		
		listView.setOnScrollListener(loadMoreListener);
		
		waitDialog = new WaitDialog(mActivity);
		
		initData();
		
		return v;
		
	}
	
	/**
	 * Restarts from page 0 and shows the wait dialog. The callback dismisses the dialog after both
	 * success and failure.
	 */
	private void initData(){
		pageNum = 0;
		waitDialog.show();
		String type = "";
		// Any type other than "user" is treated as the "add" side.
		if (UserCache.getType().equals("user")) {
			type = "less";
		}else{
			type = "add";
		}
		AccountBo.accountDetail(type, pageNum, new NewResultCallBack() {
			
			@Override
			public void onResultSuccess(int what, Result result) {
				if (result.isSuccess()) {
					spendList = result.getListObj(Account.class);
					
					// A null or empty first page adds an empty view that matches the user type. It
					// also swaps in a fresh list, so getCount returns 0 and a later addAll has a
					// list to add to.
					if (spendList == null || spendList.size() <= 0 ) {
						if (UserCache.getType().equals("user")) {
							UserEmptyView emptyView = new UserEmptyView(mActivity);
							((ViewGroup) listView.getParent()).addView(emptyView);
							listView.setEmptyView(emptyView);
						}else {
							AnchorEmptyView emptyView = new AnchorEmptyView(mActivity);
							((ViewGroup) listView.getParent()).addView(emptyView);
							listView.setEmptyView(emptyView);
						}
						spendList = new ArrayList<>();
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
	
	/**
	 * Builds each row from spendList by position alone: consumption type, remark and signed price.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// Reuses the ViewHolder kept in a recycled row's tag. A row is inflated and tagged
			// only when nothing is recycled.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_detail, null);
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}else {
				viewHolder = (ViewHolder) convertView.getTag(); 
			}
			
			viewHolder.name.setText(spendList.get(position).getConsumptionType());
			viewHolder.time.setText(spendList.get(position).getRemark());
			if (UserCache.getType().equals("user")) {
				viewHolder.num.setText("— "+spendList.get(position).getPrice());
			}else {
				viewHolder.num.setText("+ "+spendList.get(position).getPrice());
			}
			
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			return spendList.size();
		}
		
		class ViewHolder{
			TextView name;
			TextView time;
			TextView num;

			public ViewHolder(View view) {
				this.name = (TextView) view.findViewById(R.id.name);
				this.time = (TextView) view.findViewById(R.id.time);
				this.num = (TextView) view.findViewById(R.id.num);
			}
			
		}
	};
	
	
	private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {
		

		@Override
		public void onScroll(int current) {
		}
		
		@Override
		public void loadMore(View progressView) {
			// Uses the same type mapping as initData and requests pageNum without resetting it.
			AccountBo.accountDetail(UserCache.getType().equals("user") ? "less" : "add", pageNum, new NewResultCallBack() {
				
				@Override
				public void onResultSuccess(int what, Result result) {
					if (result.isSuccess()) {
						List<Account> moreList = result.getListObj(Account.class);
						// Only a non-empty page is appended and advances pageNum. A null or empty
						// page changes nothing.
						if (moreList != null && moreList.size() > 0) {
							spendList.addAll(moreList);
							pageNum++;
							adapter.notifyDataSetChanged();
						}
						
					}else {
						result.printErrorMsg();
					}
					// The progress view is hidden after any response, success or error.
					if (progressView != null) {
						progressView.setVisibility(View.GONE);
					}
				}
			});
		}
	};

}
