/*
 * Drives AccountActivity under Robolectric against the in-process backend Store, checking what a
 * signed-in client and an anchor see on the account screen. Each test signs in with a fresh mobile
 * number and seeds Store fields directly while holding the Store.class lock. It then waits for the
 * screen's asynchronous load to show the expected text. The client test steps the deposit through
 * empty, partly paid, fully paid and refund-requested states, pausing and resuming the activity so
 * it reloads after each server-side change. The anchor test checks the balance, the frozen amount
 * and the withdraw entry.
 */
package com.garvorix.cengceng.control.account;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.AccountBo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.List;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AccountFlowTest {

    /** The account's latest Alipay / WeChat payment on the server. */
    static Store.Payment lastPayment(Store.Account account) {
        List<Store.Payment> all = Store.payments();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).account == account) {
                return all.get(i);
            }
        }
        return null;
    }

    private static String text(AccountActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Builds one character per view: V when visible, and - for both invisible and gone. A whole
     * visibility pattern such as V-- can then be checked in one assertion.
     */
    private static String shown(AccountActivity a, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) {
            s.append(a.findViewById(id).getVisibility() == View.VISIBLE ? 'V' : '-');
        }
        return s.toString();
    }

    /**
     * Clicks the view, then turns the component name of the intent from TestSupport.nextStarted
     * into a Class, so callers compare classes rather than class-name strings.
     */
    private static Class<?> opened(AccountActivity a, int id) throws Exception {
        a.findViewById(id).performClick();
        return Class.forName(TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void clientSeesBalanceVouchersAndDepositStates() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        Store.Account me = Store.account("user", mobile);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class).setup();
        AccountActivity account = controller.get();
        // Waiting on the deposit label holds back the plain assertions below until the load has
        // filled the screen. The expected text must match exactly, trailing space included.
        TestSupport.waitFor(() -> text(account, R.id.performance_price).equals("履约金 0.0 元 "));
        assertEquals("0.00", text(account, R.id.money));
        assertEquals("0", text(account, R.id.ticket_num));
        assertEquals("充值", text(account, R.id.recharge));
        // With no deposit held, only the pay-deposit entry shows; the separator and the refund
        // entry stay hidden.
        assertEquals("V--", shown(account, R.id.performance, R.id.or, R.id.back_m));
        assertEquals(DetailActivity.class, opened(account, R.id.detail));
        assertEquals(TicketActivity.class, opened(account, R.id.ticket_layout));
        assertEquals(RechargeActivity.class, opened(account, R.id.recharge));
        assertEquals(PerformanceActivity.class, opened(account, R.id.performance));

        // Part of the deposit (the platform kept the rest) and a voucher: pay the rest or have it refunded.
        synchronized (Store.class) {
            me.security = new BigDecimal("100");
        }
        Store.addVoucher(me, "10", "代金券");
        // Pausing and resuming makes the activity fetch again, so the seeded deposit and voucher
        // appear without restarting it.
        controller.pause().resume();
        TestSupport.waitFor(() -> text(account, R.id.performance_price).equals("履约金 100.0 元 "));
        assertEquals("1", text(account, R.id.ticket_num));
        // A partial deposit of 100 shows all three views: pay the rest, the separator, and refund.
        assertEquals("VVV", shown(account, R.id.performance, R.id.or, R.id.back_m));

        // The rest paid by Alipay and confirmed by the provider: refund only.
        TestSupport.call(cb -> AccountBo.securityRecharge("alipay", cb));
        BackendServer.confirmPayment(lastPayment(me).outTradeNo);
        controller.pause().resume();
        TestSupport.waitFor(() -> text(account, R.id.performance_price).equals("履约金 300.0 元 "));
        // At the full 300 the pay entry and the separator hide, leaving only refund.
        assertEquals("--V", shown(account, R.id.performance, R.id.or, R.id.back_m));

        account.findViewById(R.id.back_m).performClick();
        // Confirms the refund dialog. After the success toast the server must have zeroed the
        // deposit, which is checked with signum so that the scale of the BigDecimal does not
        // matter.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("申请成功，等待后台进行处理");
        assertEquals(0, me.security.signum());
    }

    @Test
    public void anchorSeesBalanceFrozenAmountAndWithdraw() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        // The balance is seeded before the activity starts, so its first load already shows 520.
        synchronized (Store.class) {
            Store.account("anchor", mobile).balance = new BigDecimal("520");
        }
        AccountActivity account = TestSupport.start(AccountActivity.class, new Intent());
        TestSupport.waitFor(() -> text(account, R.id.money).equals("520.00"));
        assertEquals("0.00", text(account, R.id.freeze));
        // For an anchor only the frozen row shows; the law row and the voucher row are hidden.
        assertEquals("V--", shown(account, R.id.freeze_layout, R.id.law_layout, R.id.ticket_layout));
        // For an anchor the same button reads as withdraw instead of recharge and opens
        // WithdrawActivity.
        assertEquals("提现", text(account, R.id.recharge));
        assertEquals(WithdrawActivity.class, opened(account, R.id.recharge));
    }
}
