/*
 * Covers the settings screen: the pay-password row's label and target follow whether the account
 * has a password, each row opens its screen, feedback is counted and stored, and logout ends the
 * session everywhere. Tests act through the real UserBo and AccountBo calls against the local
 * backend, then check the Store, the started intents and the shared UserCache. The password row
 * reads the account on load, so each test waits for its label before tapping it.
 */
package com.garvorix.cengceng.control.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alranex.android.geek.http.Result;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.AccountBo;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.login.SelectActivity;
import com.garvorix.cengceng.control.login.WelcomeActivity;
import com.garvorix.cengceng.entity.User;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFlowTest {

    @Before
    public void setUp() {
        BackendServer.start();
    }

    private static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /**
     * This local helper returns the TextView itself, unlike the imported `text` in the other
     * tests, so the same lookup can be clicked or read.
     */
    private static TextView text(Activity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    @Test
    public void payPasswordRowFollowsAccountAndRowsOpenTheirScreens() {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        // A controller is kept so the screen can later be paused and resumed and reload the
        // account.
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class, new Intent()).setup();
        SettingActivity setting = controller.get();
        // "设置支付密码" means the account has no pay password yet, and tapping it goes straight to the
        // set screen.
        TestSupport.waitFor(() -> "设置支付密码".equals(text(setting, R.id.password).getText().toString()));
        text(setting, R.id.password).performClick();
        Intent set = TestSupport.nextStarted();
        assertEquals(SetPasswordActivity.class.getName(), startedClass(set));
        assertEquals(mobile, set.getStringExtra("mobile"));

        // A pay password is set meanwhile: back on this screen the row offers a reset.
        TestSupport.call(callBack -> UserBo.sendCode(mobile, "updatepassword", callBack));
        // The code must be sent first, since `lastCode` returns the one that `sendCode` just made
        // for this number.
        TestSupport.call(callBack -> AccountBo.setPayPassword("123456", BackendServer.lastCode(mobile), callBack));
        // The row is refreshed on resume, so only the pause and resume show the password set
        // behind the screen's back.
        controller.pause().resume();
        TestSupport.waitFor(() -> "重置支付密码".equals(text(setting, R.id.password).getText().toString()));
        text(setting, R.id.password).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("是否确认重置密码?", ((TextView) ask.findViewById(R.id.title)).getText().toString());
        // Reset starts only after the confirm dialog, and it gets the same "mobile" extra as set.
        ask.findViewById(R.id.confirm).performClick();
        Intent reset = TestSupport.nextStarted();
        assertEquals(ResetPasswordActivity.class.getName(), startedClass(reset));
        assertEquals(mobile, reset.getStringExtra("mobile"));

        text(setting, R.id.info).performClick();
        assertEquals(InfoActivity.class.getName(), startedClass(TestSupport.nextStarted()));
        text(setting, R.id.feedback).performClick();
        assertEquals(FeedBackActivity.class.getName(), startedClass(TestSupport.nextStarted()));
    }

    @Test
    public void anchorSettingsHideProfileAndReadAnchorAccount() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        // While the account is not loaded (here its session has ended) the row opens nothing.
        TestSupport.call(c -> UserBo.logout(c));
        text(TestSupport.start(SettingActivity.class, new Intent()), R.id.password).performClick();
        TestSupport.waitForToast("登录已失效，请重新登录");
        assertNull(ShadowDialog.getLatestDialog());
        TestSupport.signIn("anchor", mobile);
        SettingActivity setting = TestSupport.start(SettingActivity.class, new Intent());
        TestSupport.waitFor(() -> "设置支付密码".equals(text(setting, R.id.password).getText().toString()));
        // The anchor's settings hide the profile row.
        assertEquals(View.GONE, setting.findViewById(R.id.info).getVisibility());
        text(setting, R.id.password).performClick();
        // The anchor's number is taken from the anchor account, so it still reaches the password
        // screen.
        assertEquals(mobile, TestSupport.nextStarted().getStringExtra("mobile"));
    }

    @Test
    public void feedbackIsCountedSentAndStored() {
        String mobile = TestSupport.newMobile();
        User user = TestSupport.signIn("user", mobile);
        FeedBackActivity feedback = TestSupport.start(FeedBackActivity.class, new Intent());

        // Nothing typed: the server refuses it and the screen stays.
        feedback.findViewById(R.id.send).performClick();
        // No local length check runs first: the refusal comes back as the server's toast.
        TestSupport.waitForToast("请输入反馈内容");
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.inputEt)).setText("地图加载有点慢");
        // The counter shows characters typed over a limit of 100, and this text has 7 characters.
        assertEquals("7/100", text(feedback, R.id.leftNum).getText().toString());
        feedback.findViewById(R.id.send).performClick();
        TestSupport.waitForToast("提交成功");
        assertTrue(feedback.isFinishing());
        List<String[]> stored = Store.feedback();
        String[] last = stored.get(stored.size() - 1);
        // Each stored feedback entry is an array holding the sender's id, then the text; the
        // newest is last.
        assertEquals(user.getId(), last[0]);
        assertEquals("地图加载有点慢", last[1]);
    }

    @Test
    public void logoutEndsSessionClosesScreensAndOpensRoleSelect() throws Exception {
        User user = TestSupport.signIn("user", TestSupport.newMobile());
        FeedBackActivity below = TestSupport.start(FeedBackActivity.class, new Intent());
        SettingActivity setting = TestSupport.start(SettingActivity.class, new Intent());
        // The label stays "支付密码" until the account loads, so the test waits for any other label
        // before logging out.
        TestSupport.waitFor(() -> !"支付密码".equals(text(setting, R.id.password).getText().toString()));
        setting.findViewById(R.id.logout_layout).performClick();
        assertEquals(SelectActivity.class.getName(), startedClass(TestSupport.nextStarted()));
        assertNull(UserCache.getUser());
        assertTrue(setting.isFinishing());
        // A screen opened earlier is closed too, so logout finishes every open screen and not just
        // settings.
        assertTrue(below.isFinishing());

        // The ended session's token is refused from now on.
        UserCache.putUser(user);
        final Result[] refused = new Result[1];
        UserBo.getInfo(new NewResultCallBack() {
            @Override
            public void onResultSuccess(int what, Result result) {
                refused[0] = result;
            }
        });
        TestSupport.waitFor(() -> refused[0] != null);
        // The backend answers an ended token with retCode "40001", and the test expects exactly
        // that.
        assertEquals("40001", refused[0].getRetCode());

        // The next start routes to role select.
        UserCache.clean();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.start(WelcomeActivity.class, new Intent());
        assertEquals(SelectActivity.class.getName(), startedClass(TestSupport.nextStarted()));
    }
}
