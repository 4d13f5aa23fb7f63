/*
 * Tests the pay-password screens: the set flow needs the SMS code and then the same six digits
 * twice, and the reset flow refuses a wrong code. Both screens share one password field and step
 * through it with a button: code, first entry, second entry. `codeSent` waits for the resend
 * countdown, then reads the code the local backend recorded for that number. After each outcome
 * the Store's `payPassword` is checked, so a refusal is shown to have saved nothing.
 */
package com.garvorix.cengceng.control.setting;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PasswordFlowTest {

    /** Waits until the screen has had a code sent (its countdown runs) and returns that code. */
    private static String codeSent(android.app.Activity screen, String mobile) {
        TextView down = screen.findViewById(R.id.down);
        // The countdown text proves the send request was made before the backend is asked for the
        // code.
        TestSupport.waitFor(() -> down.getText().toString().endsWith("秒后重新发送"));
        return BackendServer.lastCode(mobile);
    }

    /**
     * Every step reuses the one password field, so each call overwrites the previous entry before
     * tapping.
     */
    private static void enter(android.app.Activity screen, String digits, int button) {
        ((EditText) screen.findViewById(R.id.password)).setText(digits);
        screen.findViewById(button).performClick();
    }

    @Test
    public void setPasswordSendsCodeToTheNumberAndRefusesTwoDifferentEntries() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        // The screen is opened with the number in its "mobile" extra, so the code goes to that
        // number.
        SetPasswordActivity set = TestSupport.start(SetPasswordActivity.class, new Intent().putExtra("mobile", mobile));
        String code = codeSent(set, mobile);
        String shown = ((TextView) set.findViewById(R.id.mobile)).getText().toString();
        // For an 11-digit number the screen keeps the first three and the last two digits and puts
        // six stars between them.
        assertTrue(shown.endsWith(mobile.substring(0, 3) + "******" + mobile.substring(9)));

        enter(set, code, R.id.next);
        enter(set, "123456", R.id.next);
        // The set screen sends its second entry with `done`, while the reset screen uses `next`
        // for every step.
        enter(set, "654321", R.id.done);
        TestSupport.waitForToast("两次输入的密码不一致！");
        assertNull(Store.account("user", mobile).payPassword);

        // Only the second entry is typed again, so after a mismatch the screen stays on the
        // confirm step.
        enter(set, "123456", R.id.done);
        TestSupport.waitForToast("设置成功");
        assertTrue(set.isFinishing());
        assertEquals("123456", Store.account("user", mobile).payPassword);
    }

    @Test
    public void resetPasswordNeedsTheCodeSentToTheNumber() {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        Intent open = new Intent().putExtra("mobile", mobile);
        ResetPasswordActivity wrong = TestSupport.start(ResetPasswordActivity.class, open);
        String code = codeSent(wrong, mobile);
        // This is sure to differ from the sent code: "1111" if the code happens to be "0000",
        // otherwise "0000".
        enter(wrong, "0000".equals(code) ? "1111" : "0000", R.id.next);
        enter(wrong, "111111", R.id.next);
        enter(wrong, "111111", R.id.next);
        // The bad code is reported only after both password entries, so the code is checked on the
        // final submit.
        TestSupport.waitForToast("验证码错误");
        assertFalse(wrong.isFinishing());
        assertNull(Store.account("anchor", mobile).payPassword);

        // A second screen is opened, so a new code is sent; `codeSent` then returns that newer
        // code.
        ResetPasswordActivity reset = TestSupport.start(ResetPasswordActivity.class, open);
        enter(reset, codeSent(reset, mobile), R.id.next);
        enter(reset, "222222", R.id.next);
        enter(reset, "222223", R.id.next);
        TestSupport.waitForToast("两次输入的密码不一致！");
        enter(reset, "222222", R.id.next);
        TestSupport.waitForToast("重置密码成功");
        assertTrue(reset.isFinishing());
        assertEquals("222222", Store.account("anchor", mobile).payPassword);
    }
}
