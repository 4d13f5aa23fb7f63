/*
 * Shows the referral screen. The banner text depends on the cached user's type. The share button
 * opens a share dialog for a link carrying the user's id, and the rules button opens the text
 * screen with flag 2. One click listener serves both buttons and tells them apart by view
 * identity.
 */
package com.garvorix.cengceng.control.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.TextActivity;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.dialog.ShareDialog;
import com.umeng.socialize.UMShareAPI;

public class RecommendActivity extends BaseActivity {

	@FindViewById(id = R.id.rule)
	private TextView ruleTv;
	@FindViewById(id = R.id.share)
	private TextView shareTv;
	@FindViewById(id=R.id.text1)
	private TextView text1;
	private ShareDialog shareDialog;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recommend);
		ruleTv.setOnClickListener(clickListener);
		shareTv.setOnClickListener(clickListener);
		shareDialog = new ShareDialog(mActivity);
		// Any type other than exactly "user" gets the second text.
		if(UserCache.getType().equals("user")){
			text1.setText("分享得红包");
		} else {
		    text1.setText("现金提成赚不停，轻松月入过万");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every activity result goes only to the share SDK; super.onActivityResult is not called.
		UMShareAPI.get(mActivity).onActivityResult(requestCode, resultCode, data);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == shareTv) {
				// The link is rebuilt on each click from the cached user's id, so it always
				// carries the current user.
				shareDialog.setUrl("http://api.app-host.example/share/share.htm?id=" +UserCache.getUser().getId() + "&type=anchor");
				shareDialog.show();
			} else if (v == ruleTv) {
				Intent intent = new Intent(mActivity, TextActivity.class);
				intent.putExtra("flag", 2);
				startActivity(intent);
			}
		}
	};

}
