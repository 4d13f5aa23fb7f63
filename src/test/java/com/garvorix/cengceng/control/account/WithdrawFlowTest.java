/*
 * Walks an anchor's withdrawal from WithdrawActivity through the Alipay or bank detail screen and
 * the pay-password dialog. The anchor helper seeds a fresh account with a balance of 500 and a
 * chosen password. The next helper types an amount, picks a method and starts the screen that
 * opens, and confirmWith submits that screen and types the password. One test checks each refusal
 * in turn. The other checks that accepted withdrawals freeze money, remember bank details and show
 * up as pending rows.
 */
package com.garvorix.cengceng.control.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.control.gift.GiftFlowTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class WithdrawFlowTest {

    /**
     * Passing null leaves the account without a pay password, which the refusal test relies on.
     */
    private static Store.Account anchor(String password) {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        Store.Account me = Store.account("anchor", mobile);
        synchronized (Store.class) {
            me.balance = new BigDecimal("500");
            me.payPassword = password;
        }
        return me;
    }

    /** Types the amount on WithdrawActivity, picks the method and returns the screen it opens. */
    private static <T extends Activity> T next(String amount, int method, Class<T> screen) {
        WithdrawActivity withdraw = TestSupport.start(WithdrawActivity.class, new Intent());
        ((EditText) withdraw.findViewById(R.id.input)).setText(amount);
        ((RadioButton) withdraw.findViewById(method)).setChecked(true);
        withdraw.findViewById(R.id.getcash).performClick();
        Intent intent = TestSupport.nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The typed amount reaches the next screen unchanged, as the price extra.
        assertEquals(amount, intent.getStringExtra("price"));
        return TestSupport.start(screen, intent);
    }

    private static void fill(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Treats the latest dialog as the password prompt, so the first click must open it
     * synchronously.
     */
    private static void confirmWith(Activity screen, String password) {
        screen.findViewById(R.id.confirm).performClick();
        Dialog pay = ShadowDialog.getLatestDialog();
        ((EditText) pay.findViewById(R.id.password)).setText(password);
        pay.findViewById(R.id.confirm).performClick();
    }

    @Test
    public void refusedWithoutPasswordWithAWrongOneOrAboveTheBalance() {
        Store.Account me = anchor(null);
        WithdrawActivity empty = TestSupport.start(WithdrawActivity.class, new Intent());
        empty.findViewById(R.id.getcash).performClick();
        TestSupport.waitForToast("请填写金额");

        // 500.01 is one cent over the balance of 500. The missing-password and wrong-password
        // errors still come first, and the balance error is shown only once the password matches.
        ZfbaoActivity alipay = next("500.01", R.id.zfb, ZfbaoActivity.class);
        fill(alipay, R.id.name, "王芳");
        fill(alipay, R.id.account, "wf@example.com");
        confirmWith(alipay, "123456");
        TestSupport.waitForToast("请设置支付密码");
        // Setting the password partway through works because each submit goes back to the server,
        // which checks the current Store value.
        synchronized (Store.class) {
            me.payPassword = "123456";
        }
        confirmWith(alipay, "654321");
        TestSupport.waitForToast("支付密码错误");
        confirmWith(alipay, "123456");
        TestSupport.waitForToast("可提现余额不足");
        assertFalse(alipay.isFinishing());
        // After three refusals the screen is still open and the balance is untouched.
        assertEquals(0, new BigDecimal("500").compareTo(me.balance));
    }

    @Test
    public void alipayAndBankWithdrawalsAreFrozenAndListed() {
        anchor("123456");
        ZfbaoActivity alipay = next("100", R.id.zfb, ZfbaoActivity.class);
        fill(alipay, R.id.name, "王芳");
        fill(alipay, R.id.account, "wf@example.com");
        confirmWith(alipay, "123456");
        TestSupport.waitFor(alipay::isFinishing);

        // The 50.5 sent to the bank plus the earlier 100 makes 150.50 frozen, leaving 500 - 150.50
        // = 349.50 available.
        NetBankActivity bank = next("50.5", R.id.bank, NetBankActivity.class);
        fill(bank, R.id.name, "王芳");
        fill(bank, R.id.mobile, "13900001111");
        fill(bank, R.id.card_num, "6222020200112233445");
        fill(bank, R.id.bank_name, "工商银行");
        confirmWith(bank, "123456");
        TestSupport.waitFor(bank::isFinishing);
        GiftFlowTest.sentSafely("withdraw_detail/save.htm");
        // Opening the bank screen again shows the mobile number and card number from the previous
        // withdrawal already filled in.
        NetBankActivity again = TestSupport.start(NetBankActivity.class, new Intent().putExtra("price", "1"));
        TestSupport.waitFor(() -> ((TextView) again.findViewById(R.id.mobile)).getText().toString().equals("13900001111"));
        assertEquals("6222020200112233445", ((TextView) again.findViewById(R.id.card_num)).getText().toString());

        AccountActivity account = TestSupport.start(AccountActivity.class, new Intent());
        TestSupport.waitFor(() -> ((TextView) account.findViewById(R.id.freeze)).getText().toString().equals("150.50"));
        assertEquals("349.50", ((TextView) account.findViewById(R.id.money)).getText().toString());

        // Both withdrawals land on the first detail tab, newest first: the bank row at index 0 and
        // the Alipay row at index 1. Each is marked pending, shown as a minus with two decimals,
        // and has a timestamp to the minute.
        ListView list = DetailFlowTest.page(TestSupport.start(DetailActivity.class, new Intent()), RechargeDetailFragment.class);
        TestSupport.waitFor(() -> TestSupport.rows(list) == 2);
        assertEquals("银行卡(审核中)", TestSupport.rowText(list, 0, R.id.name));
        assertEquals("— 50.50", TestSupport.rowText(list, 0, R.id.num));
        assertTrue(TestSupport.rowText(list, 0, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("支付宝(审核中)", TestSupport.rowText(list, 1, R.id.name));
    }
}
