/*
 * Checks how PushIntentService caches the push client id and routes payloads to screens and
 * broadcasts. setUp starts the backend and runs every PushIntentService start the push client has
 * queued, so the client id is cached before any test body runs. push() clears old broadcasts and
 * notifications, delivers a JSON payload with the given orderState, runs the service again, and
 * checks notification 1 and the screen its tap would open. The broadcasts it returns go to
 * assertBroadcast. Routing depends on the user type in UserCache, so each test sets it first.
 */
package com.garvorix.cengceng.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alranex.android.geek.cache.StringCache;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.main.DateActivity;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.control.order.TargetActivity;
import com.igexin.sdk.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushFlowTest {

    /** What tapping the latest notification opens. */
    private static Intent tap;

    @Before
    public void setUp() {
        BackendServer.start();
        runStartedPushServices();
    }

    /** Runs the push service for each intent the push client started, as Android would. */
    private static void runStartedPushServices() {
        Intent intent;
        // Drains the queue of started services until none remain; intents for any other service
        // are dropped without running.
        while ((intent = shadowOf(TestSupport.app()).getNextStartedService()) != null) {
            if (PushIntentService.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(PushIntentService.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** The server pushes this payload; returns the broadcasts it caused and checks the notification. */
    private static List<Intent> push(String state, Class<?> opens, String extraName, int extra) {
        // The broadcast list is cleared first so the returned list holds only what this payload
        // caused. All notifications are cancelled so that getNotification(1) cannot find an
        // earlier one, which makes assertNotNull prove this payload posted its own.
        shadowOf(TestSupport.app()).clearBroadcastIntents();
        NotificationManager nm = (NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
        PushManager.getInstance().deliverPayload(TestSupport.app(),
                "{\"orderState\":\"" + state + "\",\"orderNo\":\"N1\",\"id\":\"7\",\"message\":\"消息" + state + "\"}");
        runStartedPushServices();
        Notification n = shadowOf(nm).getNotification(1);
        assertNotNull(state, n);
        assertEquals("蹭蹭消息", shadowOf(n).getContentTitle());
        assertEquals("消息" + state, shadowOf(n).getContentText());
        tap = shadowOf(n.contentIntent).getSavedIntent();
        // A null opens means the tap intent names no component, as for createOrder when the user
        // type is user.
        if (opens == null) {
            assertNull(state, tap.getComponent());
        } else {
            assertEquals(state, opens.getName(), tap.getComponent().getClassName());
            if (extraName != null) {
                // The missing-extra default is -1, so an intent without the extra fails against
                // any expected index of 0 or more.
                assertEquals(state, extra, tap.getIntExtra(extraName, -1));
            }
        }
        return shadowOf(TestSupport.app()).getBroadcastIntents();
    }

    private static void assertBroadcast(List<Intent> sent, String action) {
        // An expected action means exactly one broadcast and null means none; for example,
        // orderfinish for a user sends nothing.
        assertEquals(action == null ? 0 : 1, sent.size());
        if (action != null) {
            assertEquals(action, sent.get(0).getAction());
        }
    }

    @Test
    public void clientIdIsCachedAndSentAtLogin() {
        // Cached by the service while setUp ran the queued push service starts.
        String clientId = StringCache.get(PushIntentService.CLIENTID);
        assertNotNull(clientId);
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        // Signing in sends the cached client id, which the backend stores as the account's
        // deviceId.
        assertEquals(clientId, Store.account("user", mobile).deviceId);
    }

    @Test
    public void clientPayloadsRouteToClientScreens() {
        // The same state routes differently per type: haveorder here opens TargetActivity and
        // broadcasts jump with the order number, while for an anchor it opens nothing and
        // broadcasts nothing.
        UserCache.putType("user");
        List<Intent> sent = push("haveorder", TargetActivity.class, null, 0);
        assertBroadcast(sent, "jump");
        assertEquals("N1", sent.get(0).getStringExtra("orderNo"));
        assertEquals("N1", tap.getStringExtra("orderNo"));
        for (String state : new String[]{"rendezvousing", "rendezvousfinish", "ordercancel"}) {
            assertBroadcast(push(state, MainActivity.class, null, 0), "refresh");
        }
        assertBroadcast(push("orderfinish", DateActivity.class, null, 0), null);
        assertBroadcast(push("createOrder", null, null, 0), null);
    }

    @Test
    public void anchorPayloadsRouteToJobMainPages() {
        UserCache.putType("anchor");
        assertBroadcast(push("createOrder", JobMainActivity.class, "index", 0), "create");
        assertBroadcast(push("hasorder", JobMainActivity.class, "index", 11), "jumpDate");
        // userevaluate and anchorevaluate open the same index, but only anchorevaluate sends a
        // broadcast, which carries the order number.
        assertBroadcast(push("userevaluate", JobMainActivity.class, "index", 12), null);
        List<Intent> sent = push("anchorevaluate", JobMainActivity.class, "index", 12);
        assertBroadcast(sent, "toEvaluate");
        assertEquals("N1", sent.get(0).getStringExtra("orderNo"));
        assertBroadcast(push("ordercancel", JobMainActivity.class, "index", 13), "cancel");
        assertBroadcast(push("haveorder", null, null, 0), null);
    }
}
