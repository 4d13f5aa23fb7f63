package com.garvorix.cengceng.rongcloud;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.control.main_job.MineFragment;
import com.garvorix.cengceng.entity.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatFlowTest {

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
        readAllChats();
        agreeOnDate();
    }

    /** RongIM keeps its conversations in the JVM: the badges count only the unread of this test. */
    @After
    public void readAllChats() {
        for (Conversation c : RongIM.getInstance().getConversationList()) {
            if (c.getUnreadMessageCount() > 0) {
                Robolectric.buildActivity(ConversationActivity.class, new Intent()
                        .putExtra(ConversationActivity.EXTRA_TARGET_ID, c.getTargetId())).setup().pause();
            }
        }
    }

    /** A client's order that an anchor ("小美") took and the client confirmed: state hasorder. */
    private void agreeOnDate() {
        anchor = TestSupport.signIn("anchor", TestSupport.newMobile());
        TestSupport.call(cb -> UserBo.updateAnchorInfo(null, null, null, null, null, "小美", null, null, cb));
        client = TestSupport.signIn("user", TestSupport.newMobile());
        TestSupport.payDeposit();
        TestSupport.advance(TestSupport.createOrder("aboutea"), anchor, "hasorder");
    }

    @Test
    public void clientOrderCardChatsWithAnchorAndBadgesCountUnread() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        MainActivity main = controller.get();
        TestSupport.waitFor(() -> main.findViewById(R.id.message_layout2).isShown());
        main.findViewById(R.id.message_layout2).performClick();
        Intent chat = TestSupport.nextStarted();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("a" + anchor.getId(), chat.getStringExtra(ConversationActivity.EXTRA_TARGET_ID));
        assertEquals("小美", chat.getStringExtra(ConversationActivity.EXTRA_TITLE));

        RongIM.getInstance().receiveMessage("a" + anchor.getId(), "小美", "我到了");
        TextView badge = (TextView) main.findViewById(R.id.message_num);
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE && "1".equals(badge.getText().toString()));
        controller.pause().resume();
        TextView cardBadge = (TextView) main.findViewById(R.id.message_num2);
        TestSupport.waitFor(() -> cardBadge.getVisibility() == View.VISIBLE && "1".equals(cardBadge.getText().toString()));

        // The client reads the chat: the count drops to nothing.
        TestSupport.start(ConversationActivity.class, chat);
        TestSupport.waitFor(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void anchorDateChatsWithClientAndBadgeCountsUnread() {
        TestSupport.as("anchor", anchor);
        JobMainActivity main = TestSupport.start(JobMainActivity.class, new Intent());
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_group);
        tabs.check(tabs.getChildAt(1).getId());
        TestSupport.waitFor(() -> {
            ListView agreed = (ListView) main.findViewById(R.id.viewpager).findViewById(R.id.listview);
            return agreed != null && agreed.getChildCount() > 0 && agreed.getChildAt(0).findViewById(R.id.message_layout) != null;
        });
        ListView agreed = (ListView) main.findViewById(R.id.viewpager).findViewById(R.id.listview);
        agreed.getChildAt(0).findViewById(R.id.message_layout).performClick();
        Intent chat = TestSupport.nextStarted();
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u" + client.getId(), chat.getStringExtra(ConversationActivity.EXTRA_TARGET_ID));

        tabs.check(tabs.getChildAt(2).getId());
        RongIM.getInstance().receiveMessage("u" + client.getId(), null, "路上堵车");
        RongIM.getInstance().receiveMessage("u" + client.getId(), null, "晚到十分钟");
        TestSupport.waitFor(() -> {
            TextView badge = null;
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                badge = f instanceof MineFragment && f.getView() != null ? (TextView) f.getView().findViewById(R.id.message_num) : badge;
            }
            return badge != null && badge.isShown() && "2".equals(badge.getText().toString());
        });
    }
}
