/*
 * Checks the voucher list of TicketActivity in its plain mode and in its picking mode, which a
 * type extra of pay selects. An account with no vouchers shows the user empty view. With eleven
 * vouchers the list pages ten and then one. Tapping a row in picking mode finishes the activity
 * with the voucher's id and price as its result.
 */
package com.garvorix.cengceng.control.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.view.UserEmptyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TicketFlowTest {

    @Test
    public void vouchersPageOnAndOpenedToPickReturnTheChosenOne() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        TicketActivity none = TestSupport.start(TicketActivity.class, new Intent());
        ListView empty = (ListView) none.findViewById(R.id.listview);
        TestSupport.waitFor(() -> empty.getEmptyView() instanceof UserEmptyView);
        assertEquals(View.VISIBLE, empty.getEmptyView().getVisibility());

        Store.Voucher last = null;
        // Voucher i is worth i. The eleventh, worth 11, is the one only the second page brings,
        // and it is shown and returned as 11.00.
        for (int i = 1; i <= 11; i++) {
            last = Store.addVoucher(Store.account("user", mobile), String.valueOf(i), "代金券" + i);
        }
        TicketActivity pick = TestSupport.start(TicketActivity.class, new Intent().putExtra("type", "pay"));
        ListView list = (ListView) pick.findViewById(R.id.listview);
        TestSupport.waitFor(() -> TestSupport.rows(list) == 10);
        TestSupport.scrollToEnd(list);
        TestSupport.waitFor(() -> TestSupport.rows(list) == 11);
        assertEquals("代金券11", TestSupport.rowText(list, 10, R.id.name));
        assertEquals("11.00", TestSupport.rowText(list, 10, R.id.price));

        assertFalse(pick.isFinishing());
        // Position 10 is the eleventh voucher, so the result must carry the id of the last voucher
        // added.
        shadowOf(list).performItemClick(10);
        assertTrue(pick.isFinishing());
        // The result is checked right after the click, which shows that picking sets it and
        // finishes the activity synchronously.
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(last.id, shadowOf(pick).getResultIntent().getStringExtra("voucherId"));
        assertEquals("11.00", shadowOf(pick).getResultIntent().getStringExtra("price"));
    }
}
