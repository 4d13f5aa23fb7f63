/*
 * Walks the splash, role choice, SMS login, third-party login and mobile-binding screens against
 * the in-process backend, under Robolectric. Each test sets the cached role or user first, then
 * starts a screen, taps it and checks which activity it started next through startedClass. The
 * backend records the last SMS code per mobile, which the tests type back in, while UserCache and
 * RongIM show whether the sign-in took effect. The WeChat test account is set per test and cleared
 * in tearDown, because it is static.
 */
package com.garvorix.cengceng.control.login;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.widget.EditText;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.TextActivity;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.control.setting.InfoActivity;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.dialog.TipDialog;
import com.umeng.socialize.UMShareAPI;
import com.yanzhenjie.permission.PermissionActivity;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import backend.BackendServer;
import backend.Store;
import io.rong.imkit.RongIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginFlowTest {

    /**
     * Only used to make a WeChat uid this backend has not bound yet.
     */
    private static final Random RANDOM = new Random();

    @Before
    public void setUp() {
        // Started before every test; the location and storage permissions are granted so the
        // splash does not ask for them.
        BackendServer.start();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        // Clears the static WeChat account so later tests see no third-party account.
        UMShareAPI.setTestAccount(SHARE_MEDIA.WEIXIN, null, null, null);
    }

    private static Class<?> startedClass(Intent intent) throws ClassNotFoundException {
        // Turns the started intent's component back into its class, so it can be compared with a
        // class literal.
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void splashWithoutUserRoutesToRoleSelect() throws Exception {
        TestSupport.start(WelcomeActivity.class, new Intent());
        // With nothing cached, the splash leads to choosing a role.
        assertEquals(SelectActivity.class, startedClass(TestSupport.nextStarted()));
    }

    @Test
    public void splashWithCachedClientConnectsImAndOpensMain() throws Exception {
        User user = TestSupport.signIn("user", TestSupport.newMobile());
        TestSupport.start(WelcomeActivity.class, new Intent());
        assertEquals(MainActivity.class, startedClass(TestSupport.nextStarted()));
        // Clients are connected to the chat service as "u" followed by their user id.
        assertEquals("u" + user.getId(), RongIM.getInstance().getCurrentUserId());
    }

    @Test
    public void splashWithCachedAnchorOpensJobMain() throws Exception {
        TestSupport.signIn("anchor", TestSupport.newMobile());
        TestSupport.start(WelcomeActivity.class, new Intent());
        // A cached anchor goes to the anchor's main screen instead of the client's.
        assertEquals(JobMainActivity.class, startedClass(TestSupport.nextStarted()));
    }

    @Test
    public void refusedLocationShowsSettingsDialog() throws Exception {
        // Denied here, so the splash hands over to PermissionActivity to ask.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.start(WelcomeActivity.class, new Intent());
        Intent ask = TestSupport.nextStarted();
        assertEquals(PermissionActivity.class, startedClass(ask));
        PermissionActivity asking = TestSupport.start(PermissionActivity.class, ask);
        // The denial is fed straight into the asking activity, as the system would deliver it.
        asking.onRequestPermissionsResult(121, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        TestSupport.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // After the refusal a dialog is left showing, the one that leads to the settings.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void roleSelectCachesTypeAndOpensLogin() throws Exception {
        SelectActivity select = TestSupport.start(SelectActivity.class, new Intent());
        // Each role tile stores its type in the cache before opening the login.
        select.findViewById(R.id.job_layout).performClick();
        assertEquals("anchor", UserCache.getType());
        assertEquals(LoginActivity.class, startedClass(TestSupport.nextStarted()));
        select.findViewById(R.id.user_layout).performClick();
        assertEquals("user", UserCache.getType());
    }

    @Test
    public void shortNumberGetsToastAndNoCode() {
        UserCache.putType("user");
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        // Seven digits, too short for a mobile number.
        String mobile = "1390000";
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        login.findViewById(R.id.send).performClick();
        TestSupport.idle(200);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // No code is sent, so the backend has none recorded.
        assertNull(BackendServer.lastCode(mobile));
    }

    @Test
    public void firstSmsLoginShowsTipThenOpensInfo() throws Exception {
        UserCache.putType("user");
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        String mobile = TestSupport.newMobile();
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        login.findViewById(R.id.send).performClick();
        TestSupport.waitFor(() -> BackendServer.lastCode(mobile) != null);
        // The send button disables itself once the code has gone out.
        TestSupport.waitFor(() -> !login.findViewById(R.id.send).isEnabled());

        ((EditText) login.findViewById(R.id.code)).setText("0000".equals(BackendServer.lastCode(mobile)) ? "1111" : "0000");
        login.findViewById(R.id.login).performClick();
        TestSupport.waitForToast("验证码错误");
        // The wrong code signs nobody in.
        assertNull(UserCache.getUser());

        ((EditText) login.findViewById(R.id.code)).setText(BackendServer.lastCode(mobile));
        login.findViewById(R.id.login).performClick();
        TestSupport.waitFor(() -> UserCache.getUser() != null);
        User user = UserCache.getUser();
        // The first sign-in of a new mobile is flagged "y".
        assertEquals("y", user.getIsFirstLogin());
        // Clients connect to the chat service as "u" and their id.
        TestSupport.waitFor(() -> ("u" + user.getId()).equals(RongIM.getInstance().getCurrentUserId()));
        Dialog tip = ShadowDialog.getLatestDialog();
        assertTrue(tip.isShowing());
        // Confirming the first-login tip opens the profile screen.
        tip.findViewById(R.id.confirm).performClick();
        Intent info = TestSupport.nextStarted();
        assertEquals(InfoActivity.class, startedClass(info));
        assertEquals("first", info.getStringExtra("first"));
        // The server clears the first-login flag once the client has signed in.
        assertEquals("n", Store.account("user", mobile).isFirstLogin);
    }

    @Test
    public void returningAnchorGoesToJobMainAndAgreementOpensText() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        // Clears the cached user so the login screen starts signed out.
        UserCache.clean();
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        login.findViewById(R.id.rule).performClick();
        Intent text = TestSupport.nextStarted();
        assertEquals(TextActivity.class, startedClass(text));
        // The agreement link opens the text screen with flag 1.
        assertEquals(1, text.getIntExtra("flag", 0));

        // The code used by signIn; the wait below needs a fresh one before typing it.
        String used = BackendServer.lastCode(mobile);
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        login.findViewById(R.id.send).performClick();
        // Waits until a new code is recorded and the send button has disabled itself.
        TestSupport.waitFor(() -> !used.equals(BackendServer.lastCode(mobile)) && !login.findViewById(R.id.send).isEnabled());
        ((EditText) login.findViewById(R.id.code)).setText(BackendServer.lastCode(mobile));
        login.findViewById(R.id.login).performClick();
        // The account is an anchor's, so signing in opens the anchor's main screen.
        assertEquals(JobMainActivity.class, startedClass(TestSupport.nextStarted()));
    }

    @Test
    public void thirdPartyLoginCancelsWithoutAccount() {
        UserCache.putType("user");
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        // No QQ test account is set, so the sign-in ends as cancelled by the user.
        login.findViewById(R.id.qq_layout).performClick();
        TestSupport.waitForToast("用户取消登录");
        assertNull(UserCache.getUser());
    }

    @Test
    public void unboundWechatAccountBindsMobileAndSignsIn() throws Exception {
        UserCache.putType("user");
        // A random uid, so the account has not been bound to a mobile by an earlier run.
        String uid = "wx" + RANDOM.nextInt(1000000);
        UMShareAPI.setTestAccount(SHARE_MEDIA.WEIXIN, uid, "Wei", "http://media.example/a.png");
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        login.findViewById(R.id.wechat_layout).performClick();
        // An unbound WeChat account is sent to bind a mobile, with the uid and the platform name
        // as extras.
        Intent bindIntent = TestSupport.nextStarted();
        assertEquals(BindingMobileActivity.class, startedClass(bindIntent));
        assertEquals(uid, bindIntent.getStringExtra("UID"));
        assertEquals("wechat", bindIntent.getStringExtra("type"));

        // The bind screen gets a last known fix set before it starts.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BindingMobileActivity bind = TestSupport.start(BindingMobileActivity.class, bindIntent);
        TestSupport.idle(100);
        String mobile = TestSupport.newMobile();
        ((EditText) bind.findViewById(R.id.mobile)).setText(mobile);
        bind.findViewById(R.id.send).performClick();
        TestSupport.waitFor(() -> BackendServer.lastCode(mobile) != null);
        ((EditText) bind.findViewById(R.id.code)).setText(BackendServer.lastCode(mobile));
        bind.findViewById(R.id.bind).performClick();
        // The bind ends with a tip dialog; confirming it signs the client in and opens the profile
        // screen.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TipDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        assertNotNull(UserCache.getUser());
        assertEquals(InfoActivity.class, startedClass(TestSupport.nextStarted()));

        // The account is bound now: the same sign-in goes straight to the client's main screen.
        UserCache.clean();
        login.findViewById(R.id.wechat_layout).performClick();
        assertEquals(MainActivity.class, startedClass(TestSupport.nextStarted()));
        // The signed-in user is the one bound with this mobile.
        assertEquals(mobile, UserCache.getUser().getMobileNo());
    }
}
