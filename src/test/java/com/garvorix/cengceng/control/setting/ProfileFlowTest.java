/*
 * Checks the profile screen: every editable row saves to the backend and shows again on reload,
 * and first-time entry goes on to home. The static helpers `profile`, `pickTile` and `rename` are
 * shared with InterestFlowTest and run in a fixed order: open and wait for load, tap a row, drive
 * the screen it starts, then wait for that screen to finish. Setup grants the read permission so
 * the photo row can reach its picker, and it resets Glide so a loaded avatar can be detected.
 */
package com.garvorix.cengceng.control.setting;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.android.photoview.entity.Photo;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.control.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.Store;

import static com.garvorix.cengceng.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest {

    @Before
    public void setUp() {
        // Every test signs in against the backend, so it must be running first.
        BackendServer.start();
        TestSupport.freshGlide();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Opens the profile and waits for it to load. */
    static InfoActivity profile(final String mobile) {
        // Values are compared only after the mobile field shows the signed-in number, which marks
        // the profile as loaded.
        final InfoActivity info = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> mobile.equals(text(info, R.id.mobile)));
        return info;
    }

    /** Taps a row that opens the grid picker, taps the tile at position and confirms. */
    static CirclePickActivity pickTile(InfoActivity info, int row, int flag, int position) {
        info.findViewById(row).performClick();
        Intent intent = TestSupport.nextStarted();
        // The "flag" extra selects which grid the picker shows, and it reads 0 when missing, so a
        // row that starts no flagged picker fails here.
        assertEquals(flag, intent.getIntExtra("flag", 0));
        CirclePickActivity pick = TestSupport.start(CirclePickActivity.class, intent);
        // Positions are fixed per grid: for example zodiac tile 1 is stored as "taurus" and shown
        // as "金牛座".
        TestSupport.item((RecyclerView) pick.findViewById(R.id.recyclerView), position).findViewById(R.id.circle).performClick();
        pick.findViewById(R.id.confirm).performClick();
        return pick;
    }

    /**
     * Opens the name editor, checks that a name of only a space is refused, then saves `name` and
     * waits for the editor to close.
     */
    static void rename(InfoActivity info, String name) {
        info.findViewById(R.id.name_layout).performClick();
        EditActivity edit = TestSupport.start(EditActivity.class, TestSupport.nextStarted());
        ((EditText) edit.findViewById(R.id.name)).setText(" ");
        edit.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("请输入姓名");
        ((EditText) edit.findViewById(R.id.name)).setText(name);
        edit.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(edit::isFinishing);
    }

    /** In the start command's graphics mode, where decoding the picked file needs java.io opened to the app. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void clientEditsEveryRowAndSeesItOnReload() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        final InfoActivity info = profile(mobile);
        assertEquals("请输入", text(info, R.id.name));

        // Avatar: picked, cropped, uploaded to the bucket and saved.
        info.findViewById(R.id.head_layout).performClick();
        // Option `two` of the avatar dialog opens the photo picker, which the next assertion
        // checks.
        ShadowDialog.getLatestDialog().findViewById(R.id.two).performClick();
        Intent picker = TestSupport.nextStarted();
        assertEquals(PhotoActivity.class.getName(), picker.getComponent().getClassName());
        // `TestSupport.pick` feeds the device picture back as the picker's result; the returned
        // intent carries the cropped Photo under "PHOTO".
        Photo cropped = (Photo) TestSupport.pick(info, picker, TestSupport.devicePicture(300, 200)).getSerializableExtra("PHOTO");
        TestSupport.waitForToast("修改头像成功");
        String key = Store.account("user", mobile).avatarUrl;
        assertTrue(key, key.startsWith("cengceng/avatar/"));
        // The backend must store exactly the bytes of the cropped file, not of the original
        // picture.
        assertArrayEquals(Files.readAllBytes(new File(cropped.getPhotoPath()).toPath()), Store.object(key));

        rename(info, "小雨");
        info.findViewById(R.id.sexual_layout).performClick();
        // Option `two` of the sex dialog is female, shown as "女" and stored as "female".
        ShadowDialog.getLatestDialog().findViewById(R.id.two).performClick();
        TestSupport.waitFor(() -> "女".equals(text(info, R.id.sexual)));
        info.findViewById(R.id.birth_layout).performClick();
        ((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.date_picker)).updateDate(1995, 4, 6);
        ShadowDialog.getLatestDialog().findViewById(R.id.date_confirm).performClick();
        TestSupport.waitFor(() -> "1995".equals(text(info, R.id.birth)));
        TestSupport.waitFor(pickTile(info, R.id.zodiac_layout, 1, 1)::isFinishing);
        // The client's type grid uses flag 3, and its tile 2 is stored as "boss" and shown as
        // "Boss".
        TestSupport.waitFor(pickTile(info, R.id.role_layout, 3, 2)::isFinishing);

        Store.Account account = Store.account("user", mobile);
        assertEquals("female", account.sex);
        assertEquals("taurus", account.constellation);
        assertEquals("boss", account.position);
        final InfoActivity again = profile(mobile);
        assertEquals("小雨", text(again, R.id.name));
        assertEquals("女", text(again, R.id.sexual));
        assertEquals("1995", text(again, R.id.birth));
        assertEquals("金牛座", text(again, R.id.zodiac));
        assertEquals("Boss", text(again, R.id.role));
        final ImageView head = (ImageView) again.findViewById(R.id.head);
        // A GlideDrawable in the head view shows the stored avatar key was loaded back, not just
        // left unset.
        TestSupport.waitFor(() -> head.getDrawable() instanceof GlideDrawable);
        // Outside first-time setup only Back closes the profile, not another key.
        again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertFalse(again.isFinishing());
    }

    @Test
    public void firstEntryLeadsOnToHome() throws Exception {
        TestSupport.signIn("user", TestSupport.newMobile());
        // The "first" extra marks first-time setup, where Back leads into the app instead of only
        // closing.
        InfoActivity info = TestSupport.start(InfoActivity.class, new Intent().putExtra("first", "first"));
        info.findViewById(R.id.back).performClick();
        assertEquals(MainActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(info.isFinishing());
    }
}
