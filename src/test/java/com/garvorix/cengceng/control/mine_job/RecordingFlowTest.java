package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingFlowTest {

    @Before
    public void setUp() {
        BackendServer.start();
        shadowOf(TestSupport.app()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.servedMedia();
    }

    /** Circles the radar draws now. */
    private static int ripples(RadarView radar) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        radar.draw(canvas);
        return shadowOf(canvas).getCirclePaintHistoryCount();
    }

    private static void touch(View v, int action) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, 10, 0));
    }

    private static int icon(View play) {
        return shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void anchorRecordsVoiceIntroThatPlaysOnProfiles() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        final InfoActivity info = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> mobile.equals(((TextView) info.findViewById(R.id.mobile)).getText().toString()));
        info.findViewById(R.id.record).performClick();
        Intent open = TestSupport.nextStarted();
        assertNull(open.getStringExtra("url"));
        ActivityController<RecordingActivity> screen = Robolectric.buildActivity(RecordingActivity.class, open).setup();
        RecordingActivity recording = screen.get();
        RadarView radar = (RadarView) recording.findViewById(R.id.radar);
        View record = recording.findViewById(R.id.record);
        assertEquals(0, ripples(radar));

        // Hold for a little over two seconds: the radar ripples and the time counts.
        // Frames come with the clock (not ahead of it), so the ripple animation leaves the time to the test.
        ShadowChoreographer.setPaused(true);
        touch(record, MotionEvent.ACTION_DOWN);
        TextView counted = (TextView) recording.findViewById(R.id.count_recording);
        for (int i = 0; i < 30 && !"00:02".equals(counted.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("00:02", counted.getText().toString());
        assertEquals(3, ripples(radar));
        assertEquals(View.VISIBLE, recording.findViewById(R.id.record_countDown).getVisibility());
        touch(record, MotionEvent.ACTION_UP);
        assertEquals(0, ripples(radar));

        // Released: uploaded, saved, and the new recording is ready to play.
        TestSupport.waitForToast("语音上传成功");
        String key = Store.account("anchor", mobile).recordUrl;
        assertTrue(key, key.startsWith("cengceng/record/"));
        assertArrayEquals(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "cengceng.mp3").toPath()),
                Store.object(key));
        // The player gets the uploaded recording: it lasts as long as its frames.
        final String seconds = ((Store.object(key).length - 10) / 104 * 1152 / 44100) + "″";
        final TextView length = (TextView) recording.findViewById(R.id.countDown);
        TestSupport.waitFor(() -> seconds.equals(length.getText().toString()));
        View play = recording.findViewById(R.id.play);
        play.performClick();
        assertEquals(R.mipmap.ic_media_pause, icon(play));
        play.performClick();
        assertEquals(R.mipmap.ic_media_play, icon(play));
        screen.pause().stop().destroy();

        // The profile hands the saved intro to the recording screen, which plays it.
        final InfoActivity again = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> mobile.equals(((TextView) again.findViewById(R.id.mobile)).getText().toString()));
        again.findViewById(R.id.record).performClick();
        Intent reopen = TestSupport.nextStarted();
        assertEquals(key, reopen.getStringExtra("url"));
        screen = Robolectric.buildActivity(RecordingActivity.class, reopen).setup();
        final TextView savedLength = (TextView) screen.get().findViewById(R.id.countDown);
        TestSupport.waitFor(() -> seconds.equals(savedLength.getText().toString()));
        screen.pause().stop().destroy();

        // Clients hear it on the anchor's profile.
        String anchorId = Store.account("anchor", mobile).id;
        TestSupport.signIn("user", TestSupport.newMobile());
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(30.27);
        here.setLongitude(120.15);
        shadowOf((LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityController<TargetInfoActivity> profile = Robolectric.buildActivity(TargetInfoActivity.class,
                new Intent().putExtra("id", anchorId)).setup();
        final SeekBar bar = (SeekBar) profile.get().findViewById(R.id.seekbar);
        TestSupport.waitFor(() -> bar.getMax() > 1000);
        View listen = profile.get().findViewById(R.id.play);
        listen.performClick();
        assertEquals(R.mipmap.ic_media_pause, icon(listen));
        profile.pause().stop().destroy();
    }
}
