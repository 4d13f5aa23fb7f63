/*
 * Tests the anchor's voice intro from the press-and-hold record button through the upload to
 * playback on the anchor's own screen and on a client's view of the profile. Recording runs on the
 * main looper clock: the test pauses the Choreographer and idles the looper in steps so that the
 * count text and the radar ripples advance with virtual time. The saved recording file on external
 * storage is shared by the steps. The failure test swaps that file for a directory to make
 * recording or uploading fail, so each step there depends on the file state the previous step
 * left.
 */
package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.order.TargetInfoActivity;
import com.garvorix.cengceng.control.setting.InfoActivity;
import com.garvorix.cengceng.view.RadarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import backend.BackendServer;
import backend.Store;

import static com.garvorix.cengceng.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingFlowTest {

    @Before
    public void setUp() {
        // Each test gets the backend, the record-audio and location permissions, and served media
        // so the players can load URLs.
        BackendServer.start();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.servedMedia();
    }

    /** Circles the radar draws now. */
    private static int ripples(RadarView radar) {
        // Draws the radar once onto a fresh 200x200 bitmap canvas and counts the circles that draw
        // painted. A fresh canvas each time means earlier frames never add to the count.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        radar.draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    private static void touch(View v, int action) {
        // Sends a single event at (10,10) with zero timestamps. Only the action differs between
        // press and release.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private static int icon(View play) {
        // Returns the resource id the view's current drawable was created from, so the tests can
        // tell the play icon from the pause icon.
        return shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId();
    }

    /** Opens the voice intro from the anchor's profile. */
    private static ActivityController<RecordingActivity> openFromProfile(String mobile) {
        // The test waits until the profile shows the account's mobile number, so the record row is
        // tapped only after the profile has loaded.
        InfoActivity info = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> mobile.equals(text(info, R.id.mobile)));
        info.findViewById(R.id.record).performClick();
        // The started intent is built through setup, so the recording screen is created and
        // resumed with exactly the extras the profile passed.
        return Robolectric.buildActivity(RecordingActivity.class, TestSupport.nextStarted()).setup();
    }

    private static MediaPlayer player(RecordingActivity recording) throws Exception {
        // Reads the private mPlayer field by reflection so that a player instance can be compared
        // or inspected after the screen replaces it.
        Field field = RecordingActivity.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(recording);
    }

    @Test
    public void anchorRecordsVoiceIntroThatPlaysOnProfiles() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        ActivityController<RecordingActivity> screen = openFromProfile(mobile);
        // The first time, there is no saved intro yet, so no url extra is passed.
        assertNull(screen.getIntent().getStringExtra("url"));
        RecordingActivity recording = screen.get();
        RadarView radar = (RadarView) recording.findViewById(R.id.radar);
        View record = recording.findViewById(R.id.record);
        assertEquals(0, ripples(radar));
        // The player is kept from before recording, to check later that it has been released.
        MediaPlayer before = player(recording);

        // Held for two seconds: the radar ripples and the time counts. (Frames come with the clock, not ahead of it.)
        ShadowChoreographer.setPaused(true);
        touch(record, MotionEvent.ACTION_DOWN);
        // Steps the clock 100 ms at a time and stops as soon as the counter shows 00:02, at most
        // 30 steps, which is 3 seconds.
        for (int i = 0; i < 30 && !"00:02".equals(text(recording, R.id.count_recording)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("00:02", text(recording, R.id.count_recording));
        // While the button is held the radar draws three circles per frame.
        assertEquals(3, ripples(radar));
        touch(record, MotionEvent.ACTION_UP);
        // On release the radar stops drawing circles.
        assertEquals(0, ripples(radar));

        // Released: uploaded, saved, and the player gets the recording (as long as its frames).
        TestSupport.waitForToast("语音上传成功");
        String key = Store.account("anchor", mobile).recordUrl;
        assertTrue(key, key.startsWith("cengceng/record/"));
        // The stored object is byte for byte the local recording file.
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "cengceng.mp3").toPath()),
                Store.object(key));
        // For example, a 20810-byte object gives (20800 / 104) * 1152 / 44100 = 230400 / 44100,
        // which truncates to 5.
        String seconds = ((Store.object(key).length - 10) / 104 * 1152 / 44100) + "″";
        TestSupport.waitFor(() -> seconds.equals(text(recording, R.id.countDown)));
        // The old player has reached END, so it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());
        View play = recording.findViewById(R.id.play);
        play.performClick();
        // Each tap toggles the icon: pause while playing, play once stopped.
        assertEquals(R.mipmap.ic_media_pause, icon(play));
        play.performClick();
        assertEquals(R.mipmap.ic_media_play, icon(play));
        screen.pause().stop().destroy();

        // The profile hands the saved intro on, and it plays.
        screen = openFromProfile(mobile);
        // Opened again, the profile passes the saved key as the url extra.
        assertEquals(key, screen.getIntent().getStringExtra("url"));
        RecordingActivity saved = screen.get();
        // The saved intro is loaded from the url, and the countDown text shows the same length as
        // before.
        TestSupport.waitFor(() -> seconds.equals(text(saved, R.id.countDown)));
        screen.pause().stop().destroy();

        // Clients hear it on the anchor's profile.
        ActivityController<TargetInfoActivity> client = TestSupport.anchorProfile(Store.account("anchor", mobile).id);
        SeekBar bar = (SeekBar) client.get().findViewById(R.id.seekbar);
        // The seek bar's max is set from the recording's duration, so a max above 1000 shows that
        // the client's player has loaded the intro.
        TestSupport.waitFor(() -> bar.getMax() > 1000);
        View listen = client.get().findViewById(R.id.play);
        listen.performClick();
        assertEquals(R.mipmap.ic_media_pause, icon(listen));
        client.pause().stop().destroy();
    }

    @Test
    public void failedRecordingOrUploadLetsTheAnchorRecordAgain() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        ActivityController<RecordingActivity> screen = openFromProfile(mobile);
        RecordingActivity recording = screen.get();
        View record = recording.findViewById(R.id.record);
        // The counter's text before any recording, compared against later to show that nothing was
        // counted.
        String idle = text(recording, R.id.count_recording);
        File file = new File(Environment.getExternalStorageDirectory(), "cengceng.mp3");

        // The recorder can't write its file: it says so, counts nothing and uploads nothing.
        file.delete();
        // A directory now sits where the recorder writes its file, so recording fails at once on
        // the press.
        file.mkdirs();
        touch(record, MotionEvent.ACTION_DOWN);
        assertEquals("录音失败", ShadowToast.getTextOfLatestToast());
        // Two idle seconds leave the counter unchanged, because the failed recording never started
        // counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(idle, text(recording, R.id.count_recording));
        touch(record, MotionEvent.ACTION_UP);
        // Removing the directory lets the next press create the file normally.
        file.delete();

        // The recording is gone before its upload: the failure ends the wait.
        touch(record, MotionEvent.ACTION_DOWN);
        // The file is swapped for a directory after recording has started, so recording works but
        // the upload on release cannot read it.
        file.delete();
        file.mkdirs();
        touch(record, MotionEvent.ACTION_UP);
        TestSupport.waitForToast("语音上传失败,请重新录制语音");
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Removes the directory so the next recording can write its file again.
        file.delete();

        // The server refuses to save the uploaded voice: the wait ends with its message.
        TestSupport.call(callBack -> UserBo.logout(callBack));
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        TestSupport.waitForToast("登录已失效，请重新登录");
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        // Left while recording: the recording ends with the screen and is never stopped and uploaded later.
        touch(record, MotionEvent.ACTION_DOWN);
        String counted = text(recording, R.id.count_recording);
        screen.pause().stop().destroy();
        // Sixteen seconds pass after the screen is gone. The counter stays frozen and no dialog
        // appears, so no timer stopped and uploaded the recording later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(counted, text(recording, R.id.count_recording));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
