/*
 * Hosts the four date-list pages in a ViewPager, with a tab row kept in step, and owns the
 * location client that feeds them. The starting page comes from the index argument; page holds the
 * current page and picks the tab when the view is built. Location runs from onCreate to onDestroy,
 * and each good fix is stored as the arguments of the two pages that need a position. The public
 * methods let other code switch or reload pages once isReady is true.
 */
package com.garvorix.cengceng.control.main_job;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alranex.android.geek.GeekFragment;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.garvorix.cengceng.R;

/**
 * 约会 tab of the anchor: pages 0 已约定 (DateAgreedFragment), 1 约会中 (DatingFragment),
 * 2 约会完成 (DatedFragment), 3 已取消 (CancelFragment), and the schedule (CalendarActivity).
 * The argument "index" 11/12/13 (from a push) opens page 0/2/3. Each location fix is handed to
 * the pages that start and end dates.
 */
public class DateFragment extends GeekFragment {

    @FindViewById(id = R.id.date_tabs)
    private RadioGroup tabGroup;
    @FindViewById(id = R.id.viewpager)
    private ViewPager viewPager;
    @FindViewById(id = R.id.calendar)
    private TextView calendarTv;

    private DateAgreedFragment dateAgreedFragment = new DateAgreedFragment();
    private DatingFragment datingFragment = new DatingFragment();
    private DatedFragment datedFragment = new DatedFragment();
    private CancelFragment cancelFragment = new CancelFragment();
    /**
     * Same instances as the named fields, so refresh and chooseOne reach exactly the pages the
     * pager shows.
     */
    private Fragment[] pages = {dateAgreedFragment, datingFragment, datedFragment, cancelFragment};

    private int page;
    private AMapLocationClient mlocationClient;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int index = getArguments().getInt("index", -1);
        // Maps the push index to a page: 12 gives 2, 13 gives 3, and 11, a missing index (-1) or
        // any other value gives 0.
        page = index == 12 ? 2 : index == 13 ? 3 : 0;

        // The client is set up once here, but it is only started in onResume.
        mlocationClient = new AMapLocationClient(mActivity);
        AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        mlocationClient.setLocationListener(locationListener);
        mlocationClient.setLocationOption(mLocationOption);
    }

    /** A fresh fix on every resume (e.g. back from granting the location permission). */
    @Override
    public void onResume() {
        super.onResume();
        mlocationClient.startLocation();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = setContentView(inflater, R.layout.job_fragment_date, container, false);
        // Child fragment manager: the pages reach this fragment through getParentFragment().
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages[position];
            }

            @Override
            public int getCount() {
                return pages.length;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                page = position;
                ((RadioButton) tabGroup.getChildAt(position)).setChecked(true);
            }
        });
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Turns the checked id into its child position, so the tab order in the layout
                // must match the order of pages.
                viewPager.setCurrentItem(group.indexOfChild(group.findViewById(checkedId)));
            }
        });
        ((RadioButton) tabGroup.getChildAt(page)).setChecked(true);
        calendarTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mActivity, CalendarActivity.class));
            }
        });
        return view;
    }

    /** Shows page i; the pager's visibility hint makes that page reload. */
    public void choosePage(int i) {
        viewPager.setCurrentItem(i);
    }

    /**
     * True from onCreateView until the view is destroyed; choosePage and chooseOne touch
     * viewPager, so they need this first.
     */
    public boolean isReady() {
        return getView() != null;
    }

    /** Shows the agreed dates (a new one was just agreed), reloading them if already shown. */
    public void chooseOne() {
        // Reloads by hand only when page 0 is already current, since moving to it reloads it
        // anyway.
        if (viewPager.getCurrentItem() != 0) {
            choosePage(0);
        } else if (dateAgreedFragment.getView() != null) {
            dateAgreedFragment.initData();
        }
    }

    /** Reloads every page whose view exists (the pager keeps only the neighbours alive). */
    public void refresh() {
        if (dateAgreedFragment.getView() != null) {
            dateAgreedFragment.initData();
        }
        if (datingFragment.getView() != null) {
            datingFragment.initData();
        }
        if (datedFragment.getView() != null) {
            datedFragment.initData();
        }
        if (cancelFragment.getView() != null) {
            cancelFragment.initData();
        }
    }

    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapLocation != null) {
                if (aMapLocation.getErrorCode() == 0) {
                    // Only a good fix is handed on: the pages treat "no bundle" as "定位失败".
                    Bundle bundle = new Bundle();
                    // The bundle is shared by both pages, and each good fix replaces it, so the
                    // pages read the latest position.
                    bundle.putDouble("longitude", aMapLocation.getLongitude());
                    bundle.putDouble("latitude", aMapLocation.getLatitude());
                    bundle.putString("address", aMapLocation.getAddress());
                    dateAgreedFragment.setArguments(bundle);
                    datingFragment.setArguments(bundle);
                } else {
                    // A failed fix is only logged, and the pages keep whatever arguments they had.
                    PrintUtil.log("AmapError", "location Error, ErrCode:"
                            + aMapLocation.getErrorCode() + ", errInfo:" + aMapLocation.getErrorInfo());
                }
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the location client with the fragment, pairing the one created in onCreate.
        mlocationClient.onDestroy();
    }
}
