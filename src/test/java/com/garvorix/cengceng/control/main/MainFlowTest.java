/*
 * Drives the client's home screen and the screens it opens: profile and map, nearby anchors, chat
 * badge, drawer entries, the new-date popup, the order card, the date history and the update
 * dialog. The tests prepare the server through the Bo calls and TestSupport helpers, start
 * MainActivity under Robolectric and read its views. Server changes reach an open home screen only
 * after a "refresh" broadcast or a pause and resume. Results from picker screens are handed back
 * to the home screen by hand with receiveResult. The update test changes the backend's latest
 * version and puts it back in a finally block.
 */
package com.garvorix.cengceng.control.main;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.TextActivity;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.account.AccountActivity;
import com.garvorix.cengceng.control.account.PerformanceActivity;
import com.garvorix.cengceng.control.gift.GiftActivity;
import com.garvorix.cengceng.control.order.DispatchActivity;
import com.garvorix.cengceng.control.order.LocationActivity;
import com.garvorix.cengceng.control.order.TargetActivity;
import com.garvorix.cengceng.control.setting.CirclePickActivity;
import com.garvorix.cengceng.control.setting.SettingActivity;
import com.garvorix.cengceng.dialog.UpdateDialog;
import com.garvorix.cengceng.dialog.UpdateService;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.rongcloud.ConversationListActivity;
import com.garvorix.cengceng.rongcloud.SystemMessageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import backend.BackendServer;
import backend.Store;
import io.rong.imkit.ConversationActivity;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.Conversation;

import static com.garvorix.cengceng.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainFlowTest {

    /**
     * The fix locate() sets in setUp; map and order positions are checked against it.
     */
    private Location here;

    @Before
    public void setUp() {
        BackendServer.start();
        // A fresh Glide per test, so head images load anew.
        TestSupport.freshGlide();
        here = locate();
    }

    /**
     * Reads text through the decor view; these helpers take over from the statically imported
     * text.
     */
    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * The first dialog of the class that is still showing, or null when there is none.
     */
    private static Dialog shown(Class<?> cls) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (cls.isInstance(d) && d.isShowing()) {
                return d;
            }
        }
        return null;
    }

    /** The unread badge as the IM stand-in's count says: hidden at 0. */
    private static void assertBadge(MainActivity main) {
        // Adds the unread counts of all chats the chat service lists.
        int unread = 0;
        for (Conversation c : RongIM.getInstance().getConversationList()) {
            unread += c.getUnreadMessageCount();
        }
        // The badge is shown only when something is unread.
        assertEquals(unread > 0 ? View.VISIBLE : View.GONE, main.findViewById(R.id.message_num).getVisibility());
        // The badge shows the count below 100 and "99+" from 100 up: 3 shows "3", 150 shows "99+".
        assertTrue(unread == 0 || text(main, R.id.message_num).equals(unread < 100 ? "" + unread : "99+"));
    }

    @Test
    public void homeShowsProfileMapNearbyAnchorsAndMessages() {
        // The anchor with a name and a head, who opens orders a little east of here.
        User near = signIn("anchor", newMobile());
        call(c -> UserBo.updateAnchorInfo(null, null, null, null, "goods/2.png", "Lily", null, null, c));
        call(c -> OrderBo.orderSetting("y", null, null, "" + (here.getLongitude() + 0.001), "" + here.getLatitude(), "Near", c));
        signIn("anchor", newMobile());
        // A second anchor one degree of longitude away, too far to show on the map.
        call(c -> OrderBo.orderSetting("y", null, null, "" + (here.getLongitude() + 1), "" + here.getLatitude(), "Far", c));
        User me = signIn("user", newMobile());
        call(c -> UserBo.updateInfo(null, null, null, null, "goods/1.png", "Zhou", c));

        MainActivity main = start(MainActivity.class, new Intent());
        waitFor(() -> text(main, R.id.nickname).equals("Zhou"));
        waitFor(() -> ((ImageView) main.findViewById(R.id.head)).getDrawable() instanceof GlideDrawable);
        AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
        // The map's camera is centred on the set fix.
        assertEquals(here.getLatitude(), map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(here.getLongitude(), map.getCameraPosition().target.longitude, 1e-9);
        // Only the anchor nearby is on the map.
        waitFor(() -> map.getMapScreenMarkers().size() == 1);
        // The wait and the recount make sure no far anchor turns up later.
        idle(500);
        assertEquals(1, map.getMapScreenMarkers().size());
        assertEquals(here.getLongitude() + 0.001, map.getMapScreenMarkers().get(0).getPosition().longitude, 1e-9);

        // Lily writes from her account's chat screen; back on this account, the drawer counts it.
        chat("anchor", near, "Lily", "u" + me.getId(), "hi");
        // Switching back to the client leaves the home screen to recount the unread message.
        as("user", me);
        idle(100);
        assertBadge(main);
        // The message centre lists the chat and the system messages; reading the chat clears the badge.
        main.findViewById(R.id.message_layout).performClick();
        ConversationListActivity centre = start(ConversationListActivity.class, nextStarted(ConversationListActivity.class));
        ListView chats = (ListView) centre.findViewById(R.id.listview);
        int row = 0;
        // Searches for the chat with the anchor; the system conversation may come first.
        while (!((Conversation) chats.getAdapter().getItem(row)).getTargetId().equals("a" + near.getId())) {
            row++;
        }
        View lily = chats.getAdapter().getView(row, null, chats);
        assertEquals("Lily", text(lily, R.id.name));
        // The anchor's single message is unread.
        assertEquals("1", text(lily, R.id.message_num));
        centre.findViewById(R.id.system_layout).performClick();
        nextStarted(SystemMessageActivity.class);
        chats.performItemClick(lily, row, row);
        Intent chat = nextStarted(ConversationActivity.class);
        assertEquals("a" + near.getId(), chat.getStringExtra(ConversationActivity.EXTRA_TARGET_ID));
        // The chat screen is opened and paused as the user leaves it, after which the badge must
        // match the new count.
        Robolectric.buildActivity(ConversationActivity.class, chat).setup().pause();
        idle(100);
        assertBadge(main);

        call(c -> UserBo.updateInfo(null, null, null, null, null, "Zhou2", c));
        // The home screen reloads the profile only on this broadcast.
        main.sendBroadcast(new Intent("refresh"));
        waitFor(() -> text(main, R.id.nickname).equals("Zhou2"));

        // The first back press only warns; the second one within the time closes the screen.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForToast("再按一次,退出应用");
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    @Test
    public void drawerEntriesOpenTheirScreens() {
        signIn("user", newMobile());
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.mine).performClick();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        waitFor(() -> {
            // Each call advances the drawer's slide by one step.
            drawer.computeScroll(); // the drawer slides open frame by frame
            return drawer.isDrawerOpen(Gravity.START);
        });
        Object[][] entries = {{R.id.date, DateActivity.class}, {R.id.account, AccountActivity.class},
                {R.id.recommend_code, RecommendCodeActivity.class}, {R.id.recommend, RecommendActivity.class},
                {R.id.setting, SettingActivity.class}, {R.id.help, TextActivity.class}};
        for (Object[] entry : entries) {
            main.findViewById((Integer) entry[0]).performClick();
            // Each drawer row opens its screen; nextStarted checks the class.
            nextStarted((Class<? extends Activity>) entry[1]);
        }
        // Granted so the service call can be started.
        shadowOf(app()).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.service).performClick();
        // The service row asks first, showing the phone number, then calls it.
        confirmDialog("客服电话\n4001234567");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4001234567", call.getDataString());
    }

    /** Turns the shown time picker's wheels (month, day, hour, minute) to the time and confirms it. */
    private static void pickTime(Calendar to) {
        List<NumberPicker> wheels = new ArrayList<>();
        // A breadth-first walk of the dialog's views that collects every NumberPicker in layout
        // order, which the code takes as month, day, hour and minute.
        List<View> views = new ArrayList<>(Arrays.asList(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        while (!views.isEmpty()) {
            View v = views.remove(0);
            if (v instanceof NumberPicker) {
                wheels.add((NumberPicker) v);
            } else if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    views.add(((ViewGroup) v).getChildAt(i));
                }
            }
        }
        // Calendar months start at 0, so one is added to get the wheel's 1 to 12.
        int[] values = {to.get(Calendar.MONTH) + 1, to.get(Calendar.DAY_OF_MONTH), to.get(Calendar.HOUR_OF_DAY), to.get(Calendar.MINUTE)};
        for (int i = 0; i < 4; i++) {
            wheels.get(i).setValue(values[i]);
        }
        // setValue does not call the change listener, so the minute wheel's listener is called by
        // reflection to let the dialog take the chosen time.
        ReflectionHelpers.<NumberPicker.OnValueChangeListener>getField(wheels.get(3), "mOnValueChangeListener")
                .onValueChange(wheels.get(3), 0, values[3]);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    @Test
    public void createDateWithFilterTimesAndPlace() {
        String mobile = newMobile();
        signIn("user", mobile);
        call(c -> UserBo.updateInfo(null, null, null, null, null, "Zhou", c));
        // A controller is kept so the home screen can be paused and resumed later.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        waitFor(() -> text(main, R.id.nickname).equals("Zhou"));
        // Orders before the test; used to check that no order was created.
        int orders = Store.orders().size();

        // No deposit: the app asks for it and creates nothing.
        main.findViewById(R.id.start).performClick();
        // Without a deposit, start offers the deposit screen and creates no order.
        confirmDialog("您还没有充值履约金，为了不影响您的约会，请尽快支付!");
        nextStarted(PerformanceActivity.class);
        assertEquals(orders, Store.orders().size());

        payDeposit();
        // The broadcast makes the home screen reload and see the paid deposit.
        main.sendBroadcast(new Intent("refresh"));
        idle(500);
        // A tap on the row above the middle one (约电影) picks 约喝茶.
        long t = SystemClock.uptimeMillis();
        View what = main.findViewById(R.id.scrollView);
        what.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 5, 0));
        what.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 10, 5, 0));
        idle(300);
        main.findViewById(R.id.start).performClick();
        // The filter popup that start opens.
        View pop = shadowOf(app()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.a_male).performClick();
        // The 26 age choice maps to a range of 26 to 30 on the order.
        pop.findViewById(R.id.a_age_26).performClick();

        pop.findViewById(R.id.type).performClick();
        Intent typeAsk = nextStarted(CirclePickActivity.class);
        CirclePickActivity circle = start(CirclePickActivity.class, typeAsk);
        idle(100);
        // The fourth tile, whose label is checked first.
        View tile = ((RecyclerView) circle.findViewById(R.id.recyclerView)).getChildAt(3);
        assertEquals("在职白领", text(tile, R.id.circle));
        tile.findViewById(R.id.circle).performClick();
        circle.findViewById(R.id.confirm).performClick();
        // The picker's result is delivered to the home screen by hand.
        shadowOf(main).receiveResult(typeAsk, shadowOf(circle).getResultCode(), shadowOf(circle).getResultIntent());
        assertEquals("在职白领", text(pop, R.id.type));

        // Tomorrow at the current time, so the start lies in the future.
        Calendar begin = Calendar.getInstance();
        begin.add(Calendar.DATE, 1);
        pop.findViewById(R.id.start_time).performClick();
        pickTime(begin);
        assertEquals(new SimpleDateFormat("MM-dd HH:mm").format(begin.getTime()), text(pop, R.id.start_time));
        pop.findViewById(R.id.start).performClick();
        // Without an end time the popup refuses to start.
        waitForToast("结束时间不能小于开始时间");
        Calendar end = (Calendar) begin.clone();
        // Two hours after the start.
        end.add(Calendar.HOUR_OF_DAY, 2);
        pop.findViewById(R.id.end_time).performClick();
        pickTime(end);

        pop.findViewById(R.id.location).performClick();
        Intent placeAsk = nextStarted(LocationActivity.class);
        LocationActivity place = start(LocationActivity.class, placeAsk);
        idle(100);
        ((EditText) place.findViewById(R.id.address)).setText("West Lake");
        place.findViewById(R.id.confirm).performClick();
        // The place screen's result is delivered to the home screen by hand.
        shadowOf(main).receiveResult(placeAsk, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        assertEquals("West Lake", text(pop, R.id.location));

        pop.findViewById(R.id.start).performClick();
        Intent dispatch = nextStarted(DispatchActivity.class);
        // The order the dispatch screen was opened for, as the server stored it.
        Store.Order order = order(dispatch.getStringExtra("orderNo"));
        assertEquals(Store.account("user", mobile), order.user);
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // The times compare on their first 16 characters, which is the "yyyy-MM-dd HH:mm" length;
        // the chosen circle is stored as workingwomen.
        assertEquals(Arrays.asList("aboutea", "male", "26", "30", "workingwomen", minute.format(begin.getTime()),
                minute.format(end.getTime()), "West Lake", "" + here.getLatitude()),
                Arrays.asList(order.orderType, order.sex, order.beginAge, order.endAge, order.profession, order.beginTime.substring(0, 16),
                        order.endTime.substring(0, 16), order.address, order.latitude));

        // Back home with an open order: the app offers to go to it and creates no second one.
        home.pause().resume();
        confirmDialog("您有一个订单，是否立即进入？");
        main.findViewById(R.id.start).performClick();
        confirmDialog("您有一个订单，是否立即进入？");
        // Neither the resume nor the second tap created another order.
        assertEquals(orders + 1, Store.orders().size());
    }

    /**
     * Confirms the open-order question and returns the intent it started.
     */
    private static Intent enter() {
        confirmDialog("您有一个订单，是否立即进入？");
        return nextStarted();
    }

    @Test
    public void orderCardFollowsOrderState() {
        User anchor = signIn("anchor", newMobile());
        call(c -> UserBo.updateAnchorInfo(null, null, null, null, null, "Amy", null, null, c));
        signIn("user", newMobile());
        payDeposit();
        String no = createOrder("aboumeal");
        MainActivity main = start(MainActivity.class, new Intent());
        Intent next = enter();
        // A new order that nobody has taken yet opens the dispatch screen.
        assertEquals(DispatchActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(no, next.getStringExtra("orderNo"));

        advance(no, anchor, "haveorder");
        main.sendBroadcast(new Intent("refresh"));
        next = enter();
        // Once an anchor has taken it, the order opens the target screen.
        assertEquals(TargetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(no, next.getStringExtra("orderNo"));
        main.findViewById(R.id.start).performClick();
        // Start also asks about the open order instead of making a new one.
        assertEquals(no, enter().getStringExtra("orderNo"));

        // The order card's label for each state after the order is taken.
        String[][] card = {{"hasorder", "已约定"}, {"rendezvousing", "约会中"}, {"rendezvousfinish", "约会完成"}};
        for (String[] state : card) {
            advance(no, anchor, state[0]);
            main.sendBroadcast(new Intent("refresh"));
            waitFor(() -> main.findViewById(R.id.order_layout).getVisibility() == View.VISIBLE && text(main, R.id.state).equals(state[1]));
            assertEquals(View.GONE, main.findViewById(R.id.start).getVisibility());
            assertEquals("Amy 约吃饭", text(main, R.id.order_name) + " " + text(main, R.id.order_type));
            // Cancel is offered only while the date is agreed and not begun.
            assertEquals(state[0].equals("hasorder") ? View.VISIBLE : View.GONE, main.findViewById(R.id.cancel).getVisibility());
            // The gift button shows only once the date is finished.
            assertEquals(state[0].equals("rendezvousfinish") ? View.VISIBLE : View.GONE, main.findViewById(R.id.gift).getVisibility());
        }
        main.findViewById(R.id.call).performClick();
        // The card's call button dials the anchor's mobile.
        assertEquals("tel:" + anchor.getMobileNo(), nextStarted().getDataString());
        main.findViewById(R.id.message_layout2).performClick();
        assertEquals("a" + anchor.getId(), nextStarted(ConversationActivity.class).getStringExtra(ConversationActivity.EXTRA_TARGET_ID));
        main.findViewById(R.id.gift).performClick();
        assertEquals(no, nextStarted(GiftActivity.class).getStringExtra("orderNo"));

        advance(no, anchor, "userevaluate");
        main.sendBroadcast(new Intent("refresh"));
        // Once the gift is given, the card gives way to the start button.
        waitFor(() -> main.findViewById(R.id.start).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.order_layout).getVisibility());
    }

    @Test
    public void historyPagesAndOpensAFinishedDate() {
        User amy = signIn("anchor", newMobile());
        call(c -> UserBo.updateAnchorInfo(null, null, null, null, null, "Amy", null, null, c));
        signIn("user", newMobile());
        payDeposit();
        String done = createOrder("aboumeal");
        // One finished meal date, then ten cancelled tea orders created after it.
        advance(done, amy, "orderfinish");
        for (int i = 0; i < 10; i++) {
            String no = createOrder("aboutea");
            call(c -> OrderBo.cancelOrder(no, c));
        }

        DateActivity dates = start(DateActivity.class, new Intent());
        ListView list = (ListView) dates.findViewById(R.id.listview);
        // The first page holds ten rows; the footer is counted as well.
        waitFor(() -> list.getAdapter().getCount() == 10 + 1); // a page and the footer
        View row = list.getChildAt(0);
        // The newest row is a cancelled tea order.
        assertEquals("约喝茶 订单取消", text(row, R.id.type) + " " + text(row, R.id.price));
        list.performItemClick(row, 0, 0);
        // A cancelled order opens no detail, only a toast.
        waitForToast("该订单已取消");
        // A finger drags the list up to its end: the next page comes.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int i = 1; i <= 20; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 400 - i * 100, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 100, -1600, 0));
        // The second page adds the eleventh order, the finished date.
        waitFor(() -> list.getAdapter().getCount() == 11 + 1);
        row = list.getAdapter().getView(10, null, list);
        assertEquals("Amy ¥5.20", text(row, R.id.name) + " " + text(row, R.id.price));
        // The finished date opens its detail.
        list.performItemClick(row, 10, 10);
        Intent detail = nextStarted(DateInfoActivity.class);
        assertEquals(done, detail.getStringExtra("orderNo"));

        DateInfoActivity info = start(DateInfoActivity.class, detail);
        waitFor(() -> text(info, R.id.name).equals("Amy"));
        assertEquals("约吃饭 5.20 健谈 颜值高", text(info, R.id.type) + " " + text(info, R.id.price) + " "
                + text(info, R.id.eva_1) + " " + text(info, R.id.eva_2));
        // Only two tags were given, so the third tag's view stays invisible.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.eva_3).getVisibility());
        // No voucher was used, so the voucher row is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.voucher_layout).getVisibility());
        // The client's own rating and tags on top, the anchor's below.
        assertEquals(4f, ((RatingBar) info.findViewById(R.id.ratingbar)).getRating(), 0.01);
        assertEquals(5f, ((RatingBar) info.findViewById(R.id.ratingbar2)).getRating(), 0.01);
        assertEquals("健谈", text(((GridLayout) info.findViewById(R.id.gridLayout)).getChildAt(0), R.id.name));
        GridLayout theirs = (GridLayout) info.findViewById(R.id.gridLayout2);
        // The anchor's first tag and the count of its tags.
        assertEquals("绅士 2", text(theirs.getChildAt(0), R.id.name) + " " + theirs.getChildCount());

        // A new order, not yet answered, has no price and no state label, also in a recycled row.
        createOrder("aboumeal");
        DateActivity again = start(DateActivity.class, new Intent());
        ListView rows = (ListView) again.findViewById(R.id.listview);
        waitFor(() -> rows.getAdapter().getCount() == 10 + 1);
        View cancelled = rows.getAdapter().getView(1, null, rows);
        // The new order's row is built over the cancelled one's view, so the price label must be
        // cleared, not left over.
        assertEquals("", text(rows.getAdapter().getView(0, cancelled, rows), R.id.price));
    }

    /** Start and the invitation code entry work before the home data came: no fix, or no profile. */
    @Test
    public void startAndInvitationCodeBeforeHomeData() {
        String mobile = newMobile();
        signIn("user", mobile);
        payDeposit();
        call(c -> UserBo.updateInfo(null, null, null, null, null, "Zhou", c));
        // No last known fix, so the home screen has no location.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        MainActivity main = start(MainActivity.class, new Intent());
        waitFor(() -> text(main, R.id.nickname).equals("Zhou"));
        main.findViewById(R.id.start).performClick();
        // Start still opens the popup without a location.
        assertTrue(shadowOf(app()).getLatestPopupWindow().isShowing());

        // After logout the home screen is told the login is no longer valid.
        call(UserBo::logout);
        MainActivity signedOut = start(MainActivity.class, new Intent());
        waitForToast("登录已失效，请重新登录");
        signedOut.findViewById(R.id.recommend_code).performClick();
        // The invitation code entry still opens without a profile.
        nextStarted(RecommendCodeActivity.class);
    }

    @Test
    public void newerVersionOffersUpdateThatDownloadsAndInstalls() throws Exception {
        signIn("user", newMobile());
        start(MainActivity.class, new Intent());
        idle(1000);
        // At the default version no update is offered.
        assertEquals(null, shown(UpdateDialog.class));

        String apk = "http://media.backend.example/apk/cengceng-1.0.1.apk";
        // A newer version makes the home screen show the update dialog.
        BackendServer.setLatestVersion("1.0.1", apk);
        try {
            start(MainActivity.class, new Intent());
            waitFor(() -> shown(UpdateDialog.class) != null);
            Dialog update = shown(UpdateDialog.class);
            assertEquals("发现新版本 1.0.1", text(update.getWindow().getDecorView(), R.id.title));
            update.findViewById(R.id.submit).performClick();
            Intent download = shadowOf(app()).getNextStartedService();
            // Other services are started before the update service, so they are skipped.
            while (!UpdateService.class.getName().equals(download.getComponent().getClassName())) {
                download = shadowOf(app()).getNextStartedService(); // the push client's start comes first
            }
            assertEquals(apk, download.getStringExtra("URL"));

            // Mounted storage is needed for the download to be saved.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Robolectric.buildService(UpdateService.class, download).create().startCommand(0, 1);
            Intent install = nextStarted();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            // The install intent points at the saved file through the app's content provider.
            assertEquals("content://com.garvorix.cengceng.provider/external/cengceng/cengceng.apk", install.getDataString());
            File saved = new File(Environment.getExternalStorageDirectory(), "cengceng/cengceng.apk");
            // The saved file holds exactly the bytes the backend serves for that version.
            assertTrue(Arrays.equals(Store.object("apk/cengceng-1.0.1.apk"), Files.readAllBytes(saved.toPath())));

            // Restarted without its intent after its process died, the service stops; a failed download stops it and says so.
            assertEquals(android.app.Service.START_NOT_STICKY,
                    Robolectric.buildService(UpdateService.class).create().get().onStartCommand(null, 0, 2));
            UpdateService failing = Robolectric.buildService(UpdateService.class, new Intent().putExtra("URL",
                    "http://media.backend.example/apk/none.apk")).create().startCommand(0, 3).get();
            // A file the backend does not have makes the download fail with a toast.
            waitForToast("下载失败");
            assertTrue(shadowOf(failing).isStoppedBySelf());
            // After a failed download the service has stopped itself and left no notification with
            // id 1001.
            assertEquals(null, shadowOf((android.app.NotificationManager) app().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getNotification(1001));
        } finally {
            // Puts the default version back, so later tests see no update.
            BackendServer.setLatestVersion("1.0", "http://media.backend.example/apk/cengceng-1.0.apk");
        }
    }
}
