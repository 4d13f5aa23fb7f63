/*
 * Robolectric tests of the anchor's date pages in JobMainActivity, run against backend orders that
 * Fixture creates and TestSupport reads back. The "index" extra picks the first ViewPager page: 11
 * opens page 0 (agreed), 12 opens page 2 (dated) and 13 opens page 3 (cancelled). Page 1 holds
 * dates in progress. An order moves from hasorder to rendezvousing on start, then to
 * rendezvousfinish on end, or to ordercancel when cancelled, and the pager follows it.
 * TestSupport.as switches the signed-in role between anchor and client, so the order of those
 * calls decides who each backend request acts for. The last tests check that list rows reused for
 * another order show that order's own data, and that the schedule calendar marks days with dates.
 */
package com.garvorix.cengceng.control.main_job;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.control.gift.EvaluationActivity;
import com.garvorix.cengceng.entity.User;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The anchor's date pages (DateFragment), the rules of starting and ending a date, and the schedule. */
@RunWith(RobolectricTestRunner.class)
public class DateFlowTest {

    /**
     * The tests read the page and child fragments of the DateFragment this returns, so it must be
     * visible once the activity starts.
     */
    private static DateFragment open(int index) {
        JobMainActivity main = TestSupport.start(JobMainActivity.class, new Intent().putExtra("index", index));
        DateFragment date = Fixture.fragment(main.getSupportFragmentManager(), DateFragment.class);
        assertTrue(date.isVisible());
        return date;
    }

    /**
     * The current ViewPager item is the page number that the tests compare against the index
     * mapping.
     */
    private static int page(DateFragment date) {
        return ((ViewPager) date.getView().findViewById(R.id.viewpager)).getCurrentItem();
    }

    @Test
    public void agreedDateStartsEndsAndLeadsToEvaluatingTheClient() {
        // The false run further down ends with a location-failure toast, so this flag decides
        // whether starting a date can get a location.
        Fixture.begin(true);
        User anchor = Fixture.anchor(true);
        String orderNo = Fixture.agreed(anchor, new Date());
        DateFragment date = open(11);
        assertEquals(0, page(date));
        DateAgreedFragment agreed = Fixture.fragment(date.getChildFragmentManager(), DateAgreedFragment.class);
        TestSupport.waitFor(() -> Fixture.rows(agreed) == 1);

        Fixture.confirm(agreed, R.id.confirm, "确认开始约会？");
        TestSupport.waitForToast("开始约会");
        assertEquals("rendezvousing", TestSupport.order(orderNo).state);
        // After a successful start, the pager moves on its own to page 1, where the in-progress
        // date now appears.
        assertEquals(1, page(date));
        DatingFragment dating = Fixture.fragment(date.getChildFragmentManager(), DatingFragment.class);
        TestSupport.waitFor(() -> Fixture.rows(dating) == 1);
        assertEquals("约会完成", Fixture.text(Fixture.row(dating), R.id.confirm));

        Fixture.confirm(dating, R.id.confirm, "确认约会完成？");
        TestSupport.waitForToast("约会完成");
        assertEquals("rendezvousfinish", TestSupport.order(orderNo).state);
        assertEquals(2, page(date));
        DatedFragment dated = Fixture.fragment(date.getChildFragmentManager(), DatedFragment.class);
        TestSupport.waitFor(() -> Fixture.rows(dated) == 1);
        assertEquals("未送礼物", Fixture.text(Fixture.row(dated), R.id.state));
        // The button stays disabled until the client has given a gift and rated the date.
        assertFalse(Fixture.row(dated).findViewById(R.id.confirm).isEnabled());

        // The client gives a rose (paid by Alipay) and rates the anchor: now it is the anchor's turn.
        TestSupport.as("user", Fixture.client);
        // The first result's data goes to confirmPaid so that the gift counts as paid; its amount,
        // 5.20, later shows as ¥5.20 in the row.
        TestSupport.confirmPaid(TestSupport.call(cb -> OrderBo.giftGiving(null, orderNo, "玫瑰", "alipay", null, "n", "5.20", cb))[0].getData());
        TestSupport.call(cb -> OrderBo.evaluate(orderNo, "5", "准时守约", cb));
        TestSupport.as("anchor", anchor);
        // Leaving the dated tab and coming back, with an idle step in between, makes the dated
        // page show the updated order. The wait below polls until the button turns enabled.
        date.getView().findViewById(R.id.tab_agreed).performClick();
        TestSupport.idle(100);
        date.getView().findViewById(R.id.tab_dated).performClick();
        TestSupport.waitFor(() -> Fixture.row(dated) != null && Fixture.row(dated).findViewById(R.id.confirm).isEnabled());
        assertEquals("已送礼物", Fixture.text(Fixture.row(dated), R.id.state));
        assertEquals("¥5.20", Fixture.text(Fixture.row(dated), R.id.price));
        Fixture.row(dated).findViewById(R.id.confirm).performClick();
        Intent evaluate = TestSupport.nextStarted();
        assertEquals(EvaluationActivity.class.getName(), evaluate.getComponent().getClassName());
        assertEquals(orderNo, evaluate.getStringExtra("orderNo"));
    }

    @Test
    public void withoutLocationNothingStartsAndBackingOutLandsOnTheCancelledPage() {
        Fixture.begin(false);
        String orderNo = Fixture.agreed(Fixture.anchor(true), new Date());
        DateFragment date = open(11);
        DateAgreedFragment agreed = Fixture.fragment(date.getChildFragmentManager(), DateAgreedFragment.class);
        TestSupport.waitFor(() -> Fixture.rows(agreed) == 1);
        Fixture.confirm(agreed, R.id.confirm, "确认开始约会？");
        TestSupport.waitForToast("定位失败");
        // The idle time lets any late start request finish, so the state check below would catch
        // an order that started anyway.
        TestSupport.idle(300);
        assertEquals("hasorder", TestSupport.order(orderNo).state);

        // Cancelling is allowed while the order is still hasorder; once it is rendezvousing, the
        // backend refuses it.
        Fixture.confirm(agreed, R.id.cancel, "确定不想去了？");
        TestSupport.waitForToast("取消了约会");
        assertEquals("ordercancel", TestSupport.order(orderNo).state);
        TestSupport.waitFor(() -> Fixture.rows(agreed) == 0);

        // A new activity opened at index 12 lands on page 2, and one opened at index 13 lands on
        // page 3, where the cancelled order must be the only row.
        assertEquals(2, page(open(12)));
        DateFragment cancelled = open(13);
        assertEquals(3, page(cancelled));
        CancelFragment cancel = Fixture.fragment(cancelled.getChildFragmentManager(), CancelFragment.class);
        TestSupport.waitFor(() -> cancel.getView() != null && Fixture.rows(cancel) == 1);
    }

    @Test
    public void anAgreedPageTheSystemRecreatesStillStartsTheDate() {
        Fixture.begin(true);
        String orderNo = Fixture.agreed(Fixture.anchor(true), new Date());
        // A controller is used here so the activity can be recreated; afterwards the fragments are
        // looked up again through main.get(), because the earlier instances belong to the
        // destroyed activity.
        ActivityController<JobMainActivity> main = Robolectric.buildActivity(JobMainActivity.class, new Intent().putExtra("index", 11)).setup();
        TestSupport.idle(300);
        main.recreate();
        DateFragment date = Fixture.fragment(main.get().getSupportFragmentManager(), DateFragment.class);
        DateAgreedFragment agreed = Fixture.fragment(date.getChildFragmentManager(), DateAgreedFragment.class);
        TestSupport.waitFor(() -> agreed.getView() != null && Fixture.rows(agreed) == 1);
        Fixture.confirm(agreed, R.id.confirm, "确认开始约会？");
        TestSupport.waitForToast("开始约会");
        assertEquals("rendezvousing", TestSupport.order(orderNo).state);
    }

    @Test
    public void onlyTheOrdersAnchorStartsThenEndsIt() {
        Fixture.begin(true);
        User other = Fixture.anchor(true);
        User anchor = Fixture.anchor(true);
        String orderNo = Fixture.agreed(anchor, new Date());
        // The same coordinates are used for every start and end call in this test.
        Double lon = Fixture.lon, lat = Fixture.lat;
        // The end request is refused while the order has not started, and the message comes back
        // as "code message".
        assertEquals("10001 订单当前不能结束", TestSupport.refused(cb -> OrderBo.endOrder(lon, lat, null, orderNo, cb)));
        TestSupport.as("anchor", other);
        // To another anchor, the order does not exist at all, so only the order's own anchor can
        // start it.
        assertEquals("10001 订单不存在", TestSupport.refused(cb -> OrderBo.startOrder(lon, lat, null, orderNo, cb)));
        TestSupport.as("anchor", anchor);
        TestSupport.call(cb -> OrderBo.startOrder(lon, lat, null, orderNo, cb));
        assertEquals("10001 订单当前不能取消", TestSupport.refused(cb -> OrderBo.cancelOrder(orderNo, cb)));
        TestSupport.as("user", Fixture.client);
        // The client cannot end the date either; only the anchor's end request at the close moves
        // it to rendezvousfinish.
        assertEquals("10001 订单当前不能结束", TestSupport.refused(cb -> OrderBo.endOrder(lon, lat, null, orderNo, cb)));
        TestSupport.as("anchor", anchor);
        TestSupport.call(cb -> OrderBo.endOrder(lon, lat, null, orderNo, cb));
        assertEquals("rendezvousfinish", TestSupport.order(orderNo).state);
    }

    @Test
    public void recycledRowsShowTheirOwnOrderAndTheCancelledPageLoadsPastTen() {
        Fixture.begin(true);
        User anchor = Fixture.anchor(true);
        // Eleven cancelled dates (the newest one's client rated with four tags), and one finished without a gift.
        for (int i = 0; i < 12; i++) {
            String orderNo = Fixture.clientOrder(new Date());
            // Orders 0 to 10 stay at hasorder so they can be cancelled; order 11 is finished. The
            // state is then overwritten directly on the stored order.
            TestSupport.advance(orderNo, anchor, i < 11 ? "hasorder" : "rendezvousfinish");
            if (i < 11) {
                TestSupport.call(cb -> OrderBo.cancelOrder(orderNo, cb));
            }
            // Only order 10, the newest cancelled one, gets the tags, so rows that differ only in
            // tags can be told apart.
            TestSupport.order(orderNo).anchorEvaluate = i == 10 ? Fixture.TAGS : null;
            TestSupport.order(orderNo).state = i < 11 ? "ordercancel" : "orderfinish";
        }
        String tagged = Fixture.agreed(anchor, new Date());
        // The client is captured now so the sign-in further down acts for this order's client even
        // after another order has been agreed.
        User taggedClient = Fixture.client;
        TestSupport.order(tagged).anchorEvaluate = Fixture.TAGS;

        // Made while shown, the cancelled page loads page 0 twice: its next page is still page 1.
        DateFragment date = open(13);
        CancelFragment cancel = Fixture.fragment(date.getChildFragmentManager(), CancelFragment.class);
        // The first load shows 10 of the 11 cancelled orders, which implies a page size of ten.
        TestSupport.waitFor(() -> cancel.getView() != null && Fixture.rows(cancel) == 10);
        // A view bound for position 0 is then rebound to position 1 and back, checking that a
        // recycled view shows the order of its new position.
        View row = Fixture.bind(cancel, 0, null);
        Fixture.rebinds(cancel, 1, row);
        Fixture.rebinds(cancel, 0, row);
        ((ListView) cancel.getView().findViewById(R.id.listview)).fling(20000);
        // Flinging to the end loads the next page; a total of 11 proves that page 1 was requested
        // exactly once after page 0 had loaded twice.
        TestSupport.waitFor(() -> Fixture.rows(cancel) == 11);

        // The tagged client's date, agreed and then going on, shown in rows that an untagged client's date reuses.
        date.getView().findViewById(R.id.tab_agreed).performClick();
        DateAgreedFragment agreed = Fixture.fragment(date.getChildFragmentManager(), DateAgreedFragment.class);
        TestSupport.waitFor(() -> agreed.getView() != null && Fixture.rows(agreed) == 1);
        // This view holds the tagged order's row, so it can later be reused for an untagged order.
        View agreedRow = Fixture.bind(agreed, 0, null);
        TestSupport.call(cb -> OrderBo.startOrder(Fixture.lon, Fixture.lat, null, tagged, cb));
        date.getView().findViewById(R.id.tab_dating).performClick();
        DatingFragment dating = Fixture.fragment(date.getChildFragmentManager(), DatingFragment.class);
        TestSupport.waitFor(() -> Fixture.rows(dating) == 1);
        View datingRow = Fixture.bind(dating, 0, null);
        TestSupport.as("user", taggedClient);
        // As the tagged order's client, the order is moved to userevaluate, and an untagged agreed
        // order is added.
        TestSupport.advance(tagged, anchor, "userevaluate");
        String other = Fixture.agreed(anchor, new Date());

        date.getView().findViewById(R.id.tab_dated).performClick();
        TestSupport.idle(300);
        DatedFragment dated = Fixture.fragment(date.getChildFragmentManager(), DatedFragment.class);
        // The dated page lists two orders: the finished one from the loop and the tagged one now
        // at userevaluate.
        TestSupport.waitFor(() -> dated.getView() != null && Fixture.rows(dated) == 2);
        row = Fixture.bind(dated, 0, null);
        Fixture.rebinds(dated, 1, row);
        Fixture.rebinds(dated, 0, row);
        date.getView().findViewById(R.id.tab_agreed).performClick();
        TestSupport.idle(300);
        DateAgreedFragment again = Fixture.fragment(date.getChildFragmentManager(), DateAgreedFragment.class);
        // The wait lasts until the agreed page shows the new untagged order, whose fresh row
        // differs from the tagged row saved earlier.
        TestSupport.waitFor(() -> again.getView() != null && Fixture.rows(again) == 1
                && !Fixture.shown(Fixture.bind(again, 0, null)).equals(Fixture.shown(agreedRow)));
        // Rebinding the saved tagged view to the untagged order checks that no leftover tags
        // remain from the earlier order.
        Fixture.rebinds(again, 0, agreedRow);
        TestSupport.call(cb -> OrderBo.startOrder(Fixture.lon, Fixture.lat, null, other, cb));
        date.getView().findViewById(R.id.tab_dating).performClick();
        TestSupport.waitFor(() -> Fixture.rows(dating) == 1
                && !Fixture.shown(Fixture.bind(dating, 0, null)).equals(Fixture.shown(datingRow)));
        // The same reuse check is run on the dating page, using the view bound while the tagged
        // order was in progress.
        Fixture.rebinds(dating, 0, datingRow);
    }

    /** The visible day cell of the calendar for this day. */
    private static CheckedTextView cell(View root, CalendarDay day) throws Exception {
        // Hidden cells are skipped, and a matching cell is returned without searching further.
        // getDate is called by reflection, with setAccessible so the call works on that view
        // class.
        if (root instanceof CheckedTextView && root.getVisibility() == View.VISIBLE) {
            Method date = root.getClass().getMethod("getDate");
            date.setAccessible(true);
            return day.equals(date.invoke(root)) ? (CheckedTextView) root : null;
        }
        // The search is depth-first over child views and returns null when no visible cell holds
        // this day.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            CheckedTextView found = cell(((ViewGroup) root).getChildAt(i), day);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean marked(CheckedTextView cell) {
        // A day counts as marked when its text is a Spanned that holds at least one DotSpan.
        return cell.getText() instanceof Spanned && ((Spanned) cell.getText()).getSpans(0, cell.length(), DotSpan.class).length > 0;
    }

    @Test
    public void scheduleMarksDatedDaysListsADayAndFollowsTheMonths() throws Exception {
        Fixture.begin(true);
        User anchor = Fixture.anchor(true);
        Date now = new Date();
        String first = Fixture.agreed(anchor, now);
        String mobile = Fixture.client.getMobileNo();
        TestSupport.call(cb -> OrderBo.startOrder(Fixture.lon, Fixture.lat, null, first, cb));
        TestSupport.call(cb -> OrderBo.endOrder(Fixture.lon, Fixture.lat, null, first, cb));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // The month is added first and the day is set to 15 afterwards, so the date always exists:
        // starting from the 31st, adding a month clamps to the month's last day, and then the day
        // becomes the 15th.
        next.set(Calendar.DAY_OF_MONTH, 15);
        Fixture.agreed(anchor, next.getTime());

        open(11).getView().findViewById(R.id.calendar).performClick();
        Intent schedule = TestSupport.nextStarted();
        assertEquals(CalendarActivity.class.getName(), schedule.getComponent().getClassName());
        CalendarActivity calendar = TestSupport.start(CalendarActivity.class, schedule);
        View root = calendar.findViewById(R.id.pop_calendar_mcv);
        CalendarDay today = CalendarDay.from(now);
        TestSupport.waitFor(() -> marked(cell(root, today)));
        Calendar other = Calendar.getInstance();
        // This is yesterday, or tomorrow when today is the 1st, so the day stays in the month
        // shown: the 1st gives the 2nd, and the 20th gives the 19th. No order falls on that day.
        other.add(Calendar.DAY_OF_MONTH, other.get(Calendar.DAY_OF_MONTH) == 1 ? 1 : -1);
        assertFalse(marked(cell(root, CalendarDay.from(other))));

        cell(root, today).performClick();
        ListView list = (ListView) calendar.findViewById(R.id.listview);
        // Tapping today lists only the finished order, with its type and the client mobile
        // captured earlier.
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        assertEquals("约吃饭", Fixture.text(list.getChildAt(0), R.id.type));
        assertEquals(mobile, Fixture.text(list.getChildAt(0), R.id.mobile));

        ((MaterialCalendarView) root).goToNext();
        TestSupport.waitFor(() -> marked(cell(root, CalendarDay.from(next))));
        // Moving to the next month marks the 15th, and the day list is emptied.
        assertEquals(0, list.getAdapter().getCount());
    }
}
