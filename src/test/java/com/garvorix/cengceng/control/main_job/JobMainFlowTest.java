/*
 * Runs JobMainActivity, the anchor's home with hall, date and Mine tabs, against the backend
 * server and checks what it does on its own: asking for location and uploading the fix, offering
 * an update, the double back to leave, reacting to pushed broadcasts by switching tabs and
 * reloading lists, and the Mine tab's profile, unread badge and entries. tab reads the checked
 * button's index, 0 for the hall, 1 for dates and 2 for Mine, and the tests compare it after each
 * event. setUp places the device, and tearDown puts the server's latest version back after the
 * update test raised it.
 */
package com.garvorix.cengceng.control.main_job;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.account.AccountActivity;
import com.garvorix.cengceng.control.gift.EvaluationActivity;
import com.garvorix.cengceng.control.main.RecommendActivity;
import com.garvorix.cengceng.control.main.RecommendCodeActivity;
import com.garvorix.cengceng.control.mine_job.AuthenticationActivity;
import com.garvorix.cengceng.control.setting.InfoActivity;
import com.garvorix.cengceng.control.setting.SettingActivity;
import com.garvorix.cengceng.dialog.UpdateDialog;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.rongcloud.ConversationListActivity;
import com.yanzhenjie.permission.PermissionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The anchor's home: its tabs, location, update check, back key, pushes, and the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class JobMainFlowTest {
    @Before
    public void setUp() {
        Fixture.begin(true);
        TestSupport.freshGlide();
    }

    @After
    public void tearDown() {
        // Restores the latest version raised by the update test, so the update dialog does not
        // carry over into the other tests.
        BackendServer.setLatestVersion("1.0", "http://media.backend.example/apk/cengceng-1.0.apk");
    }

    private static int tab(JobMainActivity main) {
        RadioGroup tabs = (RadioGroup) main.findViewById(R.id.tab_work).getParent();
        // indexOfChild turns the checked id into a position, which holds only while the tab
        // buttons are the group's direct children.
        return tabs.indexOfChild(tabs.findViewById(tabs.getCheckedRadioButtonId()));
    }

    @Test
    public void homeAsksLocationSendsItOffersUpdateAndLeavesOnSecondBack() {
        User anchor = Fixture.anchor(false);
        BackendServer.setLatestVersion("1.0.1", "http://media.backend.example/apk/cengceng-1.0.1.apk");
        // Denied first, so the home has to ask for location through PermissionActivity.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        JobMainActivity main = TestSupport.start(JobMainActivity.class, new Intent());
        assertEquals(3, ((RadioGroup) main.findViewById(R.id.tab_group)).getChildCount());
        assertEquals(0, tab(main));
        assertTrue(Fixture.fragment(main.getSupportFragmentManager(), HomeFragment.class).isVisible());

        Intent ask = TestSupport.nextStarted();
        assertEquals(PermissionActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is reported to PermissionActivity as the system would report it; the app then
        // reads the fix set in setUp and sends it to the server.
        TestSupport.start(PermissionActivity.class, ask).onRequestPermissionsResult(121,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        TestSupport.waitForToast("定位成功");
        Store.Account a = Store.account("anchor", anchor.getMobileNo());
        assertEquals(String.valueOf(Fixture.lat), a.latitude);
        assertEquals(String.valueOf(Fixture.lon), a.longitude);
        // With 1.0.1 reported as the latest version, the home has to show an UpdateDialog.
        TestSupport.waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof UpdateDialog && d.isShowing()));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        // The first back only warns with a toast and leaves the activity running.
        assertEquals("再按一次,退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushesSwitchTabsReloadListsAndOpenEvaluation() {
        User anchor = Fixture.anchor(true);
        // index 2 opens on Mine, so each push below has to switch tabs itself.
        JobMainActivity main = TestSupport.start(JobMainActivity.class, new Intent().putExtra("index", 2));
        assertEquals(2, tab(main));
        HomeFragment home = Fixture.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        String created = Fixture.clientOrder(new Date());
        TestSupport.as("anchor", anchor);
        // The hall loaded before this order existed, so it stays empty until a push reloads it.
        assertEquals(0, Fixture.rows(home));
        TestSupport.app().sendBroadcast(new Intent("create"));
        TestSupport.waitFor(() -> Fixture.rows(home) == 1);
        assertEquals(0, tab(main));

        // On the cancelled page of the date tab, from the hall: "cancel" brings the tab back and reloads the page.
        String agreed = Fixture.agreed(anchor, new Date());
        main.findViewById(R.id.tab_date).performClick();
        DateFragment date = Fixture.fragment(main.getSupportFragmentManager(), DateFragment.class);
        date.getView().findViewById(R.id.tab_cancel).performClick();
        // Lets the date tab's pager create its child pages before they are looked up.
        TestSupport.idle(300);
        CancelFragment cancelPage = Fixture.fragment(date.getChildFragmentManager(), CancelFragment.class);
        // Waits for the cancelled page to load empty, so the row that appears later can only come
        // from the reload.
        TestSupport.waitFor(() -> cancelPage.getView() != null && Fixture.rows(cancelPage) == 0);
        TestSupport.as("user", Fixture.client);
        // Only the client cancels, so the session switches to it and back to the anchor.
        TestSupport.call(cb -> OrderBo.cancelOrder(agreed, cb));
        TestSupport.as("anchor", anchor);
        // Leaving the date tab means the cancel push has to bring it back.
        main.findViewById(R.id.tab_work).performClick();
        TestSupport.app().sendBroadcast(new Intent("cancel"));
        TestSupport.waitFor(() -> tab(main) == 1 && Fixture.rows(cancelPage) == 1);

        // "jumpDate" (a client chose the anchor) brings the agreed page to the front, reloaded.
        Fixture.agreed(anchor, new Date());
        main.findViewById(R.id.tab_work).performClick();
        TestSupport.app().sendBroadcast(new Intent("jumpDate"));
        TestSupport.idle(300);
        DateAgreedFragment agreedPage = Fixture.fragment(date.getChildFragmentManager(), DateAgreedFragment.class);
        // The earlier agreed order was cancelled, so the one row must be the order agreed just
        // now, which only a reload can show.
        TestSupport.waitFor(() -> tab(main) == 1 && agreedPage.getView() != null && Fixture.rows(agreedPage) == 1);
        // Item 0 of the date pager is the agreed page.
        assertEquals(0, ((ViewPager) date.getView().findViewById(R.id.viewpager)).getCurrentItem());

        // toEvaluate passes its orderNo through to EvaluationActivity unchanged.
        TestSupport.app().sendBroadcast(new Intent("toEvaluate").putExtra("orderNo", created));
        Intent evaluate = TestSupport.nextStarted();
        assertEquals(EvaluationActivity.class.getName(), evaluate.getComponent().getClassName());
        assertEquals(created, evaluate.getStringExtra("orderNo"));
    }

    @Test
    public void mineShowsProfileAndUnreadCountAndOpensEachEntry() {
        User anchor = Fixture.anchor(false);
        TestSupport.as("anchor", anchor);
        String avatar = "http://media.backend.example/goods/1.png";
        // Sets the avatar URL and nickname through the API so the Mine tab has a profile to show.
        TestSupport.call(cb -> UserBo.updateAnchorInfo(null, null, null, null, avatar, "小蹭", null, null, cb));
        JobMainActivity main = TestSupport.start(JobMainActivity.class, new Intent().putExtra("index", 2));
        View mine = Fixture.fragment(main.getSupportFragmentManager(), MineFragment.class).getView();
        ImageView head = (ImageView) mine.findViewById(R.id.head);
        // Kept so the wait below sees the loaded avatar replace this placeholder.
        Drawable placeholder = head.getDrawable();
        TestSupport.waitFor(() -> "ID:小蹭".equals(((TextView) mine.findViewById(R.id.name)).getText().toString()));
        TestSupport.waitFor(() -> head.getDrawable() != placeholder);

        TextView badge = (TextView) mine.findViewById(R.id.message_num);
        assertEquals(View.GONE, badge.getVisibility());
        // A new client sends two messages to the anchor's chat id, "a" plus its user id; chat
        // signs the client in, so the session switches back.
        TestSupport.chat("user", TestSupport.signIn("user", TestSupport.newMobile()), "客户", "a" + anchor.getId(), "你好", "在吗");
        TestSupport.as("anchor", anchor);
        TestSupport.waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The badge counts the unread messages, two here.
        assertEquals("2", badge.getText().toString());

        // entries and screens are parallel arrays and must stay the same length; head and get_info
        // both open InfoActivity.
        int[] entries = {R.id.get_account, R.id.setting, R.id.get_info, R.id.head, R.id.id_center, R.id.id_share,
                R.id.recommend_code, R.id.message_layout};
        Class<?>[] screens = {AccountActivity.class, SettingActivity.class, InfoActivity.class, InfoActivity.class,
                AuthenticationActivity.class, RecommendActivity.class, RecommendCodeActivity.class, ConversationListActivity.class};
        for (int i = 0; i < entries.length; i++) {
            mine.findViewById(entries[i]).performClick();
            assertEquals(screens[i].getName(), TestSupport.nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void invitationCodeRowOpensItsScreenWhenTheProfileFailed() {
        Fixture.anchor(false);
        // Logging out invalidates the session, so the profile load on start fails with the toast
        // below.
        TestSupport.call(cb -> UserBo.logout(cb));
        JobMainActivity main = TestSupport.start(JobMainActivity.class, new Intent().putExtra("index", 2));
        TestSupport.waitForToast("登录已失效，请重新登录");
        // The invitation row has to open its screen even without a loaded profile.
        Fixture.fragment(main.getSupportFragmentManager(), MineFragment.class).getView().findViewById(R.id.recommend_code).performClick();
        assertEquals(RecommendCodeActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }
}
