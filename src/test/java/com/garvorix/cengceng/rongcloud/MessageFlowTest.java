/*
 * Drives the message centre against the local backend: a new user signs in, ten Alipay recharges
 * are confirmed so the account holds eleven messages, then the system list is opened, its second
 * page is loaded by scrolling, and the oldest message is opened in detail. The second test checks
 * that a message id owned by another account is refused with a toast and leaves the title empty.
 * BackendServer.start() runs before each test so the proxy and trust settings point at the server
 * for the current sandbox.
 */
package com.garvorix.cengceng.rongcloud;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.AccountBo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MessageFlowTest {

    /**
     * Shown times must have the shape yyyy-MM-dd HH:mm, with minute precision and no seconds.
     */
    private static final String SHOWN_TIME = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}";

    @Before
    public void setUp() {
        BackendServer.start();
    }

    @Test
    public void messageCentreListsPagesAndOpensOneMessage() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        // Ten recharges paid through Alipay: with the welcome message the account has eleven messages, two pages.
        for (int i = 1; i <= 10; i++) {
            // A fresh final copy is needed for the lambda; recharge i pays i yuan, so the last
            // recharge is 10, which the first row shows as 10.00, meaning the list is newest
            // first.
            final String price = String.valueOf(i);
            TestSupport.call(callBack -> AccountBo.recharge(price, "alipay", callBack));
        }
        for (Store.Payment p : Store.payments()) {
            // The store is shared with other tests, so only payments of this account, compared by
            // identity, are confirmed; confirmPayment gives false for an unknown or already paid
            // number, so a double confirmation fails here.
            if (p.account == Store.account("user", mobile)) {
                assertTrue(BackendServer.confirmPayment(p.outTradeNo));
            }
        }

        ConversationListActivity centre = TestSupport.start(ConversationListActivity.class, new Intent());
        centre.findViewById(R.id.system_layout).performClick();
        Intent open = TestSupport.nextStarted();
        assertEquals(SystemMessageActivity.class.getName(), open.getComponent().getClassName());
        SystemMessageActivity system = TestSupport.start(SystemMessageActivity.class, open);
        final ListView list = (ListView) system.findViewById(R.id.listview);
        // A page holds ten rows, so the first page ends at the oldest recharge and the welcome
        // message waits on the second page.
        TestSupport.waitFor(() -> TestSupport.rows(list) == 10);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("充值成功", TestSupport.text(first, R.id.title));
        assertEquals("您已充值10.00元。", TestSupport.text(first, R.id.content));
        assertTrue(TestSupport.text(first, R.id.time).matches(SHOWN_TIME));

        // The user flings to the end of the list: the second page is appended.
        TestSupport.idle(100);
        // The scroll goes far past the end of the list to reach the last row, which appends the
        // next page; the idle before it lets the rows lay out first.
        list.smoothScrollBy(10000, 500);
        TestSupport.waitFor(() -> TestSupport.rows(list) == 11);
        TestSupport.idle(100);
        // Position 10 is the eleventh row, the welcome message; the view passed is only the first
        // child, and the position decides which message opens.
        list.performItemClick(list.getChildAt(0), 10, 10);
        Intent detail = TestSupport.nextStarted();
        assertEquals(MessageActivity.class.getName(), detail.getComponent().getClassName());

        MessageActivity message = TestSupport.start(MessageActivity.class, detail);
        TestSupport.waitFor(() -> "欢迎加入蹭蹭".equals(TestSupport.text(message.getWindow().getDecorView(), R.id.title)));
        assertEquals("您的用户账号已创建。", TestSupport.text(message.getWindow().getDecorView(), R.id.content));
        assertTrue(TestSupport.text(message.getWindow().getDecorView(), R.id.time).matches(SHOWN_TIME));
    }

    @Test
    public void anotherAccountsMessageIsRefused() {
        String other = TestSupport.newMobile();
        TestSupport.signIn("anchor", other);
        String foreignId = null;
        for (Store.Message m : Store.messages()) {
            // Keeps the id of the last message addressed to the anchor account; if none matches,
            // foreignId stays null.
            foreignId = m.to == Store.account("anchor", other) ? m.id : foreignId;
        }
        // Signing in as a second, new user makes the anchor's message foreign to the current
        // session.
        TestSupport.signIn("user", TestSupport.newMobile());
        MessageActivity message = TestSupport.start(MessageActivity.class, new Intent().putExtra("id", foreignId));
        TestSupport.waitForToast("消息不存在");
        // The title stays empty because no message is loaded once the id is refused.
        assertEquals("", TestSupport.text(message.getWindow().getDecorView(), R.id.title));
    }
}
