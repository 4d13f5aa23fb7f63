/*
 * Shows the IM SDK's conversations beneath a fixed system-message row. The adapter and the click
 * handler both read conversationList on every call. So onResume only has to swap in a fresh list
 * and notify, and a tap always maps to the row currently shown. The views come from
 * FindViewById-annotated fields and are first used after setContentView.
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

import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心: the system-message entry on top, then the IM conversations. Reloaded on every
 * resume, so unread counts drop after a chat was read.
 */
public class ConversationListActivity extends BaseActivity {

    @FindViewById(id = R.id.system_layout)
    private View systemLayout;
    @FindViewById(id = R.id.listview)
    private ListView listView;
    @FindViewById(id = R.id.empty)
    private TextView emptyTv;

    /**
     * Starts empty so the adapter reports zero rows until the first onResume; it is replaced, not
     * cleared, on each resume.
     */
    private List<Conversation> conversationList = new ArrayList<>();

    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return conversationList.size();
        }

        @Override
        public Object getItem(int position) {
            return conversationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // Reuses a recycled row when the list supplies one, and inflates only for new
                // rows.
                view = mInflater.inflate(R.layout.item_conversation, parent, false);
            }
            Conversation conversation = conversationList.get(position);
            ((TextView) view.findViewById(R.id.name)).setText(conversation.getConversationTitle());
            TextView numTv = (TextView) view.findViewById(R.id.message_num);
            int unread = conversation.getUnreadMessageCount();
            // The badge is hidden at zero unread and capped at three characters: 7 unread shows 7,
            // 150 unread shows 99+.
            numTv.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            numTv.setText(unread < 100 ? String.valueOf(unread) : "99+");
            return view;
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation_list);
        listView.setAdapter(adapter);
        // With no conversations, the empty text shows instead of the list.
        listView.setEmptyView(emptyTv);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Conversation conversation = conversationList.get(position);
                // Opens a private chat with the conversation's target, using the conversation
                // title as the chat title.
                RongIM.getInstance().startPrivateChat(mActivity, conversation.getTargetId(), conversation.getConversationTitle());
            }
        });
        systemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, SystemMessageActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Replacing the field is enough because every adapter method reads it anew;
        // notifyDataSetChanged then redraws the rows.
        conversationList = RongIM.getInstance().getConversationList();
        adapter.notifyDataSetChanged();
    }
}
