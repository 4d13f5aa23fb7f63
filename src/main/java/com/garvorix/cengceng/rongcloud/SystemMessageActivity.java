/*
 * Paged list of system messages. initData loads the first page into systemList and shows an empty
 * view when that page holds nothing. The load-more scroll callback fetches further pages with
 * pageNum and appends them. The adapter reads systemList on every call, so replacing or extending
 * the list and then notifying the adapter refreshes the rows. Tapping a row opens MessageActivity
 * with that message's id.
 */
package com.garvorix.cengceng.rongcloud;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.TimeUtil;
import com.alranex.android.geek.view.FindViewById;
import com.alranex.android.geek.view.listener.LoadMoreListener;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.entity.Message;
import com.garvorix.cengceng.view.UserEmptyView;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageActivity extends BaseActivity {

    @FindViewById(id = R.id.listview)
    private ListView listView;
    private List<Message> systemList = new ArrayList<>();
    /**
     * Number of the next page to request; it starts at 0 and advances only when a request returns
     * at least one message, so an empty or failed page is asked for again on the next load.
     */
    private int pageNum = 0;

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return systemList.size();
        }

        @Override
        public Object getItem(int position) {
            // No item objects are exposed; the click handler reads systemList by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycled rows reuse the ViewHolder stored in the tag, which avoids repeated
            // findViewById calls.
            if (convertView == null){
                convertView = mInflater.inflate(R.layout.item_system,null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.title.setText(systemList.get(position).getTitle());
            viewHolder.time.setText(TimeUtil.parseString(systemList.get(position).getUpdateTime()));
            viewHolder.content.setText(systemList.get(position).getContent());

            return convertView;
        }

        class ViewHolder{
            TextView title;
            TextView time;
            TextView content;

            public ViewHolder(View view){
                title = (TextView) view.findViewById(R.id.title);
                time = (TextView) view.findViewById(R.id.time);
                content = (TextView) view.findViewById(R.id.content);
            }
        }
    };

    private LoadMoreListener.LoadMoreCallBack loadMoreCallBack = new LoadMoreListener.LoadMoreCallBack() {
        @Override
        public void loadMore(View footerView) {
            UserBo.messageList(pageNum, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if (result.isSuccess()) {
                        // This local list shadows the field, which is why the append names
                        // SystemMessageActivity.this explicitly.
                        List<Message> systemList = result.getListObj(Message.class);
                        if (systemList != null && systemList.size() > 0) {
                            SystemMessageActivity.this.systemList.addAll(systemList);
                            // pageNum is bumped before the refresh, so the next scroll asks for
                            // the following page.
                            pageNum++;
                            adapter.notifyDataSetChanged();
                        }
                    }else {
                        result.printErrorMsg();
                    }
                    // The footer is hidden in every outcome of the callback, success or failure.
                    if (footerView != null) {
                        footerView.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public void onScroll(int scrollY) {

        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);

        LoadMoreListener loadMoreListener = new LoadMoreListener(listView, mInflater, loadMoreCallBack);
        listView.setOnScrollListener(loadMoreListener);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mActivity,MessageActivity.class);
                // MessageActivity reads this id extra to fetch the message detail.
                intent.putExtra("id",systemList.get(position).getId());
                startActivity(intent);
            }
        });

        initData();
    }

    private void initData(){
        // Resetting to 0 makes this a full reload starting from the first page.
        pageNum = 0;
        UserBo.messageList(pageNum, new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                if (result.isSuccess()){
                    // Replaces the whole list reference; the adapter picks up the new list because
                    // it reads the field on each call.
                    systemList = result.getListObj(Message.class);
                    if (systemList != null && systemList.size() > 0){
                        pageNum++;
                    }else {
                        // An empty view is added to the list's parent each time this branch runs.
                        UserEmptyView emptyView = new UserEmptyView(mActivity);
                        ((ViewGroup)(listView.getParent())).addView(emptyView);
                        listView.setEmptyView(emptyView);
                        // the result may carry no list at all
                        systemList = new ArrayList<>();
                    }
                    adapter.notifyDataSetChanged();
                }else {
                    result.printErrorMsg();
                }
            }
        });
    }
}
