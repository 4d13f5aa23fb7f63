/*
 * Records a voice clip of up to about fifteen seconds while the record button is held, uploads it,
 * saves the uploaded path to the profile, and plays back the current clip. Once record-audio
 * permission is granted, initRecord installs the press-and-hold handler and calls playVoice, which
 * loads the clip from the intent's url extra or, after an upload, from the new path. A
 * once-per-second runnable on the main handler counts up and auto-stops at fifteen. It shares the
 * close state with finger-up so each press is uploaded once. A background thread copies the player
 * position into the seek bar until isStop is set, and callers set isStop and join that thread
 * before releasing the player.
 */
package com.garvorix.cengceng.control.mine_job;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.sdk.android.oss.internal.OSSAsyncTask;
import com.czt.mp3recorder.MP3Recorder;
import com.eldetec.android.oss.OSSUpload;
import com.alranex.android.geek.dialog.WaitDialog;
import com.alranex.android.geek.http.Result;
import com.alranex.android.geek.utils.PrintUtil;
import com.alranex.android.geek.view.FindViewById;
import com.garvorix.cengceng.BaseActivity;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.bo.NewResultCallBack;
import com.garvorix.cengceng.bo.UserBo;
import com.garvorix.cengceng.view.RadarView;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RationaleListener;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * des:录音
 */
public class RecordingActivity extends BaseActivity {

    @FindViewById(id = R.id.play)
    private ImageView playIv;

    @FindViewById(id = R.id.countDown)
    private TextView countDown;

    @FindViewById(id = R.id.progress)
    private SeekBar seekBar;

    @FindViewById(id = R.id.record)
    private ImageView record;

    @FindViewById(id = R.id.count_recording)
    private TextView countRecordTv;

    @FindViewById(id = R.id.radar)
    private RadarView radarView;

    @FindViewById(id = R.id.record_countDown)
    private TextView recordCountDown;//录音倒计时

    /**
     * Created by playVoice; the previous one is released on each reload and in onDestroy.
     */
    private MediaPlayer mPlayer = null;

    /**
     * Non-null only from a successful start on press until the stop on finger-up, auto-stop or
     * onDestroy.
     */
    private MP3Recorder mRecorder = null;

    private WaitDialog waitDialog;

    /**
     * Fixed path on external storage, set in initRecord; each press overwrites it and the upload
     * reads from it.
     */
    private String FileName = null;

    /**
     * Last polling thread started by onPrepared or by the play button; joinSeekBarThread waits on
     * this one.
     */
    private Thread thread;

    /**
     * 是否下次重新播放
     */
    private volatile boolean isStop;

    /**
     * 用户第二次录音之后重现播放
     */
    private int flag = 1;

    /**
     * Path from the launching intent's url extra, played while flag is 1.
     */
    private String recordUrl;

    /**
     * Path returned by the last successful upload, played once flag is 2.
     */
    private String updateUrl;

    /**
     * 录音时长
     */
    private int Count;

    /**
     * 防止指定时间内手松开导致多次调用录音文件发送到后台
     */
    private int close = -1;

    /**
     * Created on the main thread and drives the per-second recording runnable; onDestroy removes
     * all its callbacks.
     */
    private Handler handler = new Handler();

    /**
     * 录音倒计时
     */
    private CountDownTime countDownTime;

    /**
     * Pending recording upload, cancelled in onDestroy.
     */
    private OSSAsyncTask task;

    /**
     * Recording and playback are wired only after the permission callback reports a grant, not
     * here.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);
        //上传语音的sdk初始化
        OSSUpload.getUpload().init(mActivity, "https://api.voice-app.example/common/alioss/distribute_token.htm");
        Typeface typeface = Typeface.createFromAsset(getAssets(),"fonnts/futura.ttf");//接受字体路径
        countRecordTv.setTypeface(typeface);
        // 16000 ms with 1000 ms ticks, so the remaining-time label runs down from about 15
        // alongside the auto-stop at Count 15.
        countDownTime = new CountDownTime(16000, 1000);
        waitDialog = new WaitDialog(mActivity);
        // Request code 11 is the same code the settings dialog in onFailed uses.
        AndPermission.with(mActivity)
                .requestCode(11)
                .permission(Manifest.permission.RECORD_AUDIO)
                .callback(listener)
                .rationale(rationaleListener)
                .start();
    }

    /**
     * On a grant, sets up recording and playback. On a permanent denial, offers a settings dialog
     * whose cancel button closes the screen. Any other denial does nothing more.
     */
    private PermissionListener listener = new PermissionListener() {
        @Override
        public void onSucceed(int requestCode, @NonNull List<String> grantPermissions) {
            initRecord();
        }

        @Override
        public void onFailed(int requestCode, @NonNull List<String> deniedPermissions) {
            // 用户否勾选了不再提示并且拒绝了权限，那么提示用户到设置中授权。
            if (AndPermission.hasAlwaysDeniedPermission(mActivity, deniedPermissions)) {
                // 用自定义的提示语。
                AndPermission.defaultSettingDialog(mActivity, 11)
                        .setTitle("录音权限申请失败")
                        .setMessage("拒绝了权限无法录音")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setPositiveButton("好，去设置")
                        .show();
            }
        }
    };

    /**
     * Rather than showing a rationale, issues the same request again, this time without a
     * rationale listener attached.
     */
    private RationaleListener rationaleListener = new RationaleListener() {
        @Override
        public void showRequestPermissionRationale(int requestCode, Rationale rationale) {
            PrintUtil.log("重新获取权限");
            AndPermission.with(mActivity)
                    .requestCode(11)
                    .permission(Manifest.permission.RECORD_AUDIO)
                    .callback(listener)
                    .start();
        }
    };

    /**
     * Resets playback to the intent path, fixes the output file, installs the press-and-hold
     * handler and loads the player.
     */
    private void initRecord(){

        flag = 1;
        FileName = Environment.getExternalStorageDirectory()+"/cengceng.mp3";
        record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        // close is -1 before any press (or when the recorder could not start), 0
                        // while recording, and 1 once recording has stopped and the upload has
                        // started. Both the auto stop and finger-up check it, so each press
                        // uploads once.
                        close = 0;
                        recordCountDown.setVisibility(View.VISIBLE);
                        countDownTime.start();
                        radarView.startRippleAnimation();
                        // A new recorder per press, writing over the same file each time.
                        mRecorder = new MP3Recorder( new File(FileName));
                        try {
                            mRecorder.start();
                        }catch (IOException e){
                            PrintUtil.log("error:prepare() failed");
                            // Nothing is recorded: the press ends here, and finger-up finds no
                            // recording to stop or upload.
                            close = -1;
                            mRecorder = null;
                            recordCountDown.setVisibility(View.INVISIBLE);
                            countDownTime.cancel();
                            radarView.stopRippleAnimation();
                            PrintUtil.toastMakeText("录音失败");
                            break;
                        }
                        // The first runnable pass below runs at once and raises Count to 1, so a
                        // finger-up right after a successful start already sees it above zero.
                        Count = 0;
                        // Runs on the main thread once per second until close is 1. It updates the
                        // elapsed label and, when Count reaches 15, stops and uploads just as
                        // finger-up would. Example: press at 0 s shows 00:00. At 15 s Count is 15,
                        // so the upload starts and 00:15 is shown. One more pass is still posted,
                        // and it exits because close is now 1.
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                if (close != 1){
                                    if (Count == 15){
                                        close = 1;
                                        recordCountDown.setVisibility(View.INVISIBLE);
                                        countDownTime.cancel();
                                        radarView.stopRippleAnimation();
                                        mRecorder.stop();
                                        mRecorder = null;
                                        waitDialog.show();
                                        task = OSSUpload.getUpload().request("cengceng/record", FileName, ossUploadCallback);
                                    }
                                    countRecordTv.setText(showTimeCount(Count));
                                    handler.postDelayed(this, 1000);
                                    Count++;
                                }
                            }
                        };
                       runnable.run();
                        break;
                    case MotionEvent.ACTION_UP:
                        // After an auto-stop close is 1, and after a failed start it is -1, so in
                        // neither case is the file uploaded a second time.
                        if (Count > 0 && close == 0){
                            close = 1;
                            recordCountDown.setVisibility(View.INVISIBLE);
                            countDownTime.cancel();
                            radarView.stopRippleAnimation();
                            mRecorder.stop();
                            mRecorder = null;
                            waitDialog.show();
                            task = OSSUpload.getUpload().request("cengceng/record", FileName, ossUploadCallback);
                        }
                        break;
                }
                // Returning true for every event keeps this view receiving the finger-up for its
                // press.
                return true;
            }
        });
        playVoice();
    }

    /**
     * 录音倒计时
     */
    private class CountDownTime extends CountDownTimer{

        private int second = 0;

        public CountDownTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The cast applies before the division; e.g. 9400 ms left gives 9 and the text 剩余
            // 00:09.
            second = (int) millisUntilFinished/1000;
            if (second < 10){
                recordCountDown.setText("剩余 00:0"+second);
            }else{
                recordCountDown.setText("剩余 00:"+second);
            }
        }

        @Override
        public void onFinish() {
        }
    }

    /**
     * 秒数转换为时间
     */
    public String showTimeCount(long time) {

        String timeCount;
        String strtime = null;

        if(time<=60){

            strtime = "00:";
            if(time < 10){
                timeCount = strtime+"0"+String.valueOf(time);
            }else{
                timeCount = strtime+String.valueOf(time);
            }

        }else{

            timeCount = (time%60 <10 ? strtime+"0"+String.valueOf(time): strtime+String.valueOf(time))+":"+(time/60 <10 ? strtime+"0"+String.valueOf(time): strtime+String.valueOf(time));

        }
        return timeCount;
    }

    /**
     * Loads the current clip into a fresh player: the uploaded path when flag is 2, otherwise the
     * intent path. Preparation is asynchronous, and onPrepared sets the seek range and duration
     * label and starts polling. The play, completion and seek listeners are installed again on
     * each call.
     */
    private void playVoice() {

        // A player loaded before is released once its polling thread has ended; the new one is
        // polled afresh.
        if (null != mPlayer){
            isStop = true;
            joinSeekBarThread();
            mPlayer.release();
            isStop = false;
        }
        mPlayer = new MediaPlayer();

        try {
            // The extra is read on every load; when it is absent, the earlier recordUrl is kept.
            if (getIntent().getStringExtra("url") !=null){
                recordUrl = getIntent().getStringExtra("url");
            }

            if (flag == 2){
                mPlayer.setDataSource("http://media-bucket.example/" + updateUrl);
            }else {
                mPlayer.setDataSource("http://media-bucket.example/" + recordUrl);
            }
            mPlayer.prepareAsync();

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {

                    seekBar.setMax(mPlayer.getDuration());
                    // Duration is in milliseconds and is divided down to whole seconds; e.g. 12500
                    // ms shows 12″.
                    countDown.setText(mPlayer.getDuration()/1000 + "″");
                    PrintUtil.log("media+++-->" + mPlayer.getDuration() + "″");
                    thread = new Thread(new SeekBarThread());
                    thread.start();

                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }

        playIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mPlayer){
                    if (mPlayer.isPlaying()){
                        mPlayer.pause();
                        playIv.setImageResource(R.mipmap.ic_media_play);
                    }else{
                        // isStop is true after playback completes, when the polling loop has
                        // already exited, so a new polling thread is started before playing again.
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
            public void onCompletion(MediaPlayer mp) {
                playIv.setImageResource(R.mipmap.ic_media_play);
                // Setting isStop ends the polling loop and makes the next play press start a new
                // one.
                seekBar.setProgress(0);
                isStop = true;
            }
        });

        // onPrepared sets the maximum again once the real duration is known.
        seekBar.setMax(mPlayer.getDuration());
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks only when the drag ends; the bar range and progress are in milliseconds,
                // like the player position.
                int progress = seekBar.getProgress();
                mPlayer.seekTo(progress);
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set so the polling loop exits; the player is released only once the loop has ended.
        isStop = true;
        joinSeekBarThread();
        if (null != mPlayer){
            // Released only after joinSeekBarThread, so the polling loop no longer reads the
            // player.
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        // A recording or an upload still running ends with the screen.
        handler.removeCallbacksAndMessages(null);
        countDownTime.cancel();
        if (null != mRecorder){
            mRecorder.stop();
            mRecorder = null;
        }
        if (null != task){
            task.cancel();
        }
        waitDialog.dismiss();

    }

    /**
     * Progress is ignored here; only the wait dialog shows that an upload is running.
     */
    private OSSUpload.OnOSSUploadCallback ossUploadCallback=new OSSUpload.OnOSSUploadCallback() {
        @Override
        public void onProgress(long currentSize, long totalSize, final int pct) {
        }
        @Override
        public void onSuccess(String fileUrl) {
            // Stored and flag set to 2 before the profile call, so any later playVoice loads the
            // uploaded clip.
            updateUrl = fileUrl;
            flag = 2;
            // Saves the uploaded file URL to the profile; only the eighth argument is given. The
            // wait dialog is dismissed either way; the player is reloaded only when this call
            // succeeds.
            UserBo.updateAnchorInfo(null, null, null, null,
                    null, null, null, fileUrl, new NewResultCallBack() {
                @Override
                public void onResultSuccess(int what, Result result) {

                    if (result.isSuccess()) {
                        waitDialog.dismiss();
                        PrintUtil.toastMakeText("语音上传成功");
                        // Releases the old player and loads the uploaded clip; the elapsed label
                        // returns to 00:00 for the next press.
                        playVoice();
                        countRecordTv.setText("00:00");
                    }else {
                        waitDialog.dismiss();
                        result.printErrorMsg();
                    }
                }
            });
        }

        @Override
        public void onFailure() {
            // Nothing is retried; the user has to hold the button and record again.
            PrintUtil.toastMakeText("语音上传失败,请重新录制语音");
            waitDialog.dismiss();
        }
    };

    /**
     * Waits for the polling thread to end once isStop is set, so that the player is never released
     * under it.
     */
    private void joinSeekBarThread() {
        if (null != thread){
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs off the main thread and copies the player position into the seek bar every 100 ms while
     * mPlayer is set and isStop is false.
     */
    private class SeekBarThread implements Runnable{

        @Override
        public void run() {
            while(null != mPlayer && !isStop){
                seekBar.setProgress(mPlayer.getCurrentPosition());
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
