/*
 * Exercises the pay flows of RechargeActivity and PerformanceActivity against stubbed Alipay and
 * WeChat SDKs, whose outcome is set by static test switches. Each test starts a payment from the
 * screen and checks the toast and whether the screen finishes. It then confirms the recorded
 * payment on the server and checks that only this confirmation moves money. The After hook turns
 * every switch off, so one test's paid or installed setting cannot leak into the next.
 */
package com.garvorix.cengceng.control.account;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PayFlowTest {

    @After
    public void tearDown() {
        PayTask.setTestPaid(false);
        WXAPIFactory.setTestInstalled(false);
        WXAPIFactory.setTestPaid(false);
    }

    /**
     * Compares by value with compareTo, so 1000 and 1000.00 count as equal; BigDecimal.equals
     * would also compare the scale.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void alipayRechargeIsCreditedOnlyWhenConfirmed() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        Store.Account me = Store.account("user", mobile);
        RechargeActivity recharge = TestSupport.start(RechargeActivity.class, new Intent());
        // With the paid switch off, the payment is reported as cancelled and the screen stays
        // open. Even so, a payment record has already been created for the default amount of 1000.
        recharge.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("充值取消");
        assertFalse(recharge.isFinishing());
        Store.Payment cancelled = AccountFlowTest.lastPayment(me);
        assertAmount("1000", cancelled.amount);

        PayTask.setTestPaid(true);
        ((RadioButton) recharge.findViewById(R.id.price_5000)).setChecked(true);
        recharge.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("充值成功");
        assertTrue(recharge.isFinishing());
        Store.Payment paid = AccountFlowTest.lastPayment(me);
        assertAmount("5000", paid.amount);
        // Success on the client credits nothing: the balance stays 0 until the server confirms the
        // payment.
        assertAmount("0", me.balance);

        // Confirmation returns true the first time and false on a repeat, so the same trade number
        // cannot credit the account twice.
        assertTrue(BackendServer.confirmPayment(paid.outTradeNo));
        assertFalse(BackendServer.confirmPayment(paid.outTradeNo));
        AccountActivity account = TestSupport.start(AccountActivity.class, new Intent());
        TextView money = (TextView) account.findViewById(R.id.money);
        // A fresh account screen then shows the credited 5000 with two decimals.
        TestSupport.waitFor(() -> money.getText().toString().equals("5000.00"));
    }

    @Test
    public void wechatRechargeReportsThroughTheCallbackActivity() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        ActivityController<RechargeActivity> controller = Robolectric.buildActivity(RechargeActivity.class).setup();
        RechargeActivity recharge = controller.get();
        ((RadioButton) recharge.findViewById(R.id.wechat)).setChecked(true);
        recharge.findViewById(R.id.confirm).performClick();
        // Without WeChat installed, the screen refuses with a toast before any payment screen
        // starts.
        TestSupport.waitForToast("未安装最新版微信客户端，请安装后进行支付");

        WXAPIFactory.setTestInstalled(true);
        // Runs a failed payment and then a successful one. Each click starts WXPayEntryActivity;
        // the test launches it with that same intent, and it finishes at once. Pausing and
        // resuming the recharge screen around this mimics the callback screen coming to the front.
        // The recharge screen finishes only in the paid round.
        for (boolean paid : new boolean[]{false, true}) {
            WXAPIFactory.setTestPaid(paid);
            recharge.findViewById(R.id.confirm).performClick();
            Intent answer = TestSupport.nextStarted();
            assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
            controller.pause();
            assertTrue(TestSupport.start(WXPayEntryActivity.class, answer).isFinishing());
            controller.resume();
            assertEquals(paid, recharge.isFinishing());
        }
        // Only the toast from the last, successful round is checked. The balance again moves only
        // after server confirmation, to the default 1000.
        assertEquals("充值成功", ShadowToast.getTextOfLatestToast());
        Store.Account me = Store.account("user", mobile);
        assertTrue(BackendServer.confirmPayment(AccountFlowTest.lastPayment(me).outTradeNo));
        assertAmount("1000", me.balance);
    }

    @Test
    public void depositPaysTheRestOfThe300() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        Store.Account me = Store.account("user", mobile);
        synchronized (Store.class) {
            me.security = new BigDecimal("100");
        }
        PerformanceActivity deposit = TestSupport.start(PerformanceActivity.class, new Intent());
        TextView price = (TextView) deposit.findViewById(R.id.price);
        // Out of the full deposit of 300, the 100 already held leaves 200 to pay, shown as 200.0.
        TestSupport.waitFor(() -> price.getText().toString().equals("200.0"));
        // Each round passes through the order tip dialog before paying. The unpaid round shows the
        // cancel toast and keeps the screen open, while the paid round closes it.
        for (boolean paid : new boolean[]{false, true}) {
            PayTask.setTestPaid(paid);
            deposit.findViewById(R.id.confirm).performClick();
            TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OrderTipDialog && ShadowDialog.getLatestDialog().isShowing());
            ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
            TestSupport.waitForToast(paid ? "履约金支付成功" : "支付取消");
            assertEquals(paid, deposit.isFinishing());
        }
        // The latest payment is for 200, but the deposit stays at 100 until confirmation raises it
        // to 100 + 200 = 300.
        Store.Payment payment = AccountFlowTest.lastPayment(me);
        assertAmount("200", payment.amount);
        assertAmount("100", me.security);
        assertTrue(BackendServer.confirmPayment(payment.outTradeNo));
        assertAmount("300", me.security);

        // Paid in full: nothing is left to pay.
        PerformanceActivity again = TestSupport.start(PerformanceActivity.class, new Intent());
        // A new screen shows 0.0 due, and pressing confirm only shows the fully-paid toast.
        TextView due = (TextView) again.findViewById(R.id.price);
        TestSupport.waitFor(() -> due.getText().toString().equals("0.0"));
        again.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("履约金已缴足");
    }
}
