/*
 * Drives the anchor's photo album end to end through the screens, with a local backend and the
 * store it writes to. The first test uploads three pictures, deletes one, and then pages through
 * the album as a client on the anchor's profile. The second test seeds nine photos into the store.
 * It then checks a failed upload, an upload made in delete mode, and that a tick stays with its
 * photo while views are recycled. Each step clicks a view and then waits for a toast, an item
 * count or a store value, because uploads and saves finish asynchronously.
 */
package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.garvorix.android.photoview.PhotoActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.control.order.TargetInfoActivity;
import com.garvorix.cengceng.view.ImagePageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlbumFlowTest {

    /**
     * Runs before each test, so every test has a running backend, fresh Glide state, the storage
     * and location permissions, and served media for image loads.
     */
    @Before
    public void setUp() {
        BackendServer.start();
        TestSupport.freshGlide();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.servedMedia();
    }

    /**
     * Clicks the delete box of each position in order. A box clicked twice is unticked again,
     * which the first test relies on when it ticks 1 and 3 a second time.
     */
    private static void tick(RecyclerView grid, int... positions) {
        for (int p : positions) {
            TestSupport.item(grid, p).findViewById(R.id.delete).performClick();
        }
    }

    /**
     * True only when the pager has a child at index i and that child's drawable is a
     * GlideDrawable. The child count is checked first, so a page that is not built yet gives false
     * instead of an index error.
     */
    private static boolean shown(ViewGroup pages, int i) {
        return pages.getChildCount() > i && ((ImageView) pages.getChildAt(i)).getDrawable() instanceof GlideDrawable;
    }

    @Test
    public void anchorUploadsDeletesAndClientPagesTheAlbum() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        AlbumActivity album = TestSupport.start(AlbumActivity.class, new Intent());
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.pic_layout);
        TestSupport.idle(300);
        // A new account has an empty album, so the only item is the add tile at position 0.
        assertEquals(1, grid.getAdapter().getItemCount());

        // Three pictures picked (ten are allowed), uploaded and saved as the album.
        TestSupport.item(grid, 0).findViewById(R.id.add).performClick();
        Intent picker = TestSupport.nextStarted();
        assertEquals(PhotoActivity.class.getName(), picker.getComponent().getClassName());
        // With an empty album the picker may select 10 pictures.
        assertEquals(10, picker.getIntExtra("SELECT_PHOTO_NUM", 0));
        TestSupport.pick(album, picker, TestSupport.devicePicture(64, 64), TestSupport.devicePicture(80, 60),
                TestSupport.devicePicture(60, 80));
        TestSupport.waitForToast("上传成功");
        // Three photos plus the add tile make 4 items.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 4);
        // The album is stored as keys joined by ";", and each key must name an object the backend
        // actually stored.
        String[] keys = Store.account("anchor", mobile).photoAlbum.split(";");
        assertEquals(3, keys.length);
        for (String key : keys) {
            assertNotNull(key, Store.object(key));
        }
        ImageView first = (ImageView) TestSupport.item(grid, 1).findViewById(R.id.add);
        // The test waits until the first photo has loaded before tapping add again, so the next
        // limit is read after the grid has settled.
        TestSupport.waitFor(() -> first.getDrawable() instanceof GlideDrawable);
        TestSupport.item(grid, 0).findViewById(R.id.add).performClick();
        // 10 allowed minus the 3 already in the album leaves 7.
        assertEquals(7, TestSupport.nextStarted().getIntExtra("SELECT_PHOTO_NUM", 0));

        // Delete: not every photo may go; the ticked one does.
        TextView edit = (TextView) album.findViewById(R.id.edit);
        edit.performClick();
        // Ticking all three photos and confirming is refused, because the album would be left
        // empty. The ticks survive the refusal, so ticking 1 and 3 again unticks them and leaves
        // only position 2 ticked.
        tick(grid, 1, 2, 3);
        edit.performClick();
        assertEquals("相册至少有一张图片", ShadowToast.getTextOfLatestToast());
        tick(grid, 1, 3);
        edit.performClick();
        TestSupport.waitForToast("删除成功");
        // Position 2 held keys[1], so keys[0] and keys[2] remain, in their original order.
        assertEquals(keys[0] + ";" + keys[2], Store.account("anchor", mobile).photoAlbum);
        // Two photos plus the add tile.
        assertEquals(3, grid.getAdapter().getItemCount());

        // A client sees the album on the anchor's profile; a tap pages through it.
        ActivityController<TargetInfoActivity> client = TestSupport.anchorProfile(Store.account("anchor", mobile).id);
        ViewGroup banner = (ViewGroup) client.get().findViewById(R.id.banner);
        // The banner's first child is the pager, and it has children only once the profile's album
        // has loaded.
        TestSupport.waitFor(() -> ((ViewGroup) banner.getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) banner.getChildAt(0)).getChildAt(0).performClick();
        Intent pages = TestSupport.nextStarted();
        assertEquals(ImagePageActivity.class.getName(), pages.getComponent().getClassName());
        ImagePageActivity viewer = TestSupport.start(ImagePageActivity.class, pages);
        // The viewer opens on the tapped first photo out of the two left.
        assertEquals("1/2", TestSupport.text(viewer, R.id.indicator));
        ViewGroup photos = (ViewGroup) viewer.findViewById(R.id.viewpager);
        ((android.support.v4.view.ViewPager) photos).setCurrentItem(1);
        assertEquals("2/2", TestSupport.text(viewer, R.id.indicator));
        // Both pages must show a loaded Glide image, not just exist.
        TestSupport.waitFor(() -> shown(photos, 0) && shown(photos, 1));
        client.pause().stop().destroy();
    }

    @Test
    public void deleteModeKeepsEachTickWithItsPhoto() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        synchronized (Store.class) {
            // Nine keys are written straight into the account, so the screen loads an album one
            // short of the ten allowed.
            Store.account("anchor", mobile).photoAlbum = "a/1.png;a/2.png;a/3.png;a/4.png;a/5.png;a/6.png;a/7.png;a/8.png;a/9.png";
        }
        AlbumActivity album = TestSupport.start(AlbumActivity.class, new Intent());
        RecyclerView grid = (RecyclerView) album.findViewById(R.id.pic_layout);
        // Nine photos plus the add tile.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        TextView edit = (TextView) album.findViewById(R.id.edit);

        // A picture gone before its upload: the failure ends the wait.
        TestSupport.item(grid, 0).findViewById(R.id.add).performClick();
        File gone = TestSupport.devicePicture(64, 64);
        // The file is removed after it is created, so the pick hands over a path that no longer
        // exists and its upload fails.
        gone.delete();
        TestSupport.pick(album, TestSupport.nextStarted(), gone);
        TestSupport.waitForToast("图片上传失败,请重新选择图片上传");
        // After the failure toast, the progress dialog must also close rather than keep waiting.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // A picture added in delete mode gets a box of its own.
        edit.performClick();
        TestSupport.item(grid, 0).findViewById(R.id.add).performClick();
        TestSupport.pick(album, TestSupport.nextStarted(), TestSupport.devicePicture(64, 64));
        TestSupport.waitForToast("上传成功");
        // Ten photos, and the add tile is still shown: 11 items.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 11);

        // A tick stays with its photo while the grid scrolls it away and back, and deletes that photo.
        tick(grid, 1);
        // Scrolling far down and back again recycles the item views, so a tick kept in a recycled
        // view would land on another photo.
        grid.scrollBy(0, 5000);
        grid.scrollBy(0, -5000);
        edit.performClick();
        TestSupport.waitForToast("删除成功");
        String[] left = Store.account("anchor", mobile).photoAlbum.split(";");
        assertEquals(9, left.length);
        // a/1.png sat at position 1 and is the one deleted, so a/2.png moves to the front and nine
        // keys remain.
        assertEquals("a/2.png", left[0]);
    }
}
