/*
 * Tests the anchor's three verification audits (identity, student ID and job) from the hub screen
 * through each sub-screen's checks to the data the backend stores. A sub-screen's confirm button
 * refuses with a toast that names the first thing still missing, and the helpers use that toast as
 * a probe. An upload counts as done once the refusal moves on to the next field, or once no
 * refusal is shown. The second test seeds review outcomes into the store and checks how the hub
 * shows passed and refused audits.
 */
package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import backend.BackendServer;
import backend.Store;

import static com.garvorix.cengceng.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerificationFlowTest {

    @Before
    public void setUp() {
        // Only the storage read permission is needed, for picking pictures.
        BackendServer.start();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens the sub-screen of a hub row. */
    private static <T extends Activity> T open(Activity hub, int row, Class<T> cls) {
        // Taps the hub row and starts whichever activity that tap asked for, typed as cls.
        hub.findViewById(row).performClick();
        return TestSupport.start(cls, TestSupport.nextStarted());
    }

    /** Taps confirm: the screen refuses with this. */
    private static void refused(Activity screen, String why) {
        // Checks only the latest toast, so the screen must show it on this tap or an earlier
        // identical toast must still be the latest.
        screen.findViewById(R.id.confirm).performClick();
        assertEquals(why, ShadowToast.getTextOfLatestToast());
    }

    /** Picks a picture for the slot and waits for its upload: until then confirm still asks for the picture. */
    private static void upload(final Activity screen, int slot, final String nextRefusal) {
        screen.findViewById(slot).performClick();
        Intent picker = TestSupport.nextStarted();
        assertEquals(PhotoActivity.class.getName(), picker.getComponent().getClassName());
        // The picked picture is 120x80.
        TestSupport.pick(screen, picker, TestSupport.devicePicture(120, 80));
        // Confirm is tapped again on every poll, and the wait ends when the refusal names the next
        // missing item, which means this slot's upload has been taken.
        TestSupport.waitFor(() -> {
            screen.findViewById(R.id.confirm).performClick();
            return nextRefusal.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** Taps confirm until a tap is not refused (the upload is done), then waits for the screen to close. */
    private static void submit(Activity screen) {
        // Each poll counts toasts before and after one tap of confirm. An unchanged count means
        // the tap was not refused, and the test then waits for the screen to finish.
        TestSupport.waitFor(() -> {
            int refusals = ShadowToast.shownToastCount();
            screen.findViewById(R.id.confirm).performClick();
            return ShadowToast.shownToastCount() == refusals;
        });
        TestSupport.waitFor(screen::isFinishing);
    }

    /** Picks another picture for the slot: until its upload is done, confirm asks for the picture. */
    private static void replace(Activity screen, int slot, String refusal) {
        screen.findViewById(slot).performClick();
        TestSupport.pick(screen, TestSupport.nextStarted(), TestSupport.devicePicture(100, 70));
        // Clearing the toasts makes sure the refusal checked next came from this tap and not from
        // an earlier one with the same text.
        ShadowToast.reset();
        refused(screen, refusal);
    }

    /**
     * Sets the field's text directly, without typing key by key.
     */
    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void anchorSubmitsAllThreeAudits() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        ActivityController<AuthenticationActivity> controller = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        AuthenticationActivity hub = controller.get();
        // The hub loads the statuses asynchronously, so the test waits for the first one before
        // reading the rest.
        TestSupport.waitFor(() -> "未认证".equals(text(hub, R.id.identify)));
        assertEquals("未认证", text(hub, R.id.education));
        assertEquals("未认证", text(hub, R.id.profession));

        IdentificationActivity id = open(hub, R.id.id_auth, IdentificationActivity.class);
        refused(id, "请选择证件正面照");
        // The back is tapped (its picker left) while the front uploads: the upload stays the front's.
        id.findViewById(R.id.front_id).performClick();
        TestSupport.pick(id, TestSupport.nextStarted(), TestSupport.devicePicture(120, 80));
        id.findViewById(R.id.back_id).performClick();
        // The back's picker intent is taken but never answered, which leaves the back slot chosen
        // while the front is still uploading.
        TestSupport.nextStarted();
        // The refusal turns to the back photo only once the front's upload has landed in the front
        // slot.
        TestSupport.waitFor(() -> {
            id.findViewById(R.id.confirm).performClick();
            return "请选择证件反面照".equals(ShadowToast.getTextOfLatestToast());
        });
        upload(id, R.id.back_id, "请选择个人头像");
        upload(id, R.id.personal_id, "请输入身份证姓名");
        type(id, R.id.id_name, "王小雨");
        // Fourteen digits are rejected as an ID number; the 18-digit value typed next is accepted.
        type(id, R.id.id_num, "33010619950506");
        refused(id, "请输入正确的身份证号码");
        type(id, R.id.id_num, "330106199505061234");
        // Replacing the back photo makes confirm ask for it again until the new upload finishes.
        replace(id, R.id.back_id, "请选择证件反面照");
        submit(id);
        // The success toast comes after the click that submit saw go unrefused.
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());

        StudentIdActivity student = open(hub, R.id.student_auth, StudentIdActivity.class);
        refused(student, "请选择证件");
        upload(student, R.id.student_id, "请输入姓名");
        type(student, R.id.name, "王小雨");
        refused(student, "请输入学生证号码");
        type(student, R.id.num, "2013100123");
        replace(student, R.id.student_id, "请选择证件");
        submit(student);

        // One photo, replaced once uploaded: confirm is refused until the new upload is done, then it submits.
        JobIdActivity job = open(hub, R.id.job_auth, JobIdActivity.class);
        refused(job, "请选择证件");
        job.findViewById(R.id.job_id).performClick();
        TestSupport.pick(job, TestSupport.nextStarted(), TestSupport.devicePicture(90, 120));
        Field uploaded = JobIdActivity.class.getDeclaredField("jobUrl");
        uploaded.setAccessible(true);
        // The job screen shows no field after the photo, so the test waits for the private jobUrl
        // field to be set instead of for a refusal change.
        TestSupport.waitFor(() -> uploaded.get(job) != null);
        replace(job, R.id.job_id, "请选择证件");
        submit(job);

        Store.Account account = Store.account("anchor", mobile);
        assertEquals("330106199505061234", account.auditData.get("identityNo"));
        assertEquals("2013100123", account.auditData.get("educationNo"));
        // Each photo entry holds an audit key, and the backend stores an object under each one.
        for (String photo : new String[]{"identityPositive", "identityReverse", "identityAvatar", "educationAvatar", "professionAvatar"}) {
            assertTrue(photo, account.auditData.get(photo).startsWith("cengceng/audit/"));
            assertNotNull(photo, Store.object(account.auditData.get(photo)));
        }
        // Back on the hub: all three wait for review and can't be opened again.
        controller.pause().resume();
        TestSupport.waitFor(() -> "认证中".equals(text(hub, R.id.profession)));
        assertEquals("认证中", text(hub, R.id.identify));
        assertEquals("认证中", text(hub, R.id.education));
        assertFalse(hub.findViewById(R.id.id_auth).isClickable());
        // A row under review is not clickable and hides its arrow.
        assertEquals(View.GONE, hub.findViewById(R.id.arrow_identify).getVisibility());
    }

    @Test
    public void reviewedAuditsShowPassedOrRefused() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        // The review outcomes are seeded directly, so the hub loads one passed and one refused
        // audit.
        synchronized (Store.class) {
            Store.account("anchor", mobile).auditIdentity = "agree";
            Store.account("anchor", mobile).auditEducation = "refuse";
        }
        AuthenticationActivity hub = TestSupport.start(AuthenticationActivity.class, new Intent());
        TestSupport.waitFor(() -> "认证通过".equals(text(hub, R.id.identify)));
        // A passed audit cannot be opened again.
        assertFalse(hub.findViewById(R.id.id_auth).isClickable());
        assertEquals("认证失败，重新认证", text(hub, R.id.education));
        assertEquals(View.VISIBLE, hub.findViewById(R.id.arrow_education).getVisibility());
        // The refused audit's row still opens its screen, so the anchor can apply again.
        open(hub, R.id.student_auth, StudentIdActivity.class);
    }
}
