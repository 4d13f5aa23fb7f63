/*
 * Shows a swipeable gallery of images whose URLs arrive as one comma-separated PICLIST extra,
 * titled from the name extra, with a text indicator of the current page. initView splits the list,
 * installs an adapter that builds one zoomable PhotoView per URL, and sets the starting page from
 * INDEX; onCreate then lets a saved position override it.
 */
package com.garvorix.cengceng.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.android.photoview.views.PhotoViewPager;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;

import uk.co.senab.photoview.PhotoView;

public class ImagePageActivity extends BaseActivity {
	private static final String STATE_POSITION = "STATE_POSITION";
	public static final String INDEX = "INDEX";
	public static final String PICLIST = "PICLIST";
	private int pagerPosition;
	/**
	 * One entry per page; getCount and the indicator both use its length.
	 */
	private String[] url;
	private String dataList;
	
	@FindViewById(id = R.id.viewpager)
	private PhotoViewPager  viewPagerVp;
	@FindViewById(id = R.id.indicator)
	private TextView  indicatorTv;
	@FindViewById(id = R.id.title)
	private TextView  titleTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_imges);
		initView();
		// initView must run first: it sets pagerPosition from INDEX, and this restore then
		// replaces it, so a recreated screen returns to the page that was showing.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt(STATE_POSITION);
		}
		viewPagerVp.setCurrentItem(pagerPosition);
	}

	private void initView() {
		Intent intent = getIntent();
		dataList = intent.getStringExtra(PICLIST);
		titleTv.setText(getIntent().getStringExtra("name") +"的相册");
		url = dataList.split(",");
		for (int j = 0; j < url.length; j++) {
		}
		viewPagerVp.setAdapter(new MyAdapter());
		pagerPosition = intent.getIntExtra(INDEX, 0);
		// Shows the page as 1-based; for example, INDEX 2 with five URLs gives "3/5".
		indicatorTv.setText((pagerPosition+1)+"/"+viewPagerVp.getAdapter().getCount());
		viewPagerVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				indicatorTv.setText((position+1)+"/"+url.length);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Besides the base state, the current page is stored. onCreate restores it over the INDEX extra.
		outState.putInt(STATE_POSITION, viewPagerVp.getCurrentItem());
	}

	private class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return url.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The view itself is returned as the page key, which is why isViewFromObject compares
			// by identity and destroyItem can cast it back to a View.
			PhotoView photoView = new PhotoView(container.getContext());
			getIntent();
			GeekBitmap.display(mActivity, photoView, url[position]);
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return photoView;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

	}
}
