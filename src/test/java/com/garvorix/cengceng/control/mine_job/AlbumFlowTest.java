package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.android.photoview.views.PhotoViewPager;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.control.order.TargetInfoActivity;
import com.garvorix.cengceng.view.ImagePageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumFlowTest {

    @Before
    public void setUp() {
        BackendServer.start();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.servedMedia();
    }

    private static void tick(RecyclerView grid, int position) {
        ((CheckBox) TestSupport.item(grid, position).findViewById(R.id.delete)).performClick();
    }

    @Test
    public void anchorUploadsDeletesAndClientPagesTheAlbum() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        AlbumActivity album = TestSupport.start(AlbumActivity.class, new Intent());
        final RecyclerView grid = (RecyclerView) album.findViewById(R.id.pic_layout);
        TextView edit = (TextView) album.findViewById(R.id.edit);
        TestSupport.idle(300);
        assertEquals(1, grid.getAdapter().getItemCount());

        // Three pictures picked (ten are allowed), uploaded and saved as the album.
        TestSupport.item(grid, 0).findViewById(R.id.add).performClick();
        Intent picker = TestSupport.nextStarted();
        assertEquals(PhotoActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(10, picker.getIntExtra("SELECT_PHOTO_NUM", 0));
        File[] pictures = {TestSupport.devicePicture(64, 64), TestSupport.devicePicture(80, 60), TestSupport.devicePicture(60, 80)};
        TestSupport.pick(album, picker, pictures);
        TestSupport.waitForToast("上传成功");
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 4);
        String[] keys = Store.account("anchor", mobile).photoAlbum.split(";");
        assertEquals(3, keys.length);
        byte[][] uploaded = new byte[3][];
        for (int i = 0; i < 3; i++) {
            uploaded[i] = Store.object(keys[i]);
        }
        for (File f : pictures) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            boolean found = false;
            for (byte[] u : uploaded) {
                found |= java.util.Arrays.equals(bytes, u);
            }
            assertEquals(f.getName(), true, found);
        }
        final ImageView firstPhoto = (ImageView) TestSupport.item(grid, 1).findViewById(R.id.add);
        TestSupport.waitFor(() -> firstPhoto.getDrawable() instanceof GlideDrawable);
        TestSupport.item(grid, 0).findViewById(R.id.add).performClick();
        assertEquals(7, TestSupport.nextStarted().getIntExtra("SELECT_PHOTO_NUM", 0));

        // Delete: not every photo may go; the ticked one does.
        edit.performClick();
        assertEquals("删除", edit.getText().toString());
        tick(grid, 1);
        tick(grid, 2);
        tick(grid, 3);
        edit.performClick();
        assertEquals("相册至少有一张图片", ShadowToast.getTextOfLatestToast());
        tick(grid, 1);
        tick(grid, 3);
        edit.performClick();
        TestSupport.waitForToast("删除成功");
        assertEquals("编辑", edit.getText().toString());
        assertEquals(keys[0] + ";" + keys[2], Store.account("anchor", mobile).photoAlbum);
        assertEquals(3, grid.getAdapter().getItemCount());

        // A client sees the album on the anchor's profile; a tap pages through it.
        String anchorId = Store.account("anchor", mobile).id;
        TestSupport.signIn("user", TestSupport.newMobile());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TargetInfoActivity target = TestSupport.start(TargetInfoActivity.class, new Intent().putExtra("id", anchorId));
        final ViewGroup pager = (ViewGroup) ((ViewGroup) target.findViewById(R.id.banner)).getChildAt(0);
        TestSupport.waitFor(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        Intent pages = TestSupport.nextStarted();
        assertEquals(ImagePageActivity.class.getName(), pages.getComponent().getClassName());
        ImagePageActivity viewer = TestSupport.start(ImagePageActivity.class, pages);
        TextView indicator = (TextView) viewer.findViewById(R.id.indicator);
        assertEquals("1/2", indicator.getText().toString());
        final PhotoViewPager photos = (PhotoViewPager) viewer.findViewById(R.id.viewpager);
        photos.setCurrentItem(1);
        assertEquals("2/2", indicator.getText().toString());
        TestSupport.waitFor(() -> photos.getChildCount() == 2
                && ((ImageView) photos.getChildAt(0)).getDrawable() instanceof GlideDrawable
                && ((ImageView) photos.getChildAt(1)).getDrawable() instanceof GlideDrawable);
    }
}
