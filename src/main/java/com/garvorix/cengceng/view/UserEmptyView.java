/*
 * RelativeLayout that fills itself with the empty_layout placeholder and keeps a reference to its
 * nodata image.
 */
package com.garvorix.cengceng.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvorix.cengceng.R;

public class UserEmptyView extends RelativeLayout {
	/**
	 * 无数据显示
	 */
	private ImageView nodataIv;
	/**
	 * All three constructors run initView, so XML and code creation get the same content.
	 */
	public UserEmptyView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public UserEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public UserEmptyView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		// Passing this as the root attaches the inflated content, so v is this view itself and
		// nodata is found among its children.
		View v = LayoutInflater.from(context).inflate(R.layout.empty_layout, this);
		nodataIv = (ImageView) v.findViewById(R.id.nodata);
	}

}
