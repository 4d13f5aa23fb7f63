/*
 * Checks the two paged lists of DetailActivity for a client and for an anchor. Each test fills the
 * backend with eleven entries of a kind, then confirms that a first page of ten loads and that
 * scrolling to the end fetches the eleventh. The page helper finds a tab's ListView through the
 * fragment manager, and WithdrawFlowTest reuses it for its own detail check.
 */
package com.garvorix.cengceng.control.account;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.view.AnchorEmptyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;

/** DetailActivity: recharges or withdrawals on the first page, spending or income on the second, ten rows a page. */
@RunWith(RobolectricTestRunner.class)
public class DetailFlowTest {

    /**
     * Polls the activity's fragments until one of the wanted class has a created view, then takes
     * its listview. A fragment whose view does not exist yet is skipped and tried again on the
     * next poll. The one-element array lets the lambda hand the list back to the method.
     */
    static ListView page(DetailActivity detail, Class<? extends Fragment> cls) {
        ListView[] list = new ListView[1];
        TestSupport.waitFor(() -> {
            for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
                if (cls.isInstance(f) && f.getView() != null) {
                    list[0] = (ListView) f.getView().findViewById(R.id.listview);
                }
            }
            return list[0] != null;
        });
        return list[0];
    }

    /** Waits for the first page of ten rows, then loads the eleventh row with load-more. */
    private static void pagesOn(ListView list) {
        // Eleven entries split into ten on the first page and one on the next. Seeing 10 rows and
        // then 11 therefore proves both the page size and the load-more request.
        TestSupport.waitFor(() -> TestSupport.rows(list) == 10);
        TestSupport.scrollToEnd(list);
        TestSupport.waitFor(() -> TestSupport.rows(list) == 11);
    }

    @Test
    public void clientPagesRechargesAndSpending() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        Store.Account me = Store.account("user", mobile);
        // Each recharge is confirmed on the server right away, so it is listed as a finished
        // recharge. The matching spending record is written straight into Store.
        for (int i = 0; i < 11; i++) {
            TestSupport.call(cb -> AccountBo.recharge("1000", "alipay", cb));
            BackendServer.confirmPayment(AccountFlowTest.lastPayment(me).outTradeNo);
            Store.record(me, "less", "礼物打赏", "玫瑰", new BigDecimal("5.20"));
        }
        DetailActivity detail = TestSupport.start(DetailActivity.class, new Intent());
        ListView recharges = page(detail, RechargeDetailFragment.class);
        pagesOn(recharges);
        // Row index 10 is the eleventh row, the one that only the second page delivers.
        assertEquals("支付宝", TestSupport.rowText(recharges, 10, R.id.name));
        assertEquals("+ 1000.00", TestSupport.rowText(recharges, 10, R.id.num));
        ListView spending = page(detail, SpendDetailFragment.class);
        pagesOn(spending);
        assertEquals("礼物打赏", TestSupport.rowText(spending, 10, R.id.name));
        assertEquals("— 5.20", TestSupport.rowText(spending, 10, R.id.num));
    }

    @Test
    public void anchorPagesWithdrawalsAndSeesEmptyIncome() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        synchronized (Store.class) {
            // A balance of 1100 covers eleven withdrawals of 100 each. The pay password must match
            // the one passed to every withdraw call.
            Store.account("anchor", mobile).balance = new BigDecimal("1100");
            Store.account("anchor", mobile).payPassword = "123456";
        }
        for (int i = 0; i < 11; i++) {
            TestSupport.call(cb -> AccountBo.withdraw("123456", "alipay", "王芳", "wf@example.com", null, "100", null, cb));
        }
        DetailActivity detail = TestSupport.start(DetailActivity.class, new Intent());
        assertEquals("提现", ((android.widget.TextView) detail.findViewById(R.id.tab_left)).getText().toString());
        ListView withdrawals = page(detail, RechargeDetailFragment.class);
        pagesOn(withdrawals);
        // The withdrawals are never reviewed here, so the row label carries the pending suffix.
        assertEquals("支付宝(审核中)", TestSupport.rowText(withdrawals, 10, R.id.name));
        ListView income = page(detail, SpendDetailFragment.class);
        // Waits until the empty view is the anchor variant, then checks that it is shown for the
        // empty income tab.
        TestSupport.waitFor(() -> income.getEmptyView() instanceof AnchorEmptyView);
        assertEquals(View.VISIBLE, income.getEmptyView().getVisibility());
    }
}
