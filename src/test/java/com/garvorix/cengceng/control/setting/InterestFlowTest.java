package com.garvorix.cengceng.control.setting;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TestSupport;
import com.garvorix.cengceng.dialog.AddDialog;
import com.garvorix.cengceng.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterestFlowTest {

    @Before
    public void setUp() {
        BackendServer.start();
    }

    /** The tile showing this text. */
    private static View tile(RecyclerView grid, String text) {
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            View item = TestSupport.item(grid, i);
            if (text.equals(((TextView) item.findViewById(R.id.circle)).getText().toString())) {
                return item;
            }
        }
        throw new AssertionError("no tile " + text);
    }

    private static List<String> interests(String role, String mobile, boolean selectedOnly) {
        List<String> list = new ArrayList<>();
        for (Store.Interest i : Store.account(role, mobile).interests) {
            if (i.selected || !selectedOnly) {
                list.add(i.content);
            }
        }
        return list;
    }

    @Test
    public void addDeleteAndKeepInterestsShownOnProfile() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("user", mobile);
        final InfoActivity info = TestSupport.start(InfoActivity.class, new Intent());
        final TextView interestTv = (TextView) info.findViewById(R.id.interest);
        TestSupport.waitFor(() -> "请选择".equals(interestTv.getText().toString()));
        info.findViewById(R.id.interest_layout).performClick();
        final CirclePickActivity pick = TestSupport.start(CirclePickActivity.class, TestSupport.nextStarted());
        final RecyclerView grid = (RecyclerView) pick.findViewById(R.id.recyclerView);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 9);
        TextView edit = (TextView) pick.findViewById(R.id.edit);
        assertEquals(View.VISIBLE, edit.getVisibility());

        // Add: an empty interest is refused, a new one is saved and listed.
        TestSupport.item(grid, 0).findViewById(R.id.circle).performClick();
        AddDialog add = (AddDialog) ShadowDialog.getLatestDialog();
        add.findViewById(R.id.save).performClick();
        TestSupport.waitForToast("请输入您的兴趣");
        ((EditText) add.findViewById(R.id.words)).setText("滑雪");
        add.findViewById(R.id.save).performClick();
        TestSupport.waitForToast("保存成功");
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        assertFalse(add.isShowing());
        assertTrue(interests("user", mobile, false).contains("滑雪"));

        // Delete: nothing ticked is refused; the ticked ones go (one of them was chosen).
        edit.performClick();
        assertEquals("删除", edit.getText().toString());
        edit.performClick();
        TestSupport.waitForToast("至少选择一个兴趣");
        ((CheckBox) tile(grid, "电影").findViewById(R.id.delete)).performClick();
        ((CheckBox) tile(grid, "滑雪").findViewById(R.id.delete)).performClick();
        edit.performClick();
        TestSupport.waitForToast("删除兴趣成功");
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 8);
        assertEquals("编辑", edit.getText().toString());
        assertFalse(interests("user", mobile, false).contains("电影"));
        assertFalse(interests("user", mobile, false).contains("滑雪"));

        // Keep the chosen ones.
        tile(grid, "音乐").findViewById(R.id.circle).performClick();
        tile(grid, "读书").findViewById(R.id.circle).performClick();
        pick.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(pick::isFinishing);
        List<String> chosen = new ArrayList<>();
        chosen.add("音乐");
        chosen.add("读书");
        assertEquals(chosen, interests("user", mobile, true));

        final InfoActivity again = TestSupport.start(InfoActivity.class, new Intent());
        final TextView shown = (TextView) again.findViewById(R.id.interest);
        TestSupport.waitFor(() -> "音乐/读书".equals(shown.getText().toString()));
    }

    @Test
    public void anchorSpecialtiesSavedAndPreChecked() throws Exception {
        final String mobile = TestSupport.newMobile();
        TestSupport.signIn("anchor", mobile);
        final InfoActivity info = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> mobile.equals(((TextView) info.findViewById(R.id.mobile)).getText().toString()));
        info.findViewById(R.id.talent).performClick();
        Intent talentIntent = TestSupport.nextStarted();
        assertEquals(5, talentIntent.getIntExtra("flag", 0));
        CirclePickActivity pick = TestSupport.start(CirclePickActivity.class, talentIntent);
        pick.findViewById(R.id.confirm).performClick();
        TestSupport.waitForToast("至少选择一个特长");
        RecyclerView grid = (RecyclerView) pick.findViewById(R.id.recyclerView);
        tile(grid, "约喝茶").findViewById(R.id.circle).performClick();
        tile(grid, "约电影").findViewById(R.id.circle).performClick();
        pick.findViewById(R.id.confirm).performClick();
        TestSupport.waitFor(pick::isFinishing);
        assertEquals("aboutea;aboumovie", Store.account("anchor", mobile).specialty);

        // The profile hands the saved ones on, and the picker shows them chosen.
        final InfoActivity again = TestSupport.start(InfoActivity.class, new Intent());
        TestSupport.waitFor(() -> mobile.equals(((TextView) again.findViewById(R.id.mobile)).getText().toString()));
        TestSupport.idle(200);
        again.findViewById(R.id.talent).performClick();
        Intent next = TestSupport.nextStarted();
        assertEquals(2, ((List<User.AnchorSpecialtyList>) next.getSerializableExtra("talent")).size());
        CirclePickActivity second = TestSupport.start(CirclePickActivity.class, next);
        RecyclerView grid2 = (RecyclerView) second.findViewById(R.id.recyclerView);
        String[] names = {"约吃饭", "约喝茶", "约咖啡", "约K歌", "约电影"};
        for (int i = 0; i < names.length; i++) {
            int res = shadowOf(tile(grid2, names[i]).findViewById(R.id.circle).getBackground()).getCreatedFromResId();
            assertEquals(names[i], i == 1 || i == 4 ? R.mipmap.ic_circle_checked : R.mipmap.ic_circle_unchecked, res);
        }
    }
}
