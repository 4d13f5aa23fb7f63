/*
 * Shows two account lists under two tabs kept in step with a ViewPager. The tab labels come from
 * the cached user type, while the two fragments stay the same for both kinds of account.
 */
package com.garvorix.cengceng.control.account;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.cache.UserCache;

/**
 * 明细: page 0 lists recharges (client) or withdrawals (anchor), page 1 spending (client) or
 * income (anchor). The two tabs and the pager follow each other.
 */
public class DetailActivity extends BaseActivity {

    @FindViewById(id = R.id.tab_group)
    private RadioGroup tabGroup;
    @FindViewById(id = R.id.tab_left)
    private RadioButton leftRb;
    @FindViewById(id = R.id.tab_right)
    private RadioButton rightRb;
    @FindViewById(id = R.id.viewpager)
    private ViewPager viewPager;

    /**
     * Created with the activity and handed to the pager by position, so page 0 is always
     * RechargeDetailFragment and page 1 SpendDetailFragment.
     */
    private Fragment[] fragments = {new RechargeDetailFragment(), new SpendDetailFragment()};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        // Only the type "user" gets the client labels; any other type gets the anchor labels.
        if (UserCache.getType().equals("user")) {
            leftRb.setText("充值");
            rightRb.setText("消费");
        } else {
            leftRb.setText("提现");
            rightRb.setText("收入");
        }
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        // Swiping checks the matching tab, which in turn calls setCurrentItem with the page
        // already showing, so the two listeners do not keep triggering each other.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) tabGroup.getChildAt(position)).setChecked(true);
            }
        });
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than tab_left maps to page 1.
                viewPager.setCurrentItem(checkedId == R.id.tab_left ? 0 : 1);
            }
        });
        // Set after both listeners exist, so the first check also moves the pager to page 0.
        leftRb.setChecked(true);
    }
}
