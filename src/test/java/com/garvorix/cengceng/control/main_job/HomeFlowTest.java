/*
 * Drives the anchor's order hall, HomeFragment inside JobMainActivity, against the backend server.
 * Whether the hall lists open orders or shows the go-to-settings view depends on the saved work
 * setting, which WorksettingActivity edits through a time picker and LocationActivity. The hall's
 * list loads ten rows per page, rebinds recycled rows, refreshes on a pull and lets the anchor
 * take an order. The last test calls OrderBo directly to check which anchors the server offers an
 * open order to and when it refuses a take. Each test starts from setUp's fresh random place with
 * a location fix.
 */
package com.garvorix.cengceng.control.main_job;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.control.order.LocationActivity;
import com.garvorix.cengceng.entity.Order;
import com.garvorix.cengceng.entity.User;
import com.zcw.togglebutton.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The order hall (HomeFragment), the work settings it leads to, and who may answer an open order. */
@RunWith(RobolectricTestRunner.class)
public class HomeFlowTest {

    @Before
    public void setUp() {
        Fixture.begin(true);
    }

    /** Confirms the open time picker after turning its day wheel (the 2nd of month, day, hour, minute) on by days. */
    private static void pickTime(int days) {
        // Lets the picker dialog appear before it is fetched as the latest dialog.
        TestSupport.idle(100);
        Dialog picker = ShadowDialog.getLatestDialog();
        // The wheels sit two levels inside the timepicker view; this path follows that layout and
        // breaks if the layout changes.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) ((ViewGroup) picker.findViewById(R.id.timepicker)).getChildAt(0)).getChildAt(1);
        NumberPicker day = (NumberPicker) wheels.getChildAt(2);
        for (int i = 0; i < days; i++) {
            // Each forward scroll action moves the wheel by one value; the idle lets the scroll
            // animation run and computeScroll settles it, so the wheel commits its new value
            // before the next step.
            day.getAccessibilityNodeProvider().performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null);
            TestSupport.idle(400);
            day.computeScroll();
        }
        picker.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void hallWithOrdersOffLeadsToWorkSettingsAndFollowsTheSavedSetting() {
        // The open order exists at this place, but the anchor below does not take orders, so the
        // hall has to stay empty.
        Fixture.clientOrder(new Date());
        User anchor = Fixture.anchor(false);
        ActivityController<JobMainActivity> main = Robolectric.buildActivity(JobMainActivity.class, new Intent()).setup();
        HomeFragment home = Fixture.fragment(main.get().getSupportFragmentManager(), HomeFragment.class);
        // go_setting exists only in the empty-hall view, so waiting for it means the first load
        // has finished.
        TestSupport.waitFor(() -> home.getView().findViewById(R.id.go_setting) != null);
        assertEquals(0, Fixture.rows(home));

        home.getView().findViewById(R.id.go_setting).performClick();
        WorksettingActivity ws = TestSupport.start(WorksettingActivity.class, TestSupport.nextStarted());
        TestSupport.idle(300);
        ToggleButton toggle = (ToggleButton) ws.findViewById(R.id.toggle);
        assertFalse(toggle.isToggleOn());
        toggle.performClick();
        ws.findViewById(R.id.start_time).performClick();
        // With zero turns both times keep the picker's default, so start and end are equal and
        // saving must be refused with the toast below.
        pickTime(0);
        ws.findViewById(R.id.end_time).performClick();
        pickTime(0);
        ws.findViewById(R.id.setting_ok).performClick();
        TestSupport.waitForToast("结束时间不能小于开始时间");
        ws.findViewById(R.id.end_time).performClick();
        pickTime(1);
        // Captured as the screen shows them, to compare with the saved account below.
        String start = Fixture.text(ws.getWindow().getDecorView(), R.id.start_time);
        String end = Fixture.text(ws.getWindow().getDecorView(), R.id.end_time);

        ws.findViewById(R.id.getloaction).performClick();
        Intent pick = TestSupport.nextStarted();
        LocationActivity place = TestSupport.start(LocationActivity.class, pick);
        TestSupport.idle(300);
        ((TextView) place.findViewById(R.id.address)).setText("西湖文化广场");
        place.findViewById(R.id.confirm).performClick();
        // Robolectric does not route the picked result back by itself, so the settings screen is
        // handed LocationActivity's result code and intent directly.
        shadowOf(ws).receiveResult(pick, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
        ws.findViewById(R.id.setting_ok).performClick();
        TestSupport.waitForToast("设置成功");
        assertTrue(ws.isFinishing());
        Store.Account a = Store.account("anchor", anchor.getMobileNo());
        assertEquals("y", a.isOrder);
        // substring(5, 16) drops the year and the seconds from a yyyy-MM-dd HH:mm:ss value,
        // leaving the MM-dd HH:mm form the screen shows.
        assertEquals(start, a.beginTime.substring(5, 16));
        assertEquals(end, a.endTime.substring(5, 16));
        assertEquals("西湖文化广场", a.address);
        // Pausing and resuming makes the hall reload; now taking orders here, it lists the one
        // open order and drops the go_setting view.
        main.pause().resume();
        TestSupport.waitFor(() -> Fixture.rows(home) == 1);
        assertNull(home.getView().findViewById(R.id.go_setting));

        // Reopened, the settings show what was saved; switched off, the hall goes back to the empty view.
        home.getView().findViewById(R.id.setting).performClick();
        WorksettingActivity again = TestSupport.start(WorksettingActivity.class, TestSupport.nextStarted());
        // Waiting for the saved start time shows the screen loaded the stored setting before the
        // toggle is flipped off.
        TestSupport.waitFor(() -> start.equals(Fixture.text(again.getWindow().getDecorView(), R.id.start_time)));
        again.findViewById(R.id.toggle).performClick();
        again.findViewById(R.id.setting_ok).performClick();
        TestSupport.waitFor(again::isFinishing);
        // Reads the account object fetched before the switch-off instead of fetching it again.
        assertEquals("n", a.isOrder);
        main.pause().resume();
        TestSupport.waitFor(() -> home.getView().findViewById(R.id.go_setting) != null);
    }

    @Test
    public void hallPagesRefreshesAndTakesAnOrder() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Eleven orders, one more than the first page holds; only the last one gets the tags,
            // so exactly one row shows them.
            TestSupport.order(Fixture.clientOrder(new Date())).anchorEvaluate = i == 10 ? Fixture.TAGS : null;
        }
        User anchor = Fixture.anchor(true);
        JobMainActivity main = TestSupport.start(JobMainActivity.class, new Intent());
        HomeFragment home = Fixture.fragment(main.getSupportFragmentManager(), HomeFragment.class);
        ListView list = (ListView) home.getView().findViewById(R.id.listview);
        TestSupport.waitFor(() -> Fixture.rows(home) == 10);
        // row starts bound to position 0; rebinds then reuses it for position 1 and back for 0,
        // and each call needs the two positions to render differently, which the single tagged
        // order provides.
        View row = Fixture.bind(home, 0, null);
        Fixture.rebinds(home, 1, row);
        Fixture.rebinds(home, 0, row);
        // The fling reaches the load-more footer, which loads the second page with the eleventh
        // order.
        list.fling(20000);
        TestSupport.waitFor(() -> Fixture.rows(home) == 11);

        // A twelfth order, created after the list loaded, so only a refresh can show it;
        // clientOrder signed the client in, hence the switch back to the anchor.
        String newest = Fixture.clientOrder(new Date());
        TestSupport.as("anchor", anchor);
        // A pull starts a refresh only when the list cannot scroll further up.
        list.setSelection(0);
        TestSupport.idle(100);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) home.getView().findViewById(R.id.swipe);
        long t = SystemClock.uptimeMillis();
        // Twenty-one events from y 50 to 650 in steps of 30: the first is a DOWN, the last (50 +
        // 20 × 30) an UP, the rest MOVEs, a 600 px drag.
        for (int y = 50; y <= 650; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 50 ? MotionEvent.ACTION_DOWN
                    : y == 650 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        assertTrue(swipe.isRefreshing());
        // The spinner's settle animation ends on a drawn frame, which Robolectric never draws: end it as that frame would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // After the refresh the list holds only the first page again, ten of the twelve orders.
        TestSupport.waitFor(() -> Fixture.rows(home) == 10 && !swipe.isRefreshing());

        assertTrue(Fixture.row(home).findViewById(R.id.choose).isEnabled());
        // Row 0 is the newest order, which the state check below relies on.
        Fixture.confirm(home, R.id.choose, "确定接单?");
        TestSupport.waitForToast("接单成功");
        assertEquals("haveorder", TestSupport.order(newest).state);
        // Once the order is taken, the row's take button turns disabled.
        TestSupport.waitFor(() -> !Fixture.row(home).findViewById(R.id.choose).isEnabled());
    }

    @Test
    public void workSettingsTakeARangeOverTheNewYear() {
        Fixture.anchor(false);
        // Next year keeps the range in the future; it starts late on that year's last day and ends
        // early on the following year's first day.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        TestSupport.call(cb -> OrderBo.orderSetting("y", year + "-12-31 22:00:00", (year + 1) + "-01-01 02:00:00",
                String.valueOf(Fixture.lon), String.valueOf(Fixture.lat), "西湖", cb));
        WorksettingActivity ws = TestSupport.start(WorksettingActivity.class, new Intent());
        // By the MM-dd HH:mm text alone the end looks earlier than the start, yet saving must
        // still succeed.
        TestSupport.waitFor(() -> "01-01 02:00".equals(Fixture.text(ws.getWindow().getDecorView(), R.id.end_time)));
        ws.findViewById(R.id.setting_ok).performClick();
        TestSupport.waitForToast("设置成功");
    }

    /** The open order orderNo as the signed-in anchor's hall offers it, null when not offered. */
    private static Order offered(String orderNo) {
        // Page 0 of the hall list as the server returns it to the signed-in anchor, searched by
        // order number.
        return TestSupport.call(cb -> OrderBo.takeOrderList(0, cb))[0].getListObj(Order.class).stream()
                .filter(o -> o.getOrderNo().equals(orderNo)).findFirst().orElse(null);
    }

    @Test
    public void onlyAnchorsTakingOrdersNearbySeeAnOpenOrderAndAnswerItOnce() {
        String orderNo = Fixture.clientOrder(new Date());
        Fixture.anchor(false);
        // An anchor not taking orders is refused the hall list itself, with code 10001.
        assertEquals("10001 请先开启接单", TestSupport.refused(cb -> OrderBo.takeOrderList(0, cb)));
        User far = Fixture.anchor(false);
        // 0.3 degrees of longitude at latitudes 20 to 39.5 is roughly 26 to 31 km, too far for the
        // order to be offered although the setting is on.
        TestSupport.call(cb -> OrderBo.orderSetting("y", Fixture.inDays(0), Fixture.inDays(7),
                String.valueOf(Fixture.lon + 0.3), String.valueOf(Fixture.lat), "远处", cb));
        assertNull(offered(orderNo));

        Fixture.anchor(true);
        // isOrderReceiving tells whether this anchor has already answered the order: n before the
        // take, y after it.
        assertEquals("n", offered(orderNo).getIsOrderReceiving());
        TestSupport.call(cb -> OrderBo.takeOrder(orderNo, cb));
        assertEquals("y", offered(orderNo).getIsOrderReceiving());
        // A second answer by the same anchor is refused.
        assertEquals("10001 您已抢过该订单", TestSupport.refused(cb -> OrderBo.takeOrder(orderNo, cb)));

        // agreed leaves its new anchor signed in, so the session is switched to far; the order
        // agreed with another anchor is no longer open and its take is refused.
        String chosen = Fixture.agreed(Fixture.anchor(true), new Date());
        TestSupport.as("anchor", far);
        assertEquals("10001 订单已失效", TestSupport.refused(cb -> OrderBo.takeOrder(chosen, cb)));
    }
}
