/*
 * Tests the client's order flow against the backend. One test goes from a waiting order to
 * choosing between two anchors who answered. Another cancels orders in three different states. The
 * third checks the server's booking rules. Orders are moved between states with advance, and the
 * tests then check both the screens and the stored order state, read back with order. Media
 * players are driven through ShadowMediaPlayer, which sets a preparation delay for the intro and
 * makes the intro without a recording fail.
 */
package com.garvorix.cengceng.control.order;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.entity.User;
import com.garvorix.cengceng.view.ImagePageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.List;

import backend.BackendServer;

import static com.garvorix.cengceng.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

    @Before
    public void setUp() {
        // Every test starts with the backend running and a location set for the device.
        BackendServer.start();
        locate();
    }

    /**
     * Reads the order's current state from the backend store.
     */
    private static String state(String orderNo) {
        return order(orderNo).state;
    }

    @Test
    public void waitForAnswersThenChooseAnAnchor() {
        User amy = signIn("anchor", newMobile());
        // Amy's profile gets a profession, a zodiac sign, a nickname, two photos and a voice
        // intro, which the target row and the profile assert later.
        call(c -> UserBo.updateAnchorInfo("female", null, "leo", "student", "goods/1.png", "Amy", "goods/1.png;goods/2.png", "voice/amy.mp3", c));
        call(c -> UserBo.updateSpecial("aboumeal;aboutea", c));
        User bob = signIn("anchor", newMobile());
        signIn("user", newMobile());
        // The client pays the deposit so that createOrder is accepted.
        payDeposit();
        advance(createOrder("aboumeal"), amy, "orderfinish"); // an earlier date leaves Amy a score and tags
        String no = createOrder("aboutea");

        ActivityController<DispatchActivity> dispatch = Robolectric.buildActivity(DispatchActivity.class,
                new Intent().putExtra("orderNo", no)).setup();
        // The waiting screen loads the order asynchronously, so the test waits for its type before
        // reading the other fields.
        waitFor(() -> text(dispatch.get(), R.id.type).equals("约喝茶"));
        // Characters 5 to 15 of a time keep month, day, hour and minute: "2030-01-01 10:00:00"
        // becomes "01-01 10:00".
        assertEquals("West Lake " + order(no).beginTime.substring(5, 16) + " 至 " + order(no).endTime.substring(5, 16),
                text(dispatch.get(), R.id.location) + " " + text(dispatch.get(), R.id.time));
        advance(no, amy, "haveorder");
        // Amy answers through advance and Bob through takeOrder, so two anchors have answered.
        callAs("anchor", bob, c -> OrderBo.takeOrder(no, c));
        // The push service tells the waiting screen that anchors answered.
        app().sendBroadcast(new Intent("jump").putExtra("orderNo", no));
        // The broadcast makes the waiting screen open the list of answers and finish itself.
        Intent answered = nextStarted(TargetActivity.class);
        assertEquals(no, answered.getStringExtra("orderNo"));
        assertTrue(dispatch.get().isFinishing());
        dispatch.destroy();

        TargetActivity target = start(TargetActivity.class, answered);
        // The header counts the two anchors who answered.
        waitFor(() -> text(target, R.id.top).equals("2位宝贝应约，请选择"));
        ListView list = (ListView) target.findViewById(R.id.listview);
        View row = list.getAdapter().getView(0, null, list);
        // Amy's score, single finished date and two tags come from the earlier order finished with
        // her.
        assertEquals("Amy 4.0 出约1单 健谈 颜值高", text(row, R.id.name) + " " + text(row, R.id.mark) + " "
                + text(row, R.id.alreadyNum) + " " + text(row, R.id.eva_1) + " " + text(row, R.id.eva_2));
        // Bob has no tags yet: Amy's row recycled for him shows none of hers.
        View bobRow = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.INVISIBLE, bobRow.findViewById(R.id.eva_1).getVisibility());
        list.performItemClick(row, 0, 0);
        Intent profile = nextStarted(TargetInfoActivity.class);
        assertEquals(amy.getId(), profile.getStringExtra("id"));
        // Both of Amy's evaluations go to the profile in the intent.
        assertEquals(2, ((List<?>) profile.getSerializableExtra("evaluateList")).size());

        // The recording takes 3 s to prepare, off the main thread: the profile shows at once, play once it is ready.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 3000));
        // Uptime is taken before the profile opens, so the time the screen took to show can be
        // measured.
        long opened = SystemClock.uptimeMillis();
        ActivityController<TargetInfoActivity> info = Robolectric.buildActivity(TargetInfoActivity.class, profile).setup();
        TargetInfoActivity amyInfo = info.get();
        waitFor(() -> text(amyInfo, R.id.name).equals("Amy"));
        // The name appears in under 3000 ms, so the screen did not block for the 3-second
        // preparation.
        assertTrue(SystemClock.uptimeMillis() - opened < 3000);
        // The seek bar's max becomes the 3000 ms duration only once preparation has finished.
        waitFor(() -> ((SeekBar) amyInfo.findViewById(R.id.seekbar)).getMax() == 3000);
        assertEquals("学生 狮子座 约吃饭/约喝茶 出约1单 健谈", text(amyInfo, R.id.profession) + " " + text(amyInfo, R.id.zodiac) + " "
                + text(amyInfo, R.id.talent) + " " + text(amyInfo, R.id.order_num) + " " + text(amyInfo, R.id.eva_1));
        assertEquals(4.0f, ((RatingBar) amyInfo.findViewById(R.id.ratingbar)).getRating(), 0.01);
        ViewPager photos = (ViewPager) ((ViewGroup) amyInfo.findViewById(R.id.banner)).getChildAt(0);
        assertEquals(2, photos.getAdapter().getCount());
        photos.getChildAt(0).performClick();
        // The photo keys become media URLs joined by a comma in the order they were saved.
        assertEquals("http://media.backend.example/goods/1.png,http://media.backend.example/goods/2.png",
                nextStarted(ImagePageActivity.class).getStringExtra("PICLIST"));
        ImageView play = (ImageView) amyInfo.findViewById(R.id.play);
        play.performClick();
        assertEquals(R.mipmap.ic_media_pause, shadowOf(play.getDrawable()).getCreatedFromResId());

        amyInfo.findViewById(R.id.confirm).performClick();
        confirmDialog("确认选择约TA吗？");
        waitFor(() -> amyInfo.isFinishing());
        // Confirming moves the order to hasorder with Amy as its anchor.
        assertEquals("hasorder " + amy.getId(), state(no) + " " + order(no).anchor.id);
        info.destroy();

        // Bob answered too, but the order is taken now. He has no recording: play does nothing.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example/null"), new IOException("404"));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ActivityController<TargetInfoActivity> late = Robolectric.buildActivity(TargetInfoActivity.class, nextStarted()).setup();
        idle(300);
        ImageView silent = (ImageView) late.get().findViewById(R.id.play);
        silent.performClick();
        // The icon stays on play, because the player never became ready.
        assertEquals(R.mipmap.ic_media_play, shadowOf(silent.getDrawable()).getCreatedFromResId());
        late.get().findViewById(R.id.confirm).performClick();
        confirmDialog("确认选择约TA吗？");
        waitForToast("该订单已失效");
        // The backend refuses the choice, and the screen closes.
        assertTrue(late.get().isFinishing());
        // The late choice of Bob does not replace Amy as the order's anchor.
        assertEquals(amy.getId(), order(no).anchor.id);
        late.destroy();
    }

    @Test
    public void cancelFromWaitingScreensAndCard() {
        User amy = signIn("anchor", newMobile());
        signIn("user", newMobile());
        payDeposit();

        String waiting = createOrder("aboumeal");
        // A fresh order is still waiting for answers and is cancelled from the waiting screen.
        DispatchActivity dispatch = start(DispatchActivity.class, new Intent().putExtra("orderNo", waiting));
        dispatch.findViewById(R.id.cancel).performClick();
        confirmDialog("确定取消订单?");
        waitForToast("订单已取消");
        assertEquals("ordercancel", state(waiting));
        assertTrue(dispatch.isFinishing());

        String answered = createOrder("aboumeal");
        // An order with an answer is cancelled from the list of anchors.
        advance(answered, amy, "haveorder");
        TargetActivity target = start(TargetActivity.class, new Intent().putExtra("orderNo", answered));
        target.findViewById(R.id.cancel).performClick();
        confirmDialog("确定不想去了?");
        waitFor(() -> target.isFinishing());
        assertEquals("ordercancel", state(answered));

        String agreed = createOrder("aboumeal");
        // An agreed order shows as a card on the main screen and is cancelled there.
        advance(agreed, amy, "hasorder");
        MainActivity main = start(MainActivity.class, new Intent());
        waitFor(() -> main.findViewById(R.id.order_layout).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.cancel).performClick();
        confirmDialog("确定不想去了?");
        waitForToast("订单取消成功");
        assertEquals("ordercancel", state(agreed));
        // After the cancel, the card gives way to the start button, so a new order can be made.
        waitFor(() -> main.findViewById(R.id.start).getVisibility() == View.VISIBLE);
    }

    @Test
    public void serverOrderRules() {
        User amy = signIn("anchor", newMobile());
        signIn("user", newMobile());
        // One create call with fixed dates is reused, so each answer shows only how the account's
        // state changed.
        Call create = c -> OrderBo.createOrder(null, null, null, null, null, null, null,
                "2030-01-01 10:00:00", "2030-01-01 12:00:00", "aboumeal", c);
        // Before the deposit is paid, creation is refused with this code.
        assertEquals("60001", answer(create).getRetCode());
        payDeposit();
        String no = answer(create).getData();
        // While an earlier order is in any of these open states, a new one is refused with 20001.
        for (String open : new String[]{"uporder", "haveorder", "hasorder", "rendezvousing"}) {
            advance(no, amy, open);
            assertEquals(open, "20001", answer(create).getRetCode());
        }
        // A date in progress can't be cancelled; once it has ended, the client may book again.
        assertFalse(answer(c -> OrderBo.cancelOrder(no, c)).isSuccess());
        // The refused cancel leaves the state unchanged.
        assertEquals("rendezvousing", state(no));
        advance(no, amy, "rendezvousfinish");
        // Once the date is finished, the same create call succeeds again.
        assertTrue(answer(create).isSuccess());
    }
}
