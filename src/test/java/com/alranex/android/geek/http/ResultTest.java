/*
 * Checks how Result parses the JSON envelope of retCode, msg and data. It covers data read as a
 * string, an object or a list, failure codes, and bodies that are not JSON. It also checks,
 * against the local BackendServer, that a refused call's printErrorMsg shows the server's message
 * as a toast.
 */
package com.alranex.android.geek.http;

import android.content.Intent;

import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.TextActivity;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The envelope every call answers, read by Result. */
@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    @Test
    public void envelopeDataReadsAsTextObjectOrList() {
        Result text = Result.parse("{\"retCode\":\"0\",\"msg\":\"ok\",\"data\":\"A1001\"}");
        assertTrue(text.isSuccess());
        assertEquals("A1001", text.getData());
        Result object = Result.parse("{\"retCode\":\"0\",\"msg\":\"ok\",\"data\":{\"nickName\":\"Li\",\"isFirstLogin\":\"y\"}}");
        assertEquals("Li", object.getObj(User.class).getNickName());
        List<User> list = Result.parse("{\"retCode\":\"0\",\"msg\":\"\",\"data\":[{\"nickName\":\"A\"},{\"nickName\":\"B\"}]}")
                .getListObj(User.class);
        assertEquals("B", list.get(1).getNickName());
        // An object payload read as a list gives null instead of throwing.
        assertNull(object.getListObj(User.class));
    }

    @Test
    public void failuresKeepCodeAndMessage() {
        Result noBind = Result.parse("{\"retCode\":\"50001\",\"msg\":\"未绑定\",\"data\":null}");
        assertFalse(noBind.isSuccess());
        assertTrue(noBind.isNoBind());
        assertNull(noBind.getData());
        // A body that is not JSON still yields a Result, which fails with retCode -1.
        Result garbage = Result.parse("<html>502</html>");
        assertFalse(garbage.isSuccess());
        assertEquals("-1", garbage.getRetCode());
    }

    @Test
    public void refusedCallShowsServerMessage() {
        BackendServer.start();
        // Under the user type, UserBo.close is expected to be refused by the server with retCode
        // 40001.
        UserCache.putType("user");
        TestSupport.start(TextActivity.class, new Intent());
        // A one-element array lets the anonymous callback hand its Result back; waitFor runs the
        // main looper until the Result is set, because the answer is posted there.
        final Result[] result = new Result[1];
        UserBo.close(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result r) {
                result[0] = r;
                r.printErrorMsg();
            }
        });
        TestSupport.waitFor(() -> result[0] != null);
        assertEquals("40001", result[0].getRetCode());
        // printErrorMsg must have shown exactly the server's msg as the latest toast.
        assertEquals(result[0].getMsg(), ShadowToast.getTextOfLatestToast());
    }
}
