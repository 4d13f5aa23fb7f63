/*
 * Runs a chat between a client and an anchor on one device and checks that messages, unread badges
 * and conversation targets match across the two accounts. Setup starts the backend, grants
 * location and storage permissions, fixes a last known GPS location and builds an agreed order
 * between the two accounts. `open` plays an app start for one account by writing the cache and
 * passing through the welcome screen, which connects that account's IM token. Because one device
 * is shared, the accounts take turns, and each turn pauses its chat screen before the other opens.
 */
package com.garvorix.cengceng.rongcloud;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.login.WelcomeActivity;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.control.main_job.MineFragment;
import com.garvorix.cengceng.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import io.rong.imkit.ConversationActivity;
import io.rong.imlib.model.Message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {

    /**
     * Both accounts are created fresh in `agreeOnDate` before each test and are read by both
     * tests.
     */
    private User client;
    private User anchor;

    @Before
    public void setUp() {
        BackendServer.start();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        agreeOnDate();
    }

    /** A client ("阿周")'s order that an anchor ("小美") took and the client confirmed: state hasorder. */
    private void agreeOnDate() {
        // The anchor's nickname is set while it is signed in; the client then signs in, so the
        // deposit and the order that follow come after the client's sign-in.
        anchor = TestSupport.signIn("anchor", TestSupport.newMobile());
        TestSupport.call(cb -> UserBo.updateAnchorInfo(null, null, null, null, null, "小美", null, null, cb));
        client = TestSupport.signIn("user", TestSupport.newMobile());
        TestSupport.call(cb -> UserBo.updateInfo(null, null, null, null, null, "阿周", cb));
        TestSupport.payDeposit();
        // The anchor moves the "aboutea" order to "hasorder"; the client's home card for the order
        // and the anchor's agreed list both depend on that state.
        TestSupport.advance(TestSupport.createOrder("aboutea"), anchor, "hasorder");
    }

    /** The account opens the app on this device: the splash connects its IM token and opens its main screen. */
    private static <T extends android.app.Activity> ActivityController<T> open(String role, User user, Class<T> main) {
        // Type and user are written before the welcome screen starts, so it routes to the main
        // screen for that role.
        UserCache.putType(role);
        UserCache.putUser(user);
        TestSupport.start(WelcomeActivity.class, new Intent());
        // The main activity is built from the intent the welcome screen started, so any extras it
        // set are kept.
        return Robolectric.buildActivity(main, TestSupport.nextStarted(main)).setup();
    }

    private static String messages(ConversationActivity chat) {
        // View 1 of the chat screen is taken as the message list; each item is a Message.
        ListAdapter list = ((ListView) TestSupport.chatView(chat, 1)).getAdapter();
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            // Every text gets a trailing ";", so two messages give "我到了;在门口;" and none gives "".
            texts.append(((Message) list.getItem(i)).getText()).append(';');
        }
        return texts.toString();
    }

    private static TextView mineBadge(JobMainActivity main) {
        View mine = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The fragment scan keeps the last MineFragment seen; it stays null until that
            // fragment exists and has a view.
            mine = f instanceof MineFragment ? f.getView() : mine;
        }
        return mine == null ? null : (TextView) mine.findViewById(R.id.message_num);
    }

    @Test
    public void clientWritesFromHomeCardAnchorReadsAndRepliesClientSeesReply() {
        MainActivity main = open("user", client, MainActivity.class).get();
        TestSupport.waitFor(() -> "阿周".equals(TestSupport.text(main, R.id.nickname)) && main.findViewById(R.id.message_layout2).isShown());
        main.findViewById(R.id.message_layout2).performClick();
        Intent toAnchor = TestSupport.nextStarted(ConversationActivity.class);
        // Chat targets are prefixed by role, "a" for an anchor and "u" for a client, so the two
        // ids can't collide.
        assertEquals("a" + anchor.getId(), toAnchor.getStringExtra(ConversationActivity.EXTRA_TARGET_ID));
        assertEquals("小美", toAnchor.getStringExtra(ConversationActivity.EXTRA_TITLE));
        ActivityController<ConversationActivity> chat = Robolectric.buildActivity(ConversationActivity.class, toAnchor).setup();
        TestSupport.send(chat.get(), "我到了");
        TestSupport.send(chat.get(), "在门口");
        assertEquals("我到了;在门口;", messages(chat.get()));
        // Pausing the client's chat before the anchor opens keeps the anchor's messages counted as
        // unread, not read on an open screen.
        chat.pause();

        // The anchor signs in on the same device: two unread from the client, under the client's name.
        JobMainActivity job = open("anchor", anchor, JobMainActivity.class).get();
        RadioGroup tabs = (RadioGroup) job.findViewById(R.id.tab_group);
        // Child 2 of the tab group is the tab holding MineFragment, whose badge counts unread
        // messages.
        tabs.check(tabs.getChildAt(2).getId());
        TestSupport.waitFor(() -> mineBadge(job) != null && mineBadge(job).isShown() && "2".equals(mineBadge(job).getText().toString()));
        ((View) mineBadge(job).getParent()).performClick();
        ConversationListActivity centre = TestSupport.start(ConversationListActivity.class, TestSupport.nextStarted(ConversationListActivity.class));
        ListView chats = (ListView) centre.findViewById(R.id.listview);
        assertEquals(1, chats.getAdapter().getCount());
        View row = chats.getAdapter().getView(0, null, chats);
        assertEquals("阿周", TestSupport.text(row, R.id.name));
        // Opening the client's conversation marks both messages read, which is why the badge is
        // expected to hide.
        chats.performItemClick(row, 0, 0);
        Intent toClient = TestSupport.nextStarted(ConversationActivity.class);
        assertEquals("u" + client.getId(), toClient.getStringExtra(ConversationActivity.EXTRA_TARGET_ID));
        chat = Robolectric.buildActivity(ConversationActivity.class, toClient).setup();
        assertEquals("我到了;在门口;", messages(chat.get()));
        TestSupport.waitFor(() -> mineBadge(job).getVisibility() == View.GONE);
        TestSupport.send(chat.get(), "马上到");
        chat.pause();

        // The client again: one unread on the home card and in the drawer.
        MainActivity back = open("user", client, MainActivity.class).get();
        // The reply must raise the count on both the home card and the drawer badge, so both are
        // awaited before comparing.
        TestSupport.waitFor(() -> back.findViewById(R.id.message_num2).isShown() && back.findViewById(R.id.message_num).getVisibility() == View.VISIBLE);
        assertEquals("1", TestSupport.text(back, R.id.message_num2));
        assertEquals("1", TestSupport.text(back, R.id.message_num));
    }

    @Test
    public void anchorAgreedDateCountsClientsUnreadAndOpensTheirChat() {
        // The client sends one message to the anchor's prefixed target before the anchor's screens
        // are opened.
        TestSupport.chat("user", client, "阿周", "a" + anchor.getId(), "路上堵车");
        TestSupport.as("anchor", anchor);
        JobMainActivity main = TestSupport.start(JobMainActivity.class, new Intent());
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_group);
        // Child 1 of the tab group is the agreed-orders list inside the view pager; its rows are
        // polled until one has a message button.
        tabs.check(tabs.getChildAt(1).getId());
        TestSupport.waitFor(() -> {
            ListView agreed = (ListView) main.findViewById(R.id.viewpager).findViewById(R.id.listview);
            return agreed != null && agreed.getChildCount() > 0 && agreed.getChildAt(0).findViewById(R.id.message_layout) != null;
        });
        View row = ((ListView) main.findViewById(R.id.viewpager).findViewById(R.id.listview)).getChildAt(0);
        assertEquals("1", TestSupport.text(row, R.id.message_num));
        row.findViewById(R.id.message_layout).performClick();
        Intent chat = TestSupport.nextStarted(ConversationActivity.class);
        assertEquals("u" + client.getId(), chat.getStringExtra(ConversationActivity.EXTRA_TARGET_ID));
        assertEquals("路上堵车;", messages(Robolectric.buildActivity(ConversationActivity.class, chat).setup().get()));
    }
}
