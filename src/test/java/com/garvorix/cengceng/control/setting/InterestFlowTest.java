/*
 * Drives the interest and specialty pickers end to end against a local backend, checking both the
 * screens and what the backend's Store keeps. Each test signs in a fresh number, opens the
 * profile, and works CirclePickActivity through its tiles, the add dialog and the edit toggle.
 * Toasts and adapter counts are polled, because replies arrive asynchronously. The `tile` and
 * `interests` helpers read the grid by its text and the stored account by its `selected` flag, so
 * assertions never rely on tile positions that shift after an add or delete.
 */
package com.garvorix.cengceng.control.setting;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.control.mine_job.RecordingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Store;

import static com.garvorix.cengceng.control.setting.ProfileFlowTest.pickTile;
import static com.garvorix.cengceng.control.setting.ProfileFlowTest.profile;
import static com.garvorix.cengceng.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The backend must be running before any sign-in, so it is started fresh before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class InterestFlowTest {

    @Before
    public void setUp() {
        BackendServer.start();
    }

    /** The tile showing this text. */
    private static View tile(RecyclerView grid, String text) {
        // The loop runs over the adapter's count rather than the visible children, so a tile is
        // found even if it is not laid out yet.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View item = TestSupport.item(grid, i);
            if (text.equals(((TextView) item.findViewById(R.id.circle)).getText().toString())) {
                return item;
            }
        }
        // The test fails with the missing label in the message; no tile is ever returned as null.
        throw new AssertionError("no tile " + text);
    }

    /**
     * Joins the account's stored interests with "/" in stored order; with `chosenOnly` only
     * `selected` ones are kept, and an account with none gives an empty string.
     */
    private static String interests(String mobile, boolean chosenOnly) {
        List<String> list = new ArrayList<>();
        for (Store.Interest i : Store.account("user", mobile).interests) {
            if (i.selected || !chosenOnly) {
                list.add(i.content);
            }
        }
        return String.join("/", list);
    }

    @Test
    public void addDeleteAndKeepInterestsShownOnProfile() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        InfoActivity info = profile(mobile);
        assertEquals("请选择", text(info, R.id.interest));
        info.findViewById(R.id.interest_layout).performClick();
        CirclePickActivity pick = TestSupport.start(CirclePickActivity.class, TestSupport.nextStarted());
        RecyclerView grid = (RecyclerView) pick.findViewById(R.id.recyclerView);
        // Nine tiles are eight stock interests plus the add tile at position 0; the later counts
        // follow from this: 10 after one add, 8 after two deletes, leaving 7 names.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 9);

        // Add: an empty interest is refused; a new one is saved, listed and chosen.
        TestSupport.item(grid, 0).findViewById(R.id.circle).performClick();
        // Saving with the words field untouched must be refused before anything is sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        TestSupport.waitForToast("请输入您的兴趣");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.words)).setText("滑雪");
        ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
        TestSupport.waitForToast("保存成功");
        // The new interest counts as saved only once the grid grows from 9 to 10 tiles.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);

        // Delete: nothing ticked is refused; the ticked ones go, a chosen one among them.
        TextView edit = (TextView) pick.findViewById(R.id.edit);
        // The first tap on edit enters delete mode, and the second tries to delete with no tile
        // ticked.
        edit.performClick();
        edit.performClick();
        TestSupport.waitForToast("至少选择一个兴趣");
        // Tiles are found by text because the added interest's position is not fixed.
        tile(grid, "电影").findViewById(R.id.delete).performClick();
        tile(grid, "滑雪").findViewById(R.id.delete).performClick();
        // With tiles ticked, the same edit tap performs the delete and leaves delete mode.
        edit.performClick();
        TestSupport.waitForToast("删除兴趣成功");
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 8);
        // All stored interests are listed, chosen or not, to prove the two deleted ones are gone
        // from the backend and not just from the grid.
        assertEquals("音乐/旅行/美食/运动/读书/游戏/摄影", interests(mobile, false));

        // The chosen ones are kept and shown on the profile.
        tile(grid, "音乐").findViewById(R.id.circle).performClick();
        // Tapping the circle outside delete mode toggles whether the interest is chosen.
        tile(grid, "读书").findViewById(R.id.circle).performClick();
        // Delete mode again: no tile shows a tick left from the last delete.
        edit.performClick();
        // Item 1 is polled because item 0 is the add tile, which is not checked for a delete box.
        TestSupport.waitFor(() -> TestSupport.item(grid, 1).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertFalse(((CheckBox) grid.getChildAt(i).findViewById(R.id.delete)).isChecked());
        }
        // Confirm is tapped while still in delete mode, so confirm must save choices in either
        // mode.
        pick.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(pick::isFinishing);
        assertEquals("音乐/读书", interests(mobile, true));
        // A newly loaded profile must show the same slash-joined list that the backend stores.
        assertEquals("音乐/读书", text(profile(mobile), R.id.interest));
    }

    @Test
    public void anchorSetsNameTypeAndSpecialties() throws Exception {
        String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        // The audio row does nothing while the profile is not loaded (here its session has ended), then opens its screen.
        TestSupport.call(c -> UserBo.logout(c));
        TestSupport.start(InfoActivity.class, new Intent()).findViewById(R.id.record).performClick();
        TestSupport.waitForToast("登录已失效，请重新登录");
        // Besides the toast, the row must not have started any screen.
        assertNull(shadowOf(TestSupport.app()).getNextStartedActivity());
        TestSupport.signIn("anchor", mobile);
        InfoActivity info = profile(mobile);
        info.findViewById(R.id.record).performClick();
        assertEquals(RecordingActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertEquals("类型", text(info, R.id.role_name));
        // The shared `rename` also checks that a blank name is refused.
        ProfileFlowTest.rename(info, "阿May");

        // The type must be chosen before it is saved.
        info.findViewById(R.id.role_layout).performClick();
        // A picker confirmed with no tile tapped must keep the screen open and say why.
        TestSupport.start(CirclePickActivity.class, TestSupport.nextStarted()).findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("请选择选择一个类型");
        // Tile 1 of the anchor's type grid is what shows as "网红" after the reload below.
        CirclePickActivity type = pickTile(info, R.id.role_layout, 4, 1);
        TestSupport.waitFor(type::isFinishing);
        info.findViewById(R.id.talent).performClick();
        CirclePickActivity talent = TestSupport.start(CirclePickActivity.class, TestSupport.nextStarted());
        talent.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("至少选择一个特长");
        RecyclerView grid = (RecyclerView) talent.findViewById(R.id.recyclerView);
        tile(grid, "约喝茶").findViewById(R.id.circle).performClick();
        tile(grid, "约电影").findViewById(R.id.circle).performClick();
        talent.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(talent::isFinishing);
        // Specialties are stored as keys, not labels, joined with ";" in grid order.
        assertEquals("aboutea;aboumovie", Store.account("anchor", mobile).specialty);

        // Reloaded: the profile shows the name and type and hands the specialties on, pre-chosen.
        InfoActivity again = profile(mobile);
        assertEquals("阿May", text(again, R.id.name));
        assertEquals("网红", text(again, R.id.role));
        again.findViewById(R.id.talent).performClick();
        // The specialty picker opened from the reloaded profile is expected to carry the saved
        // choice in its intent.
        RecyclerView grid2 = (RecyclerView) TestSupport.start(CirclePickActivity.class, TestSupport.nextStarted())
                .findViewById(R.id.recyclerView);
        String[] names = {"约吃饭", "约喝茶", "约咖啡", "约K歌", "约电影"};
        for (int i = 0; i < names.length; i++) {
            // The tile background's source resource shows whether it was drawn as checked.
            int res = shadowOf(tile(grid2, names[i]).findViewById(R.id.circle).getBackground()).getCreatedFromResId();
            // Positions 1 and 4 of `names` are the two specialties chosen above; every other tile
            // must be unchecked.
            assertEquals(names[i], i == 1 || i == 4 ? R.mipmap.ic_circle_checked : R.mipmap.ic_circle_unchecked, res);
        }
    }
}
