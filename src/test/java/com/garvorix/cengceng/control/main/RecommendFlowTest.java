/*
 * Robolectric tests of the invitation features against a local backend: each test signs a user in,
 * drives RecommendActivity, MainActivity and RecommendCodeActivity by clicks, and checks toasts,
 * started intents and the stored account. The first test flips ShareAction's test flag part-way
 * through, so that a cancelled share becomes a completed one. tearDown therefore has to clear that
 * flag for the tests that follow. The second test relies on MainActivity reloading the profile on
 * resume before the drawer decides whether a code is already bound.
 */
package com.garvorix.cengceng.control.main;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.TextActivity;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.gift.GiftFlowTest;
import com.garvorix.cengceng.dialog.ShareDialog;
import com.garvorix.cengceng.entity.User;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecommendFlowTest {

    @Before
    public void setUp() {
        // Started before every test so that the sign-in, profile and share-page calls below have a
        // server to reach.
        BackendServer.start();
        // Both permissions are granted up front, so the activities run as if the user had already
        // allowed location and storage.
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // The first test sets the flag to true; clearing it here stops later shares from reporting
        // success by default.
        ShareAction.setTestShared(false);
    }

    /** The anchor shares the invitation page through ShareDialog; a cancelled share says so; the page names the sharer. */
    @Test
    public void recommendSharesInvitationPage() throws Exception {
        User anchor = TestSupport.signIn("anchor", TestSupport.newMobile());
        GiftFlowTest.sentSafely("account/login.htm");
        // Only the nickname argument is set; the share page fetched further down must echo this
        // same nickname.
        call(cb -> UserBo.updateAnchorInfo(null, null, null, null, null, "小美", null, null, cb));
        RecommendActivity recommend = start(RecommendActivity.class, new Intent());
        assertEquals("现金提成赚不停，轻松月入过万", text(recommend, R.id.text1));
        recommend.findViewById(R.id.share).performClick();
        // With the test flag still false, this share ends as cancelled, yet ShareAction still
        // records QQ as the platform.
        ShadowDialog.getLatestDialog().findViewById(R.id.qq_layout).performClick();
        waitForToast("分享取消");
        assertEquals(SHARE_MEDIA.QQ, ShareAction.getLastPlatform());

        // From here on, shares complete, so the last shared UMWeb can be read back.
        ShareAction.setTestShared(true);
        recommend.findViewById(R.id.share).performClick();
        ((ShareDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.circle_layout).performClick();
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, ShareAction.getLastPlatform());
        UMWeb web = ShareAction.getLastShared();
        assertEquals("不仅蹭吃蹭喝，而且月入过万！", web.getTitle());
        // The link is built from the signed-in anchor's id plus type=anchor, so a different id
        // would make the page name someone else.
        assertEquals("http://api.app-host.example/share/share.htm?id=" + anchor.getId() + "&type=anchor", web.getUrl());
        try (InputStream page = new URL(web.getUrl()).openStream()) {
            // The "\A" delimiter makes Scanner return the whole response as one token.
            String body = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            assertTrue(body, body.contains("\"retCode\":\"0\"") && body.contains("\"nickName\":\"小美\""));
        }

        recommend.findViewById(R.id.rule).performClick();
        // The rule button opens TextActivity with flag 2; the default of 0 would show up if the
        // extra were missing.
        assertEquals(2, nextStarted(TextActivity.class).getIntExtra("flag", 0));
    }

    /** The drawer opens RecommendCodeActivity; an empty code is refused; a code binds once, then the drawer says it is bound. */
    @Test
    public void invitationCodeBindsOnce() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        waitFor(() -> text(main, R.id.nickname).length() > 0);
        main.findViewById(R.id.recommend_code).performClick();
        RecommendCodeActivity code = start(RecommendCodeActivity.class,
                nextStarted(RecommendCodeActivity.class));
        code.findViewById(R.id.confirm).performClick();
        waitForToast("请输入邀请码");
        // An empty code is refused before anything is stored, so employeeNo stays null.
        assertNull(Store.account("user", mobile).employeeNo);
        ((EditText) code.findViewById(R.id.input)).setText("A1001");
        code.findViewById(R.id.confirm).performClick();
        waitForToast("绑定邀请码成功");
        assertTrue(code.isFinishing());
        assertEquals("A1001", Store.account("user", mobile).employeeNo);

        ((TextView) main.findViewById(R.id.nickname)).setText("");
        controller.pause().resume();
        waitFor(() -> text(main, R.id.nickname).length() > 0);
        main.findViewById(R.id.recommend_code).performClick();
        waitForToast("已绑定邀请码");
        // Once a code is bound, the drawer only shows a toast and starts no activity.
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        // refused returns the error as "code message"; calling the backend directly proves the
        // refusal happens on the server as well as in the drawer.
        assertEquals("10001 已绑定邀请码", refused(cb -> UserBo.recommendCode("B2002", cb)));
        assertEquals("A1001", Store.account("user", mobile).employeeNo);
    }
}
