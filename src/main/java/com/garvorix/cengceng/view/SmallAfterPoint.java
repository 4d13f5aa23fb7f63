/*
 * TextView subclass offering only the context constructor and no added behavior.
 */
package com.garvorix.cengceng.view;

import android.content.Context;
import android.widget.TextView;

public class SmallAfterPoint extends TextView {

	public SmallAfterPoint(Context context) {
		super(context);
	}

}
