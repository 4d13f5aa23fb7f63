// Stand-in for the RongCloud IMKit SDK (not available): keeps private conversations in memory; tests deliver messages with receiveMessage.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

/**
 * There is no IM server: a token stands for the user id it was issued to, and messages exist only in this process.
 * State is guarded by this object; observers are always called on the main thread.
 */
public class RongIM {
    private static final RongIM INSTANCE = new RongIM();

    private final Map<String, Conversation> conversations = new LinkedHashMap<String, Conversation>();
    private final Map<String, List<Message>> messages = new LinkedHashMap<String, List<Message>>();
    private final Map<IUnReadMessageObserver, List<Conversation.ConversationType>> observers =
            new LinkedHashMap<IUnReadMessageObserver, List<Conversation.ConversationType>>();
    private String currentUserId;
    private UserInfo currentUserInfo;
    /** Target of the ConversationActivity in front; its incoming messages count as read. */
    private String openTargetId;

    public static void init(Context context) {
        // Nothing to set up: everything is kept in memory.
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(token)) {
                    callback.onTokenIncorrect();
                    return;
                }
                synchronized (INSTANCE) {
                    INSTANCE.currentUserId = token;
                }
                callback.onSuccess(token);
            }
        });
    }

    public synchronized void addUnReadMessageCountChangedObserver(final IUnReadMessageObserver observer,
                                                                   Conversation.ConversationType... types) {
        observers.put(observer, Arrays.asList(types));
        final int count = unreadCount(observers.get(observer));
        post(new Runnable() {
            @Override
            public void run() {
                observer.onCountChanged(count);
            }
        });
    }

    public synchronized void removeUnReadMessageCountChangedObserver(IUnReadMessageObserver observer) {
        observers.remove(observer);
    }

    public synchronized void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
        if (userInfo != null) {
            currentUserId = userInfo.getUserId();
        }
    }

    /** Opens the private chat screen with targetId. */
    public void startPrivateChat(Context context, String targetId, String title) {
        synchronized (this) {
            Conversation conversation = conversation(Conversation.ConversationType.PRIVATE, targetId);
            if (title != null) {
                conversation.setConversationTitle(title);
            }
        }
        Intent intent = new Intent(context, ConversationActivity.class);
        intent.putExtra(ConversationActivity.EXTRA_TARGET_ID, targetId);
        intent.putExtra(ConversationActivity.EXTRA_TITLE, title);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public synchronized int getUnreadCount(Conversation.ConversationType type, String targetId) {
        Conversation conversation = conversations.get(key(type, targetId));
        return conversation == null ? 0 : conversation.getUnreadMessageCount();
    }

    /** Copies of all conversations, latest message first. */
    public synchronized List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<Conversation>();
        for (Conversation c : conversations.values()) {
            Conversation copy = new Conversation(c.getConversationType(), c.getTargetId());
            copy.setConversationTitle(c.getConversationTitle());
            copy.setUnreadMessageCount(c.getUnreadMessageCount());
            copy.setLatestMessage(c.getLatestMessage());
            copy.setSentTime(c.getSentTime());
            list.add(copy);
        }
        Collections.sort(list, new Comparator<Conversation>() {
            @Override
            public int compare(Conversation a, Conversation b) {
                return Long.valueOf(b.getSentTime()).compareTo(a.getSentTime());
            }
        });
        return list;
    }

    /** Test hook: a private message from fromTargetId arrives; unread unless its chat is open. */
    public void receiveMessage(String fromTargetId, String fromName, String text) {
        synchronized (this) {
            Conversation conversation = append(fromTargetId, fromTargetId, text);
            if (fromName != null) {
                conversation.setConversationTitle(fromName);
            }
            if (!fromTargetId.equals(openTargetId)) {
                conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
            }
        }
        notifyObservers();
    }

    // ---- used by ConversationActivity ----

    public synchronized String getCurrentUserId() {
        return currentUserId;
    }

    synchronized UserInfo getCurrentUserInfo() {
        return currentUserInfo;
    }

    synchronized List<Message> getMessages(String targetId) {
        List<Message> list = messages.get(key(Conversation.ConversationType.PRIVATE, targetId));
        return list == null ? new ArrayList<Message>() : new ArrayList<Message>(list);
    }

    void sendMessage(String targetId, String text) {
        synchronized (this) {
            append(targetId, currentUserId, text);
        }
        notifyObservers();
    }

    /** Marks targetId's chat as shown (null: none shown) and its messages as read. */
    void setOpenConversation(String targetId) {
        synchronized (this) {
            openTargetId = targetId;
            if (targetId != null) {
                conversation(Conversation.ConversationType.PRIVATE, targetId).setUnreadMessageCount(0);
            }
        }
        notifyObservers();
    }

    // ---- internals (callers hold the lock) ----

    private Conversation append(String targetId, String senderId, String text) {
        Conversation conversation = conversation(Conversation.ConversationType.PRIVATE, targetId);
        Message message = new Message(senderId, text, System.currentTimeMillis());
        messages.get(key(Conversation.ConversationType.PRIVATE, targetId)).add(message);
        conversation.setLatestMessage(text);
        conversation.setSentTime(message.getSentTime());
        return conversation;
    }

    private Conversation conversation(Conversation.ConversationType type, String targetId) {
        String key = key(type, targetId);
        Conversation conversation = conversations.get(key);
        if (conversation == null) {
            conversation = new Conversation(type, targetId);
            conversations.put(key, conversation);
            messages.put(key, new ArrayList<Message>());
        }
        return conversation;
    }

    private int unreadCount(List<Conversation.ConversationType> types) {
        int count = 0;
        for (Conversation c : conversations.values()) {
            if (types.contains(c.getConversationType())) {
                count += c.getUnreadMessageCount();
            }
        }
        return count;
    }

    private void notifyObservers() {
        post(new Runnable() {
            @Override
            public void run() {
                Map<IUnReadMessageObserver, Integer> counts = new LinkedHashMap<IUnReadMessageObserver, Integer>();
                synchronized (RongIM.this) {
                    for (Map.Entry<IUnReadMessageObserver, List<Conversation.ConversationType>> e : observers.entrySet()) {
                        counts.put(e.getKey(), unreadCount(e.getValue()));
                    }
                }
                for (Map.Entry<IUnReadMessageObserver, Integer> e : counts.entrySet()) {
                    e.getKey().onCountChanged(e.getValue());
                }
            }
        });
    }

    private static String key(Conversation.ConversationType type, String targetId) {
        return type.name() + ":" + targetId;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
