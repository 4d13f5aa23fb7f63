package com.garvorix.cengceng.control.setting;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.android.photoview.entity.Photo;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.dialog.DateDialog;
import com.garvorix.cengceng.dialog.PickDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest {

    @Before
    public void setUp() {
        BackendServer.start();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static String text(InfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private static Class<?> startedClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName());
    }

    @Test
    public void clientEditsEveryRowAndSeesItOnReload() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        File picture = TestSupport.devicePicture(300, 200);
        final InfoActivity info = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> mobile.equals(text(info, R.id.mobile)));
        assertEquals("请输入", text(info, R.id.name));

        // Avatar: picked, cropped square, uploaded to the bucket and saved.
        info.findViewById(R.id.head_layout).performClick();
        PickDialog pick = (PickDialog) ShadowDialog.getLatestDialog();
        pick.findViewById(R.id.two).performClick();
        Intent picker = TestSupport.nextStarted();
        assertEquals(PhotoActivity.class, startedClass(picker));
        Photo cropped = (Photo) TestSupport.pick(info, picker, picture).getSerializableExtra("PHOTO");
        TestSupport.waitForToast("修改头像成功");
        String key = Store.account("user", mobile).avatarUrl;
        assertTrue(key, key.startsWith("cengceng/avatar/"));
        assertArrayEquals(Files.readAllBytes(new File(cropped.getPhotoPath()).toPath()), Store.object(key));

        // Nickname: an empty one is refused.
        info.findViewById(R.id.name_layout).performClick();
        Intent editIntent = TestSupport.nextStarted();
        EditActivity edit = TestSupport.start(EditActivity.class, editIntent);
        edit.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("请输入姓名");
        ((EditText) edit.findViewById(R.id.name)).setText("小雨");
        edit.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(edit::isFinishing);

        // Sex through the pick sheet, birthday through the date sheet.
        info.findViewById(R.id.sexual_layout).performClick();
        ((PickDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.two).performClick();
        TestSupport.waitFor(() -> "女".equals(text(info, R.id.sexual)));
        info.findViewById(R.id.birth_layout).performClick();
        Dialog date = ShadowDialog.getLatestDialog();
        assertTrue(date instanceof DateDialog);
        ((DatePicker) date.findViewById(R.id.date_picker)).updateDate(1995, 4, 6);
        date.findViewById(R.id.date_confirm).performClick();
        TestSupport.waitFor(() -> "1995".equals(text(info, R.id.birth)));

        // Constellation and role through the grid picker.
        info.findViewById(R.id.zodiac_layout).performClick();
        Intent zodiacIntent = TestSupport.nextStarted();
        assertEquals(1, zodiacIntent.getIntExtra("flag", 0));
        CirclePickActivity zodiac = TestSupport.start(CirclePickActivity.class, zodiacIntent);
        RecyclerView grid = (RecyclerView) zodiac.findViewById(R.id.recyclerView);
        TestSupport.item(grid, 1).findViewById(R.id.circle).performClick();
        zodiac.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(zodiac::isFinishing);
        info.findViewById(R.id.role_layout).performClick();
        Intent roleIntent = TestSupport.nextStarted();
        assertEquals(3, roleIntent.getIntExtra("flag", 0));
        CirclePickActivity role = TestSupport.start(CirclePickActivity.class, roleIntent);
        grid = (RecyclerView) role.findViewById(R.id.recyclerView);
        TestSupport.item(grid, 2).findViewById(R.id.circle).performClick();
        role.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(role::isFinishing);

        Store.Account account = Store.account("user", mobile);
        assertEquals("小雨", account.nickName);
        assertEquals("female", account.sex);
        assertEquals("taurus", account.constellation);
        assertEquals("boss", account.position);

        final InfoActivity again = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> "小雨".equals(text(again, R.id.name)));
        assertEquals("女", text(again, R.id.sexual));
        assertEquals("1995", text(again, R.id.birth));
        assertEquals("金牛座", text(again, R.id.zodiac));
        assertEquals("Boss", text(again, R.id.role));
        final ImageView head = (ImageView) again.findViewById(R.id.head);
        TestSupport.waitFor(() -> head.getDrawable() instanceof GlideDrawable);
    }

    @Test
    public void anchorEditsProfileThroughAnchorCalls() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        final InfoActivity info = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> mobile.equals(text(info, R.id.mobile)));
        assertEquals("类型", text(info, R.id.role_name));

        info.findViewById(R.id.name_layout).performClick();
        EditActivity edit = TestSupport.start(EditActivity.class, TestSupport.nextStarted());
        ((EditText) edit.findViewById(R.id.name)).setText("  ");
        edit.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("请输入姓名");
        ((EditText) edit.findViewById(R.id.name)).setText("阿May");
        edit.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(edit::isFinishing);

        info.findViewById(R.id.sexual_layout).performClick();
        ((PickDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.one).performClick();
        TestSupport.waitFor(() -> "male".equals(Store.account("anchor", mobile).sex));

        // The type must be chosen before it is saved.
        info.findViewById(R.id.role_layout).performClick();
        Intent typeIntent = TestSupport.nextStarted();
        assertEquals(4, typeIntent.getIntExtra("flag", 0));
        CirclePickActivity type = TestSupport.start(CirclePickActivity.class, typeIntent);
        type.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("请选择选择一个类型");
        RecyclerView grid = (RecyclerView) type.findViewById(R.id.recyclerView);
        TestSupport.item(grid, 1).findViewById(R.id.circle).performClick();
        type.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(type::isFinishing);

        final InfoActivity again = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> "阿May".equals(text(again, R.id.name)));
        assertEquals("男", text(again, R.id.sexual));
        assertEquals("网红", text(again, R.id.role));
        assertEquals("onlinecelebrity", Store.account("anchor", mobile).profession);
        assertEquals(null, Store.account("user", mobile));
    }

    @Test
    public void firstEntryLeadsOnToHome() throws Exception {
        TestSupport.signIn("user", TestSupport.newMobile());
        InfoActivity info = TestSupport.start(InfoActivity.class, new Intent().putExtra("first", "first"));
        info.findViewById(R.id.back).performClick();
        assertEquals(MainActivity.class, startedClass(TestSupport.nextStarted()));
        assertTrue(info.isFinishing());
    }
}
