/*
 * Adds or removes a full-size placeholder in a container depending on whether a data count is
 * zero. Any direct RelativeLayout child of the parent is treated as the placeholder: with no data,
 * the first such child is removed and a freshly inflated one is added; with data, the first such
 * child is only removed. checkEmptyView uses the plain empty layout, while checkEmptyView2 uses a
 * layout whose go_setting text is wired to a listener.
 */
package com.garvorix.cengceng.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvorix.cengceng.R;

public class ListViewHelper {
	
	/**
	 * 检查数据里的数据是否为空，若为空添加一个空的view显示数据为空
	 */
	public static void checkEmptyView(Context context, int dataSize, ViewGroup parent) {
		if (dataSize == 0) { // 没有数据
			// The first scan only answers whether any RelativeLayout child exists; the second
			// stops at the first one, so that child alone is removed before a new placeholder is
			// added.
			boolean emptyExist = false;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View childView = parent.getChildAt(i);
				if (childView instanceof RelativeLayout) {
					emptyExist = true;
				}
			}
			
			if (emptyExist) {
				emptyExist = false;
				View childView = null;
				for (int i = 0; i < parent.getChildCount(); i++) {
					childView = parent.getChildAt(i);
					if (childView instanceof RelativeLayout) {
						emptyExist = true;
						break;
					}
				}
				if (emptyExist) {
					parent.removeView(childView);
				}
				
				View emptyView = View.inflate(context, R.layout.empty_layout2, null);
				// MATCH_PARENT in both directions makes the placeholder cover the parent;
				// RelativeLayout params are used whatever the parent's type.
				android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
				parent.addView(emptyView,lp);
			} else {
				View emptyView = View.inflate(context, R.layout.empty_layout2, null);
				android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
				parent.addView(emptyView,lp);
			}
		} else {
			// With data, only the first RelativeLayout child is removed; if there is none,
			// childView ends on the last child but emptyExist stays false, so nothing is removed.
			boolean emptyExist = false;
			View childView = null;
			for (int i = 0; i < parent.getChildCount(); i++) {
				childView = parent.getChildAt(i);
				if (childView instanceof RelativeLayout) {
					emptyExist = true;
					break;
				}
			}
			if (emptyExist) {
				parent.removeView(childView);
			}
		}
	}
	
	/**
	 * 检查数据里的数据是否为空，若为空添加一个空的view显示数据为空
	 */
	public static void checkEmptyView2(Context context, int dataSize, ViewGroup parent,final View.OnClickListener listener) {
		// Mirrors checkEmptyView but inflates worksetting_layout; when listener is null the
		// go_setting text gets no click handler.
		if (dataSize == 0) { // 没有数据
			boolean emptyExist = false;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View childView = parent.getChildAt(i);
				if (childView instanceof RelativeLayout) {
					emptyExist = true;
				}
			}
			
			if (emptyExist) {
				emptyExist = false;
				View childView = null;
				for (int i = 0; i < parent.getChildCount(); i++) {
					childView = parent.getChildAt(i);
					if (childView instanceof RelativeLayout) {
						emptyExist = true;
						break;
					}
				}
				if (emptyExist) {
					parent.removeView(childView);
				}
				
				View emptyView = View.inflate(context, R.layout.worksetting_layout, null);
				TextView  goSetting = (TextView) emptyView.findViewById(R.id.go_setting);
				android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
				parent.addView(emptyView,lp);
				if (listener!=null) {
					goSetting.setOnClickListener(listener);
				}
			} else {
				View emptyView = View.inflate(context, R.layout.worksetting_layout, null);
				TextView  goSetting = (TextView) emptyView.findViewById(R.id.go_setting);
				android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(android.widget.RelativeLayout.LayoutParams.MATCH_PARENT, android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
				parent.addView(emptyView,lp);
				if (listener!=null) {
					goSetting.setOnClickListener(listener);
				}
			}
		} else {
			boolean emptyExist = false;
			View childView = null;
			for (int i = 0; i < parent.getChildCount(); i++) {
				childView = parent.getChildAt(i);
				if (childView instanceof RelativeLayout) {
					emptyExist = true;
					break;
				}
			}
			if (emptyExist) {
				parent.removeView(childView);
			}
		}
	}
}
