/*
 * Shows the profile of one person a user may pick for an order and lets the user confirm that
 * pick. On creation it starts location updates, and the first successful fix stores the
 * coordinates and sends the detail request. That request's callback fills the views, builds the
 * interest tags, the skill line and the photo banner, and prepares the voice recording. The
 * player, a runnable that polls playback position into the seek bar, and the flags isStop and
 * isPrepared are shared by the play button, the player callbacks and onDestroy, which ends the
 * polling before releasing the player.
 */
package com.garvorix.cengceng.control.order;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.alranex.android.geek.bitmap.GeekBitmap;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.manager.ActivityManager;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.CircleImageView;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.OrderBo;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.dialog.OrderTipDialog;
import com.garvorix.cengceng.entity.Target;
import com.garvorix.cengceng.view.ImagePageActivity;
import com.youth.banner.Banner;
import com.youth.banner.GlideImageLoader;
import com.youth.banner.listener.OnBannerListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TargetInfoActivity extends BaseActivity{
	
	@FindViewById(id=R.id.back)
	private ImageView backIv;
	@FindViewById(id=R.id.banner)
	private Banner banner;
	@FindViewById(id=R.id.name)
	private TextView nameTv;
	@FindViewById(id=R.id.head)
	private CircleImageView head;
	@FindViewById(id=R.id.order_num)
	private TextView countTv;
	@FindViewById(id=R.id.mark)
	private TextView markTv;
	@FindViewById(id=R.id.ratingbar)
	private RatingBar ratingBar;
	@FindViewById(id=R.id.play)
	private ImageView playIv;
	@FindViewById(id=R.id.zodiac)
	private TextView zodiacTv;
	@FindViewById(id=R.id.interest_layout)
	private LinearLayout interestLayout;
	@FindViewById(id=R.id.profession)
	private TextView professionTv;
	@FindViewById(id=R.id.talent)
	private TextView talentTv;
	@FindViewById(id = R.id.eva_1)
	private TextView eva1;
	@FindViewById(id = R.id.eva_2)
	private TextView eva2;
	@FindViewById(id = R.id.eva_3)
	private TextView eva3;
	@FindViewById(id = R.id.eva_4)
	private TextView eva4;
	@FindViewById(id=R.id.distance)
	private TextView distanceTv;
	@FindViewById(id=R.id.confirm)
	private TextView confirmTv;
	@FindViewById(id=R.id.seekbar)
	private SeekBar seekBar;

	private WaitDialog waitDialog;
	private OrderTipDialog orderTipDialog;
	/**
	 * Photo URLs split from the album string; appended on each successful detail load, fed to the
	 * banner and joined for the image viewer.
	 */
	private List<String> picList = new ArrayList<>();
	private Target target;
	private MediaPlayer mPlayer;
	private AMapLocation myLocation;
	private AMapLocationClient mlocationClient;
	private Double latitude;
	private Double longitude;
	/**
	 * The running seek-bar poller; replaced when playback restarts after completion, and joined in
	 * onDestroy.
	 */
	private Thread thread;
	/**
	 * Volatile because the poller thread reads it while the UI thread writes it; true after
	 * playback completes or the screen is destroyed, which ends the poll loop.
	 */
	private volatile boolean isStop;
	/**
	 * Set only in onPrepared; play, seek and stop check it so the player is never driven before
	 * preparation finishes.
	 */
	private boolean isPrepared;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_target_info);
		// The profile is not requested here: the location listener requests it once the first fix
		// arrives.
		initLocation();
		waitDialog = new WaitDialog(mActivity);
		orderTipDialog = new OrderTipDialog(mActivity);
		backIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		//确认选择约TA
		confirmTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				orderTipDialog.setTitleAndConfirmNameListener("确认选择约TA吗？", "确定", new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The confirm call uses the "confirmId" extra, not the "id" extra that the
						// detail request uses.
						String id = getIntent().getStringExtra("confirmId");
						waitDialog.show();
						OrderBo.confirmOrder(id, new NewResultCallBack() {
                            @Override
                            public void onResultSuccess(int what, Result result) {
                                if(result.isSuccess()){
                                	// Closing every activity except MainActivity returns the user
                                	// to the main screen.
                                	ActivityManager.getActivity().finishExceptOne(MainActivity.class);
								}else{
                                	// This return code also sends the user back to the main
                                	// screen, after its error message is printed; other failures
                                	// only print the message and leave the user on this screen.
                                	if (result.getRetCode().equals("70001")){
										result.printErrorMsg();
										ActivityManager.getActivity().finishExceptOne(MainActivity.class);
									} else {
										result.printErrorMsg();
									}
								}
								// Dismissed in every branch, so the wait dialog never stays up
								// after a reply.
								waitDialog.dismiss();
                            }
                        });
					}
				});
				orderTipDialog.show();
			}
		});
	}
	
	/**
	 * Only called from the location listener after the first successful fix.
	 */
	private void initData() {
		if(myLocation == null){
			PrintUtil.toastMakeText("定位失败");
		}else{
			String userId = getIntent().getStringExtra("id");
			waitDialog.show();
			// Sends the "id" extra with the fix's coordinates, longitude before latitude.
			OrderBo.anchorDetail(userId,longitude,latitude,new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {
                    if(result.isSuccess()){
                        target = result.getObj(Target.class);
						//坡片墙
						String allPicUrl = target.getPhotoAlbum();
						// For example "a.jpg;b.jpg" adds two entries to picList.
						String[] oneArray = allPicUrl.split(";");
						Collections.addAll(picList, oneArray);
						distanceTv.setText(target.getDistance()/1000+"km");
						GeekBitmap.display(mActivity, head, target.getAvatarUrl());
						nameTv.setText(target.getNickName());
						// The evaluations come from the launching intent, not from the response.
						// With one to four entries the unused slots are hidden; with null, zero or
						// more than four entries all four views keep their layout text.
						List<Target.ConfirmFormList.EvaluateList> evaluateList = (List<Target.ConfirmFormList.EvaluateList>) getIntent().getSerializableExtra("evaluateList");
						if (evaluateList != null){
							if (evaluateList.size() == 1){
								eva1.setText(evaluateList.get(0).getContent());
								eva2.setVisibility(View.INVISIBLE);
								eva3.setVisibility(View.INVISIBLE);
								eva4.setVisibility(View.INVISIBLE);
							} else if (evaluateList.size() == 2){
								eva1.setText(evaluateList.get(0).getContent());
								eva2.setText(evaluateList.get(1).getContent());
								eva3.setVisibility(View.INVISIBLE);
								eva4.setVisibility(View.INVISIBLE);
							} else if (evaluateList.size() == 3){
								eva1.setText(evaluateList.get(0).getContent());
								eva2.setText(evaluateList.get(1).getContent());
								eva3.setText(evaluateList.get(2).getContent());
								eva4.setVisibility(View.INVISIBLE);
							} else if (evaluateList.size() == 4){
								eva1.setText(evaluateList.get(0).getContent());
								eva2.setText(evaluateList.get(1).getContent());
								eva3.setText(evaluateList.get(2).getContent());
								eva4.setText(evaluateList.get(3).getContent());
							}
						}
						countTv.setText("出约"+target.getOrderNumber()+"单");
						markTv.setText(target.getScore());
						// Made an indicator so the user cannot change the displayed score; the
						// score string must parse as a float.
						ratingBar.setIsIndicator(true);
						ratingBar.setRating(Float.valueOf(target.getScore()));
						playVoice();
						//星座
						if(target.getConstellation().equals("pisces")){
							zodiacTv.setText("双鱼座");
						}else if(target.getConstellation().equals("aries")){
							zodiacTv.setText("白羊座");
						}else if(target.getConstellation().equals("taurus")){
							zodiacTv.setText("金牛座");
						}else if(target.getConstellation().equals("gemini")){
							zodiacTv.setText("双子座");
						}else if(target.getConstellation().equals("cancer")){
							zodiacTv.setText("巨蟹座");
						}else if(target.getConstellation().equals("leo")){
							zodiacTv.setText("狮子座");
						}else if(target.getConstellation().equals("virgo")){
							zodiacTv.setText("处女座");
						}else if(target.getConstellation().equals("libra")){
							zodiacTv.setText("天秤座");
						}else if(target.getConstellation().equals("scorpio")){
							zodiacTv.setText("天蝎座");
						}else if(target.getConstellation().equals("sagittarius")){
							zodiacTv.setText("射手座");
						}else if(target.getConstellation().equals("capricorn")){
							zodiacTv.setText("摩羯座");
						}else if(target.getConstellation().equals("aquarius")){
							zodiacTv.setText("水瓶座");
						}
						//兴趣
						initInterestLayout();
						//身份
						if(target.getProfession().equals("student")){
							professionTv.setText("学生");
						}else if(target.getProfession().equals("onlinecelebrity")){
							professionTv.setText("网红");
						}else if(target.getProfession().equals("workingwomen")){
							professionTv.setText("在职女性");
						}else if(target.getProfession().equals("stars")){
							professionTv.setText("明星");
						}
						//技能
						List<Target.AnchorSpecialtyList> anchorSpecialtyList = target.getAnchorSpecialtyList();
						String skill = "";
						// Each known key adds its label plus "/", and unknown keys are skipped;
						// for example "aboumeal" then "aboumovie" builds "约吃饭/约电影/", which the
						// next step trims to "约吃饭/约电影".
						for (int i = 0;i<anchorSpecialtyList.size();i++){
							if (anchorSpecialtyList.get(i).getContent().equals("aboumeal")){
								skill = skill+"约吃饭"+"/";
							} else if (anchorSpecialtyList.get(i).getContent().equals("aboutea")){
								skill = skill+"约喝茶"+"/";
							} else if (anchorSpecialtyList.get(i).getContent().equals("aboucoffee")){
								skill = skill+"约咖啡"+"/";
							} else if (anchorSpecialtyList.get(i).getContent().equals("abousing")){
								skill = skill+"约KTV"+"/";
							} else if (anchorSpecialtyList.get(i).getContent().equals("aboumovie")){
								skill = skill+"约电影"+"/";
							}
						}
						// drop the trailing separator, if any
						String subSkill = skill.isEmpty() ? skill : skill.substring(0,skill.length()-1);
						talentTv.setText(subSkill);
						//坡片墙
						initBanner(picList);
                    }else{
                        result.printErrorMsg();
                    }
                    waitDialog.dismiss();
                }
            });
		}
		
	}
	
	/**
	 * Prepares the recording in the background and wires the play button, completion and seek bar
	 * to it. Until it is prepared (never, when it can't be loaded) play and seek do nothing.
	 */
	private void playVoice(){
		// A new player is made each time a detail load succeeds.
		mPlayer = new MediaPlayer();
		try {
			mPlayer.setDataSource("http://media.example/"+target.getRecordUrl());
			mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mediaPlayer) {
					isPrepared = true;
					// Max is the duration in milliseconds, the same unit as the polled position
					// and the seekTo argument.
					seekBar.setMax(mPlayer.getDuration());
					// Polling starts as soon as the player is prepared, before the user presses
					// play, because isStop is still false.
					thread = new Thread(new SeekBarThread());
					thread.start();
				}
			});
			mPlayer.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		playIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mPlayer!=null && isPrepared) {
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
						playIv.setImageResource(R.mipmap.ic_media_play);
					} else {
						// Completion set isStop and ended the previous poller, so a new one is
						// started; after a plain pause the old poller is still running and none is
						// added.
						if (isStop){
							thread = new Thread(new SeekBarThread());
							thread.start();
						}
						isStop = false;
						mPlayer.start();
						playIv.setImageResource(R.mipmap.ic_media_pause);
					}
				}
			}
		});
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				playIv.setImageResource(R.mipmap.ic_media_play);
				seekBar.setProgress(0);
				// Ends the poll loop; the next play press starts a new poller.
				isStop = true;
			}
		});
		if (isPrepared) {
			seekBar.setMax(mPlayer.getDuration());
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (isPrepared) {
					// Seeks only when the thumb is released, not on each change while dragging.
					mPlayer.seekTo(seekBar.getProgress());
				}
			}
		});
	}

	/**
	 * Copies the player's position into the seek bar every 100 ms until isStop is set or mPlayer
	 * is null.
	 */
	private class SeekBarThread implements Runnable {
		@Override
		public void run() {
			while (mPlayer != null&&!isStop) {
				seekBar.setProgress(mPlayer.getCurrentPosition());
				try {
					// An interrupt from onDestroy wakes this sleep; the exception is caught and
					// the loop condition then sees isStop and exits.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void initInterestLayout(){
		List<Target.InterestList> interestList = target.getInterestList();
		// Cleared first so a repeated call does not add a second copy of the tags.
		interestLayout.removeAllViews();
		if(interestList != null && interestList.size() > 0){
			int size = interestList.size();
			for(int j = 0; j < size; j++){
				// This local named target hides the field of the same name inside the loop.
				Target.InterestList target = interestList.get(j);
				View view = mInflater.inflate(R.layout.item_interest, null);
				TextView nameTv = (TextView) view.findViewById(R.id.name);
				nameTv.setText(target.getContent());
				interestLayout.addView(view);
			}
		}
	}
	
	/**
	 * Later fixes still update the stored coordinates, but only the first one triggers initData.
	 */
	private boolean isFirst = true;
	private AMapLocationListener locationListener=new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
			if (aMapLocation != null) {
				// A non-zero error code is only logged, so no profile request is made until a fix
				// succeeds.
				if (aMapLocation.getErrorCode() == 0) {
					//可在其中解析amapLocation获取相应内容。
					myLocation = aMapLocation;
					LatLng myLatLng=new LatLng(aMapLocation.getLatitude(),aMapLocation.getLongitude());
					longitude = aMapLocation.getLongitude();
					latitude = aMapLocation.getLatitude();
					if(isFirst){
						isFirst = false;
						initData();
					}
				}else {
					//定位失败
					PrintUtil.log("AmapError","location Error, ErrCode:"
							+ aMapLocation.getErrorCode() + ", errInfo:"
							+ aMapLocation.getErrorInfo());
				}
			}
		}
	};

	private void initBanner(List<String> picList){
		// With no photos the banner is never started or given a click listener.
		if(picList == null || picList.size()<1){
			return;
		}else{
			banner.setImages(picList);
			banner.setIndicatorGravity(6 | 1);
			banner.setImageLoader(new GlideImageLoader());
			banner.setOnBannerListener(bannerListener);
			//start
			banner.start();
		}
	}
	
	private OnBannerListener bannerListener = new OnBannerListener(){
		@Override
		public void OnBannerClick(int position) {
			Intent intent = new Intent(mActivity, ImagePageActivity.class);
			intent.putExtra("type", "net");
			intent.putExtra("name", target.getNickName());
			intent.putExtra("INDEX", 0);
			// The viewer receives every photo URL in one comma-joined string.
			intent.putExtra("PICLIST", listToString(picList,','));
			startActivity(intent);
		}
	};
	
	/**
	 * Appends each item followed by the separator, then cuts the last character: ["a","b"] builds
	 * "a,b," and returns "a,b". Callers pass a non-empty list, because the banner that calls it is
	 * only set up when picList has entries.
	 */
	public String listToString(List list, char separator) {
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < list.size(); i++) {
	        sb.append(list.get(i)).append(separator);
	    }
	    return sb.toString().substring(0, sb.toString().length() - 1);
	}
	
	/**
	 * 初始化定位
	 */
	private void initLocation(){
		mlocationClient = new AMapLocationClient(mActivity);
		AMapLocationClientOption mLocationOption = new AMapLocationClientOption();
		//设置定位监听
		mlocationClient.setLocationListener(locationListener);
		//设置为高精度定位模式
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		//设置定位参数
		mlocationClient.setLocationOption(mLocationOption);
		// Fixes arrive at locationListener, which starts the profile load.
		mlocationClient.startLocation();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops location updates, so the listener no longer changes the coordinates.
		mlocationClient.onDestroy();
		// Setting the flag and waiting for the progress loop to end keeps it off the player once
		// it is stopped and released.
		isStop = true;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (mPlayer!=null) {
			// The player is stopped only after preparation has finished; release runs in every
			// case.
			if (isPrepared) {
				mPlayer.stop();
			}
			mPlayer.release();
		}
	}
}
