/*
 * Drives the gift, payment, red-envelope and rating screens of one date order against the
 * in-process backend, with Robolectric running the activities. Each test starts from an order the
 * setUp has moved to rendezvousfinish, the only state in which the home card offers a gift. The
 * helpers topUp, setPayPassword and give call the Bo classes directly to put the server in a known
 * state. The UI steps then tap views and read the started intents and the latest dialog. The
 * asserts check both the screen and the server's Store. tearDown switches the static test hooks
 * back off, because they outlive a single test.
 */
package com.garvorix.cengceng.control.gift;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.account.RechargeActivity;
import com.garvorix.cengceng.control.account.TicketActivity;
import com.garvorix.cengceng.control.main.DateActivity;
import com.garvorix.cengceng.control.main.DateInfoActivity;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.setting.SetPasswordActivity;
import com.garvorix.cengceng.dialog.GiftDialog;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.dialog.PayDialog;
import com.garvorix.cengceng.dialog.ShareDialog;
import com.garvorix.cengceng.entity.Account;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.socialize.ShareAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import backend.BackendServer;
import backend.Store;

import static com.garvorix.cengceng.TestSupport.call;
import static com.garvorix.cengceng.TestSupport.nextStarted;
import static com.garvorix.cengceng.TestSupport.refused;
import static com.garvorix.cengceng.TestSupport.start;
import static com.garvorix.cengceng.TestSupport.text;
import static com.garvorix.cengceng.TestSupport.waitFor;
import static com.garvorix.cengceng.TestSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftFlowTest {

    /**
     * Kept apart from client because Store.account looks an account up by role and mobile, which
     * balanceIs needs.
     */
    private String clientMobile;
    private User client;
    /**
     * The order's counterpart, used to move the order through its states as the anchor would.
     */
    private User anchor;
    /**
     * The order the helpers act on; payWithVoucherByAlipay reassigns it, and order(), give and
     * payIntent then follow the new order.
     */
    private String orderNo;

    @Before
    public void setUp() {
        // Started before every test, so all calls below go to this backend.
        BackendServer.start();
        // Granted up front so no permission screen comes between the test's taps and the screens
        // it expects.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fixed last known GPS fix at 30.27, 120.15, so the screens that read the location get
        // the same place in every run.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The client signs in after the anchor, so the deposit and the order created next belong
        // to the client.
        anchor = TestSupport.signIn("anchor", TestSupport.newMobile());
        clientMobile = TestSupport.newMobile();
        client = TestSupport.signIn("user", clientMobile);
        TestSupport.payDeposit();
        orderNo = TestSupport.createOrder("aboutea");
        // Gifts are only offered after the date is finished; every test starts from this state.
        TestSupport.advance(orderNo, anchor, "rendezvousfinish");
    }

    @After
    public void tearDown() {
        // These switches are static and would carry into the next test if left on.
        BackendServer.setGiftsDirect(false);
        PayTask.setTestPaid(false);
        WXAPIFactory.setTestInstalled(false);
        WXAPIFactory.setTestPaid(false);
        ShareAction.setTestShared(false);
    }

    /** Recharges the client's balance by Alipay. */
    private static void topUp(String price) {
        // The recharge call's data is the payment's order info; confirmPaid confirms it as the
        // provider would, and only then is the balance credited.
        TestSupport.confirmPaid(call(cb -> AccountBo.recharge(price, "alipay", cb))[0].getData());
    }

    private Store.Order order() {
        // get() throws when the order is missing, which fails the test at once.
        return Store.orders().stream().filter(o -> o.orderNo.equals(orderNo)).findFirst().get();
    }

    private boolean balanceIs(String yuan) {
        // compareTo rather than equals, so "72" matches a stored 72.00 whatever the scale.
        return new BigDecimal(yuan).compareTo(Store.account("user", clientMobile).balance) == 0;
    }

    /** The last request to the API path went over https as a POST: no parameter, password or code, in its URL. */
    public static void sentSafely(String key) {
        // The last request line the backend recorded for that path, as method and full URL.
        String line = BackendServer.lastRequest(key);
        // A "?" anywhere would mean query parameters, so the password or code would sit in the
        // URL.
        assertTrue(line, line.startsWith("POST https://api.app.example/" + key) && !line.contains("?"));
    }

    /** The client's gift for the current order from the balance, as the Bo class sends it. */
    private TestSupport.Call give(String password, String title, String voucherId) {
        // Copied into a local so the returned Call keeps this order even if orderNo is later
        // reassigned.
        String no = orderNo;
        // Only the coffee costs 28.00; every other title is priced at 5.20, matching the rose in
        // giftPaymentRefusals.
        String price = "咖啡".equals(title) ? "28.00" : "5.20";
        // The voucher flag follows the id: "y" when one is given, "n" for null.
        return cb -> OrderBo.giftGiving(password, no, title, "balance", voucherId, voucherId == null ? "n" : "y", price, cb);
    }

    /** From the home card's gift button to the grid, a gift's detail, and PayActivity or the direct gift. */
    @Test
    public void giftFromHomeCardThroughGridAndDetail() {
        MainActivity main = start(MainActivity.class, new Intent());
        View giftButton = main.findViewById(R.id.gift);
        // The gift button only shows once the home data has loaded the finished order.
        waitFor(() -> giftButton.getVisibility() == View.VISIBLE);
        giftButton.performClick();
        Intent gridIntent = nextStarted(GiftActivity.class);
        assertEquals(orderNo, gridIntent.getStringExtra("orderNo"));
        // With the server's default, is_show is "1": the detail leads to the pay screen instead of
        // giving directly.
        assertEquals("1", gridIntent.getStringExtra("is_show"));

        GiftActivity grid = start(GiftActivity.class, gridIntent);
        RecyclerView recycler = (RecyclerView) grid.findViewById(R.id.recyclerView);
        // The grid holds five gifts once loaded.
        waitFor(() -> recycler.getAdapter().getItemCount() == 5);
        // Position 1 is the coffee, priced 28.00.
        View tile = recycler.getLayoutManager().findViewByPosition(1);
        assertEquals("¥ 28.00", ((TextView) tile.findViewById(R.id.price)).getText().toString());
        tile.findViewById(R.id.img).performClick();
        // Choosing a tile closes the grid as it opens the detail.
        assertTrue(grid.isFinishing());
        Intent infoIntent = nextStarted(GiftInfoActivity.class);

        GiftInfoActivity info = start(GiftInfoActivity.class, infoIntent);
        TextView priceTv = (TextView) info.findViewById(R.id.price);
        waitFor(() -> priceTv.getText().length() > 0);
        assertEquals("咖啡", text(info, R.id.name));
        assertEquals("请TA喝一杯咖啡。", text(info, R.id.info));
        Spanned price = (Spanned) priceTv.getText();
        // the whole yuan "28" of "¥ 28.00" in the large style
        TextAppearanceSpan[] yuan = price.getSpans(2, 4, TextAppearanceSpan.class);
        // An end of 4 means the span stops before the "." and so covers exactly "28".
        assertEquals(4, price.getSpanEnd(yuan[0]));
        info.findViewById(R.id.pay).performClick();
        Intent payIntent = nextStarted(PayActivity.class);
        assertEquals("28.00咖啡" + orderNo, payIntent.getStringExtra("price") + payIntent.getStringExtra("title")
                + payIntent.getStringExtra("orderNo"));

        // a whole-number price (the ring's "520") shows, all of it in the large style, here and on the pay screen
        GiftInfoActivity ring = start(GiftInfoActivity.class, new Intent(infoIntent).putExtra("id", "5"));
        waitFor(() -> text(ring, R.id.price).equals("¥ 520"));
        Spanned whole = (Spanned) ((TextView) ring.findViewById(R.id.price)).getText();
        // "¥ 520" is five characters long, so a span starting near the front and ending at 5
        // covers the whole number.
        assertEquals(5, whole.getSpanEnd(whole.getSpans(0, 1, TextAppearanceSpan.class)[0]));
        ring.findViewById(R.id.pay).performClick();
        PayActivity pay = start(PayActivity.class, nextStarted(PayActivity.class));
        // The pay screen shows the bare number, without the currency sign.
        assertEquals("520", text(pay, R.id.price));

        // where the server says so (is_show "0"), the detail gives the gift straight from the balance
        BackendServer.setGiftsDirect(true);
        topUp("20");
        giftButton.performClick();
        // The same button on the still-open home screen starts the grid again; only its extras are
        // needed.
        gridIntent = nextStarted();
        assertEquals("0", gridIntent.getStringExtra("is_show"));
        // Reuses the grid's extras (orderNo, is_show) and adds id 2 to open the coffee's detail
        // directly.
        infoIntent = new Intent(gridIntent).setClass(TestSupport.app(), GiftInfoActivity.class).putExtra("id", "2");
        info = start(GiftInfoActivity.class, infoIntent);
        GiftInfoActivity direct = info;
        waitFor(() -> text(direct, R.id.name).length() > 0);
        info.findViewById(R.id.pay).performClick();
        // 20.00 is less than the coffee's 28.00, so the server refuses the gift.
        waitForToast("余额不足，请先充值");
        // A refused gift leaves the balance untouched.
        assertTrue(balanceIs("20"));

        // 20 + 10 = 30 covers the 28.00, leaving 2.
        topUp("10");
        info.findViewById(R.id.pay).performClick();
        waitForToast("赠送礼物成功");
        assertEquals("userevaluate", order().state);
        assertEquals("咖啡", order().giftTitle);
        assertTrue(balanceIs("2"));
        // Confirming the success dialog opens the rating screen for the same order.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertEquals(orderNo, nextStarted(EvaluationActivity.class).getStringExtra("orderNo"));
        waitFor(direct::isFinishing);
    }

    private static void setPayPassword(String mobile, String password) {
        // Requests a code for the updatepassword purpose; the backend keeps the last code per
        // mobile.
        call(cb -> UserBo.sendCode(mobile, "updatepassword", cb));
        // Sets the pay password with that code, as the SetPasswordActivity flow would.
        call(cb -> AccountBo.setPayPassword(password, BackendServer.lastCode(mobile), cb));
    }

    /** Taps pay and confirms the question the screen asks. */
    private static void payAndConfirm(PayActivity pay) {
        pay.findViewById(R.id.confirm).performClick();
        // The question is the latest dialog; confirming it starts the chosen payment.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
    }

    private Intent payIntent(String no) {
        // The extras PayActivity reads: a 28.00 coffee for the given order.
        return new Intent(TestSupport.app(), PayActivity.class).putExtra("price", "28.00").putExtra("orderNo", no)
                .putExtra("title", "咖啡");
    }

    /** The gift paid from the balance: no pay password leads to setting one, a wrong one is refused, the right one gives the gift; then the red envelope. */
    @Test
    public void payByBalanceThenShareEnvelope() {
        topUp("100");
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, payIntent(orderNo)).setup();
        PayActivity pay = controller.get();
        // The balance line fills in once the account has loaded, so the checks below wait for it.
        waitFor(() -> text(pay, R.id.balance).equals("我的余额：100.00元"));
        assertEquals("0张可用", text(pay, R.id.ticket));
        // With 100.00 on the account, the balance is the preselected way to pay.
        assertTrue(((RadioButton) pay.findViewById(R.id.balance)).isChecked());

        // With no pay password set, paying shows a tip instead of the password dialog.
        pay.findViewById(R.id.confirm).performClick();
        OrderTipDialog tip = (OrderTipDialog) ShadowDialog.getLatestDialog();
        assertEquals("未设置支付密码，请设置支付密码", ((TextView) tip.findViewById(R.id.title)).getText().toString());
        tip.findViewById(R.id.confirm).performClick();
        // The tip's confirm opens the password screen for the client's own mobile.
        assertEquals(clientMobile, nextStarted(SetPasswordActivity.class).getStringExtra("mobile"));
        setPayPassword(clientMobile, "123456");
        // Pausing and resuming makes the screen reload the account, so it learns the password now
        // exists.
        controller.pause().resume();
        TestSupport.idle(300);

        // A wrong password first, then the right one, on the same pay screen.
        for (String password : new String[]{"654321", "123456"}) {
            pay.findViewById(R.id.confirm).performClick();
            PayDialog dialog = (PayDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.password)).setText(password);
            dialog.findViewById(R.id.confirm).performClick();
            if (password.equals("654321")) {
                waitForToast("支付密码错误");
                // The wrong password leaves the order where it was.
                assertEquals("rendezvousfinish", order().state);
            }
        }
        // The success dialog appears only after the right password.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog);
        assertEquals("userevaluate", order().state);
        // 100.00 - 28.00 = 72.
        assertTrue(balanceIs("72"));

        // The success dialog's share button opens the share dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        // Switched on before the WeChat tap so the share reports success.
        ShareAction.setTestShared(true);
        ((ShareDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.wechat_layout).performClick();
        // After sharing, the screen opens the rating screen for the order.
        assertEquals(orderNo, nextStarted(EvaluationActivity.class).getStringExtra("orderNo"));
        assertEquals("http://share.example/order_envelope_record/login.htm?orderNo=" + orderNo, ShareAction.getLastShared().getUrl());
        // The successful share marks the order's envelope as handed out on the server.
        assertTrue(order().enveloped);
        // Sharing the envelope grants the client one voucher.
        assertEquals("1", call(AccountBo::getBalance)[0].getObj(Account.class).getVoucherNumber());
    }

    /** The gift paid with a voucher picked in TicketActivity and Alipay: unpaid by default, then paid and confirmed by the provider. */
    @Test
    public void payWithVoucherByAlipay() {
        // 30 covers the first 28.00 coffee, leaving 2.00.
        topUp("30");
        setPayPassword(clientMobile, "123456");
        // A first gift and its envelope share earn the one voucher used below.
        call(give("123456", "咖啡", null));
        String first = orderNo;
        call(cb -> UserBo.shareEnvelope(first, cb));
        // A new order in rendezvousfinish to spend the voucher on.
        orderNo = TestSupport.createOrder("aboutea");
        TestSupport.advance(orderNo, anchor, "rendezvousfinish");

        PayActivity pay = start(PayActivity.class, payIntent(orderNo));
        waitFor(() -> pay.findViewById(R.id.balance_layout).getVisibility() == View.VISIBLE);
        // The voucher from the first order is counted as usable.
        assertEquals("1张可用", text(pay, R.id.ticket));
        // With only 2.00 left on the account, Alipay is the checked way to pay.
        assertTrue(((RadioButton) pay.findViewById(R.id.alipay)).isChecked());
        // The balance row opens the recharge screen.
        pay.findViewById(R.id.balance_layout).performClick();
        nextStarted(RechargeActivity.class);
        pay.findViewById(R.id.ticket_layout).performClick();
        Intent pick = nextStarted(TicketActivity.class);
        TicketActivity tickets = start(TicketActivity.class, pick);
        ListView list = (ListView) tickets.findViewById(R.id.listview);
        // The footer is counted by the ListView, so it is taken off to count vouchers.
        waitFor(() -> list.getCount() - list.getFooterViewsCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Robolectric does not pass results between activities, so the picker's result is handed
        // to the pay screen by hand.
        shadowOf(pay).receiveResult(pick, Activity.RESULT_OK, shadowOf(tickets).getResultIntent());
        assertEquals("优惠了10.00元", text(pay, R.id.ticket));
        // 28.00 - 10.00 = 18.00 to pay.
        assertEquals("18.00", text(pay, R.id.price));

        payAndConfirm(pay);
        // PayTask is unpaid by default, so the first attempt ends as cancelled.
        waitForToast("支付取消");
        PayTask.setTestPaid(true);
        payAndConfirm(pay);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof GiftDialog);
        // Alipay was asked for the discounted amount, 18.00.
        assertTrue(PayTask.getLastOrderInfo().contains("total_amount=18.00"));
        // The app's success dialog alone does not move the order; the server waits for the
        // provider.
        assertEquals("rendezvousfinish", order().state);
        // The provider's confirmation of the same order info gives the gift.
        TestSupport.confirmPaid(PayTask.getLastOrderInfo());
        assertEquals("userevaluate", order().state);
        assertEquals("y", order().isVoucher);
        // The voucher is spent: none left.
        assertEquals("0", call(AccountBo::getBalance)[0].getObj(Account.class).getVoucherNumber());
    }

    /** The gift paid by WeChat: not installed, then cancelled, then paid; the screen shows the success dialog on return. */
    @Test
    public void payByWechat() {
        ActivityController<PayActivity> controller = Robolectric.buildActivity(PayActivity.class, payIntent(orderNo)).setup();
        PayActivity pay = controller.get();
        // The visible balance row means the account has loaded and the radio choice is settled.
        waitFor(() -> pay.findViewById(R.id.balance_layout).getVisibility() == View.VISIBLE);
        pay.findViewById(R.id.wechat).performClick();
        payAndConfirm(pay);
        // WeChat is reported not installed by default, so paying stops with this toast.
        waitForToast("未安装最新版微信客户端，请安装后进行支付");

        WXAPIFactory.setTestInstalled(true);
        // First a cancelled payment, then a paid one, on the same screen.
        for (boolean paid : new boolean[]{false, true}) {
            WXAPIFactory.setTestPaid(paid);
            pay.findViewById(R.id.wechat).performClick();
            payAndConfirm(pay);
            // The intent the app started for WeChat; handing it to WXPayEntryActivity plays the
            // app's return.
            Intent wechat = nextStarted();
            // Paused before and resumed after, as when the user switches to WeChat and comes back.
            controller.pause();
            start(WXPayEntryActivity.class, wechat);
            controller.resume();
            TestSupport.idle(300);
            // The success dialog shows only in the paid round.
            assertEquals(paid, ShadowDialog.getLatestDialog() instanceof GiftDialog);
            // The balance reloaded on resume preselects Alipay again; the next tap comes after it.
            waitFor(() -> ((RadioGroup) pay.findViewById(R.id.pay_rg)).getCheckedRadioButtonId() == R.id.alipay);
        }
        // The last recorded payment is the paid WeChat one.
        Store.Payment last = Store.payments().get(Store.payments().size() - 1);
        assertEquals(orderNo, last.order.orderNo);
        // Only the server-side confirmation of that trade moves the order on.
        assertTrue(BackendServer.confirmPayment(last.outTradeNo));
        assertEquals("userevaluate", order().state);
        // Paid without a voucher, the order keeps the full 28.00.
        assertEquals("28.00", order().price);
    }

    /** The server's refusals of a gift payment. */
    @Test
    public void giftPaymentRefusals() {
        // 20.00 is less than the coffee's 28.00 but covers a 5.20 rose.
        topUp("20");
        // Without a pay password the server answers 60002 before checking anything else.
        assertEquals("60002 未设置支付密码", refused(give("123456", "咖啡", null)));
        setPayPassword(clientMobile, "123456");
        // Setting the password sent its code in the body of a POST.
        sentSafely("pay_password/password.htm");
        // A wrong password gets 60003.
        assertEquals("60003 支付密码错误", refused(give("111111", "咖啡", null)));
        sentSafely("ordere_operation/gift_giving.htm");
        String no = orderNo;
        // The second gift endpoint checks the password the same way.
        assertEquals("60003 支付密码错误", refused(cb -> OrderBo.giftGiving2("111111", no, "咖啡", "balance", null, "n", "28.00", cb)));
        sentSafely("ordere_operation/gift_giving2.htm");
        // A missing password is treated as a wrong one.
        assertEquals("60003 支付密码错误", refused(give(null, "咖啡", null)));
        // The right password passes, then the balance check refuses 28.00 against 20.00.
        assertEquals("10001 余额不足，请先充值", refused(give("123456", "咖啡", null)));
        // Voucher "1" was never granted to this client, so it is refused.
        assertEquals("10001 代金券不可用", refused(give("123456", "玫瑰", "1")));
        // No envelope can be shared before a gift was given.
        assertEquals("10001 订单不存在或尚未送礼物", refused(cb -> UserBo.shareEnvelope(orderNo, cb)));
        call(give("123456", "玫瑰", null));
        // 20.00 - 5.20 = 14.80.
        assertTrue(balanceIs("14.80"));
        // Once the gift is given the order has left rendezvousfinish, so a second gift is refused.
        assertEquals("10001 当前订单不能送礼物", refused(give("123456", "玫瑰", null)));
        call(cb -> UserBo.shareEnvelope(orderNo, cb));
        // The envelope can be shared once per order.
        assertEquals("10001 该订单的红包已分享过", refused(cb -> UserBo.shareEnvelope(orderNo, cb)));
    }

    /**
     * Opens the rating screen as the given role and user, and waits for the order's type to load
     * before returning it.
     */
    private EvaluationActivity evaluate(String role, User user) {
        TestSupport.as(role, user);
        EvaluationActivity evaluation = start(EvaluationActivity.class,
                new Intent().putExtra("orderNo", orderNo));
        waitFor(() -> text(evaluation, R.id.type).equals("约喝茶"));
        return evaluation;
    }

    /**
     * Toggles the tag at the position by tapping its view; only positions on screen have a view.
     */
    private static void check(EvaluationActivity evaluation, int position) {
        RecyclerView tags = (RecyclerView) evaluation.findViewById(R.id.recyclerView);
        tags.getLayoutManager().findViewByPosition(position).performClick();
    }

    /** The client rates the anchor, then the anchor the client, each once; the date's detail shows both. */
    @Test
    public void clientAndAnchorRateOnce() {
        topUp("30");
        setPayPassword(clientMobile, "123456");
        // The gift moves the order to userevaluate, where the client rates first.
        call(give("123456", "咖啡", null));

        EvaluationActivity evaluation = evaluate("user", client);
        // The mark starts at 5.0 before any rating is chosen.
        assertEquals("5.0", text(evaluation, R.id.mark));
        RecyclerView tags = (RecyclerView) evaluation.findViewById(R.id.recyclerView);
        // The client picks from nine tags; the anchor's list below has eight.
        assertEquals(9, tags.getAdapter().getItemCount());
        evaluation.findViewById(R.id.confirm).performClick();
        // Confirming with no tag checked is refused.
        waitForToast("请选择评价");
        check(evaluation, 0);
        check(evaluation, 2);
        // "more" shows all nine tags; the ones checked stay checked
        evaluation.findViewById(R.id.more).performClick();
        // The ninth-list tag at position 7 only exists after "more" was tapped.
        TestSupport.item(tags, 7).performClick();
        ((RatingBar) evaluation.findViewById(R.id.ratingbar)).setRating(4);
        ((EditText) evaluation.findViewById(R.id.input)).setText("很开心");
        evaluation.findViewById(R.id.confirm).performClick();
        waitForToast("评价成功");
        assertTrue(evaluation.isFinishing());
        assertEquals("anchorevaluate", order().state);
        assertEquals(Integer.valueOf(4), order().userScore);
        // The stored text is the checked tags in list order, then the typed text, joined with ";".
        assertEquals("准时守约;健谈;温柔体贴;很开心", order().userEvaluate);

        // A second rating by the client is refused and the stored text is kept.
        evaluation = evaluate("user", client);
        ((EditText) evaluation.findViewById(R.id.input)).setText("再评一次");
        evaluation.findViewById(R.id.confirm).performClick();
        waitForToast("订单当前不能评价");
        assertEquals("准时守约;健谈;温柔体贴;很开心", order().userEvaluate);

        evaluation = evaluate("anchor", anchor);
        tags = (RecyclerView) evaluation.findViewById(R.id.recyclerView);
        assertEquals(8, tags.getAdapter().getItemCount());
        check(evaluation, 1);
        evaluation.findViewById(R.id.confirm).performClick();
        waitForToast("评价成功");
        // With both ratings in, the order is finished.
        assertEquals("orderfinish", order().state);
        assertEquals("绅士", order().anchorEvaluate);

        // the client's date list now opens the date's detail, which shows both ratings
        TestSupport.as("user", client);
        DateActivity dates = start(DateActivity.class, new Intent());
        ListView list = (ListView) dates.findViewById(R.id.listview);
        waitFor(() -> list.getCount() > 1);
        // A finished and rated date has no rate button in the list.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.evaluate).getVisibility());
        list.performItemClick(null, 0, 0);
        DateInfoActivity info = start(DateInfoActivity.class, nextStarted(DateInfoActivity.class));
        RatingBar mine = (RatingBar) info.findViewById(R.id.ratingbar);
        // The client's own 4 is shown on the first bar once loaded; the anchor's 5 on the second.
        waitFor(() -> mine.getRating() == 4);
        assertEquals(5, ((RatingBar) info.findViewById(R.id.ratingbar2)).getRating(), 0);
        assertEquals("4.0", text(info, R.id.mark));
    }
}
