package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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

import java.io.File;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VerificationFlowTest {

    @Before
    public void setUp() {
        BackendServer.start();
        org.robolectric.Shadows.shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Taps the picture, picks one from the device and waits for its upload (the screen then refuses for the next reason). */
    private static void pickAndUpload(android.app.Activity screen, int pictureId, final View confirm, final String nextRefusal) throws Exception {
        screen.findViewById(pictureId).performClick();
        Intent picker = TestSupport.nextStarted();
        assertEquals(PhotoActivity.class.getName(), picker.getComponent().getClassName());
        TestSupport.pick(screen, picker, TestSupport.devicePicture(120, 80));
        TestSupport.waitFor(() -> {
            confirm.performClick();
            return nextRefusal.equals(ShadowToast.getTextOfLatestToast());
        });
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void anchorSubmitsAllThreeAudits() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        ActivityController<AuthenticationActivity> hub = Robolectric.buildActivity(AuthenticationActivity.class).setup();
        final AuthenticationActivity auth = hub.get();
        TestSupport.waitFor(() -> "未认证".equals(text(auth, R.id.identify)));
        assertEquals("未认证", text(auth, R.id.education));
        assertEquals("未认证", text(auth, R.id.profession));

        // Identity: three photos, a name and an 18-character number.
        auth.findViewById(R.id.id_auth).performClick();
        IdentificationActivity id = TestSupport.start(IdentificationActivity.class, TestSupport.nextStarted());
        View confirm = id.findViewById(R.id.confirm);
        confirm.performClick();
        assertEquals("请选择证件正面照", ShadowToast.getTextOfLatestToast());
        pickAndUpload(id, R.id.front_id, confirm, "请选择证件反面照");
        pickAndUpload(id, R.id.back_id, confirm, "请选择个人头像");
        pickAndUpload(id, R.id.personal_id, confirm, "请输入身份证姓名");
        type(id, R.id.id_name, "王小雨");
        type(id, R.id.id_num, "33010619950506");
        confirm.performClick();
        assertEquals("请输入正确的身份证号码", ShadowToast.getTextOfLatestToast());
        type(id, R.id.id_num, "330106199505061234");
        confirm.performClick();
        TestSupport.waitFor(id::isFinishing);
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        Store.Account account = Store.account("anchor", mobile);
        assertEquals("waiting", account.auditIdentity);
        assertEquals("330106199505061234", account.auditData.get("identityNo"));
        for (String photo : new String[]{"identityPositive", "identityReverse", "identityAvatar"}) {
            assertTrue(account.auditData.get(photo).startsWith("cengceng/audit/"));
            assertNotNull(photo, Store.object(account.auditData.get(photo)));
        }

        // Education: photo, school name and card number.
        auth.findViewById(R.id.student_auth).performClick();
        StudentIdActivity student = TestSupport.start(StudentIdActivity.class, TestSupport.nextStarted());
        confirm = student.findViewById(R.id.confirm);
        confirm.performClick();
        assertEquals("请选择证件", ShadowToast.getTextOfLatestToast());
        pickAndUpload(student, R.id.student_id, confirm, "请输入姓名");
        type(student, R.id.name, "王小雨");
        confirm.performClick();
        assertEquals("请输入学生证号码", ShadowToast.getTextOfLatestToast());
        type(student, R.id.num, "2013100123");
        confirm.performClick();
        TestSupport.waitFor(student::isFinishing);
        assertEquals("2013100123", account.auditData.get("educationNo"));
        assertNotNull(Store.object(account.auditData.get("educationAvatar")));

        // Profession: one photo; confirm is refused until it has been uploaded.
        auth.findViewById(R.id.job_auth).performClick();
        final JobIdActivity job = TestSupport.start(JobIdActivity.class, TestSupport.nextStarted());
        final View jobConfirm = job.findViewById(R.id.confirm);
        jobConfirm.performClick();
        assertEquals("请选择证件", ShadowToast.getTextOfLatestToast());
        job.findViewById(R.id.job_id).performClick();
        TestSupport.pick(job, TestSupport.nextStarted(), TestSupport.devicePicture(90, 120));
        TestSupport.waitFor(() -> {
            int refusals = ShadowToast.shownToastCount();
            jobConfirm.performClick();
            return ShadowToast.shownToastCount() == refusals;
        });
        TestSupport.waitFor(job::isFinishing);
        assertNotNull(Store.object(account.auditData.get("professionAvatar")));

        // Back on the hub: all three wait for review and can't be opened again.
        hub.pause().resume();
        TestSupport.waitFor(() -> "认证中".equals(text(auth, R.id.profession)));
        assertEquals("认证中", text(auth, R.id.identify));
        assertEquals("认证中", text(auth, R.id.education));
        assertFalse(auth.findViewById(R.id.id_auth).isClickable());
        assertEquals(View.GONE, auth.findViewById(R.id.arrow_identify).getVisibility());
    }

    @Test
    public void reviewedAuditsShowPassedOrRefused() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        Store.Account account = Store.account("anchor", mobile);
        synchronized (Store.class) {
            account.auditIdentity = "agree";
            account.auditEducation = "refuse";
        }
        final AuthenticationActivity auth = TestSupport.start(AuthenticationActivity.class, new Intent());
        TestSupport.waitFor(() -> "认证通过".equals(text(auth, R.id.identify)));
        assertFalse(auth.findViewById(R.id.id_auth).isClickable());
        assertEquals("认证失败，重新认证", text(auth, R.id.education));
        assertTrue(auth.findViewById(R.id.student_auth).isClickable());
        assertEquals(View.VISIBLE, auth.findViewById(R.id.arrow_education).getVisibility());
        assertEquals("未认证", text(auth, R.id.profession));
        auth.findViewById(R.id.student_auth).performClick();
        assertEquals(StudentIdActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }
}
