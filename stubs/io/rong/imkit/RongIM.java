// Stand-in for the RongCloud IMKit SDK and its service (not available): issues tokens, connects and keeps private conversations in memory.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

/**
 * There is no IM server: this process plays it. The app's server replacement asks {@link #issueToken} for each account's
 * token; {@link #connect} makes the user that token was issued for the current IM user, and every account on this device
 * sees its own conversations. State is guarded by this object; observers are always called on the main thread.
 */
public class RongIM {
    private static final RongIM INSTANCE = new RongIM();

    /** IM user id by token. */
    private final Map<String, String> users = new HashMap<String, String>();
    /** Each IM user's conversations by key, and the messages of each conversation. */
    private final Map<String, Map<String, Conversation>> conversations = new HashMap<String, Map<String, Conversation>>();
    private final Map<Conversation, List<Message>> messages = new HashMap<Conversation, List<Message>>();
    private final Map<IUnReadMessageObserver, List<Conversation.ConversationType>> observers =
            new LinkedHashMap<IUnReadMessageObserver, List<Conversation.ConversationType>>();
    private String currentUserId;
    private UserInfo currentUserInfo;

    public static void init(Context context) {
        // Nothing to set up: everything is kept in memory.
    }

    public static RongIM getInstance() {
        return INSTANCE;
    }

    /** The service's side: the app server gets a token for its user id (the id that chats name as target). */
    public static String issueToken(String userId) {
        String token = UUID.randomUUID().toString();
        synchronized (INSTANCE) {
            INSTANCE.users.put(token, userId);
        }
        return token;
    }

    public static void connect(final String token, final RongIMClient.ConnectCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                String userId;
                synchronized (INSTANCE) {
                    userId = token == null ? null : INSTANCE.users.get(token);
                    if (userId != null) {
                        INSTANCE.currentUserId = userId;
                    }
                }
                if (userId == null) {
                    callback.onTokenIncorrect();
                    return;
                }
                INSTANCE.notifyObservers();
                callback.onSuccess(userId);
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

    /** Name and portrait of the current user, shown to those it writes to. */
    public synchronized void setCurrentUserInfo(UserInfo userInfo) {
        currentUserInfo = userInfo;
    }

    /** Opens the private chat screen with targetId. */
    public void startPrivateChat(Context context, String targetId, String title) {
        synchronized (this) {
            if (currentUserId != null && title != null) {
                conversation(currentUserId, targetId).setConversationTitle(title);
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
        Conversation conversation = mine().get(key(type, targetId));
        return conversation == null ? 0 : conversation.getUnreadMessageCount();
    }

    /** Copies of the current user's conversations, latest message first. */
    public synchronized List<Conversation> getConversationList() {
        List<Conversation> list = new ArrayList<Conversation>();
        for (Conversation c : mine().values()) {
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

    // ---- used by ConversationActivity ----

    public synchronized String getCurrentUserId() {
        return currentUserId;
    }

    /** The info set for the connected user; null when none or when it was another account's. */
    synchronized UserInfo getCurrentUserInfo() {
        return currentUserInfo != null && currentUserInfo.getUserId() != null
                && currentUserInfo.getUserId().equals(currentUserId) ? currentUserInfo : null;
    }

    synchronized List<Message> getMessages(String targetId) {
        List<Message> list = messages.get(mine().get(key(Conversation.ConversationType.PRIVATE, targetId)));
        return list == null ? new ArrayList<Message>() : new ArrayList<Message>(list);
    }

    /** Stores the message in both sides' conversations; it is unread for targetId until it opens the chat. */
    void sendMessage(String targetId, String text) {
        synchronized (this) {
            if (currentUserId == null) {
                return;
            }
            long time = System.currentTimeMillis();
            append(currentUserId, targetId, new Message(currentUserId, text, time));
            Conversation theirs = append(targetId, currentUserId, new Message(currentUserId, text, time));
            UserInfo me = getCurrentUserInfo();
            if (me != null && me.getName() != null) {
                theirs.setConversationTitle(me.getName());
            } else if (theirs.getConversationTitle() == null) {
                theirs.setConversationTitle(currentUserId);
            }
            theirs.setUnreadMessageCount(theirs.getUnreadMessageCount() + 1);
        }
        notifyObservers();
    }

    /** The current user reads its chat with targetId. */
    void clearUnread(String targetId) {
        synchronized (this) {
            Conversation conversation = mine().get(key(Conversation.ConversationType.PRIVATE, targetId));
            if (conversation != null) {
                conversation.setUnreadMessageCount(0);
            }
        }
        notifyObservers();
    }

    // ---- internals (callers hold the lock) ----

    private Map<String, Conversation> mine() {
        Map<String, Conversation> map = currentUserId == null ? null : conversations.get(currentUserId);
        return map == null ? new HashMap<String, Conversation>() : map;
    }

    private Conversation append(String ownerId, String targetId, Message message) {
        Conversation conversation = conversation(ownerId, targetId);
        messages.get(conversation).add(message);
        conversation.setLatestMessage(message.getText());
        conversation.setSentTime(message.getSentTime());
        return conversation;
    }

    private Conversation conversation(String ownerId, String targetId) {
        Map<String, Conversation> owned = conversations.get(ownerId);
        if (owned == null) {
            owned = new LinkedHashMap<String, Conversation>();
            conversations.put(ownerId, owned);
        }
        String key = key(Conversation.ConversationType.PRIVATE, targetId);
        Conversation conversation = owned.get(key);
        if (conversation == null) {
            conversation = new Conversation(Conversation.ConversationType.PRIVATE, targetId);
            owned.put(key, conversation);
            messages.put(conversation, new ArrayList<Message>());
        }
        return conversation;
    }

    private int unreadCount(List<Conversation.ConversationType> types) {
        int count = 0;
        for (Conversation c : mine().values()) {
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
