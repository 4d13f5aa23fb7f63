/*
 * Downloads an update package from the start intent's "URL" extra into a fixed folder on external
 * storage, then opens the system installer on it. A single ongoing notification with id 1001 is
 * posted when the download begins. Each progress callback redraws it, and it is cancelled on
 * failure or once the installer is launched. The service stops itself when storage is not mounted,
 * when the download fails, or after the installer is launched.
 */
package com.garvorix.cengceng.dialog;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import com.alranex.android.geek.utils.JSONUtil;
import com.alranex.android.geek.utils.PrintUtil;
import com.garvorix.cengceng.R;
import com.yanzhenjie.nohttp.Headers;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.RequestMethod;
import com.yanzhenjie.nohttp.download.DownloadListener;
import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;

import java.io.File;

public class UpdateService extends Service {
	private NotificationManager manager;
	private NotificationCompat.Builder builder;
	private Notification notification;
	private RemoteViews rViews;
	/**
	 * Evaluated once when the class loads; the download folder is created from it and the APK is
	 * saved inside it.
	 */
	public static final String FILEPATH = Environment.getExternalStorageDirectory() + "/cengceng/";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart after the process died brings no intent and so no address: nothing to download.
		if (intent == null) {
			this.stopSelf();
			return START_NOT_STICKY;
		}
		String downloadURL = intent.getStringExtra("URL");
		this.startUpdateAPP(downloadURL);
		// The base Service returns a sticky start mode, so a restart can arrive with a null
		// intent, which the check above handles.
		return super.onStartCommand(intent, flags, startId);
	}

	public void startUpdateAPP(final String downloadURL) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED. Any other storage state shows a
		// toast and stops the service before any notification is posted.
		if (!"mounted".equals(Environment.getExternalStorageState())) {
			PrintUtil.toastMakeText("没有安装存储卡，无法下载更新");
			this.stopSelf();
		} else {
			this.manager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
			final String title = "下载" + this.getString(R.string.app_name);
			rViews = new RemoteViews(this.getPackageName(), R.layout.view_updateversion);
			rViews.setImageViewResource(R.id.logo,R.mipmap.ic_launcher);
			rViews.setTextViewText(R.id.title,title);

			android.content.Intent sendIntent = new android.content.Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, sendIntent, 0);
			this.builder = new NotificationCompat.Builder(this);
			this.builder.setContentIntent(pendingIntent);
			this.builder.setSmallIcon(R.mipmap.ic_launcher);
			this.builder.setContentTitle(title);
			this.builder.setContentText(title);
			this.builder.setTicker(title);
			notification = this.builder.build();
			notification.contentView = rViews;
			// FLAG_ONGOING_EVENT keeps the notification from being swiped away during the
			// download. Every later notify and cancel uses the same id 1001, so each call updates
			// this one notification.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			manager.notify(1001, notification);

			File file = new File(FILEPATH);
			if (!file.exists()) {
				file.mkdirs();
			}

			// A new queue is created on every start. The request always saves as cengceng.apk in
			// FILEPATH and is queued with what 0.
			DownloadQueue downloadQueue = NoHttp.newDownloadQueue();
			DownloadRequest downloadRequest = NoHttp.createDownloadRequest(downloadURL, RequestMethod.GET, FILEPATH,
					"cengceng.apk", false, true);
			downloadQueue.add(0, downloadRequest, new DownloadListener() {
				@Override
				public void onDownloadError(int what, Exception exception) {
					PrintUtil.log("exception:" + JSONUtil.toString(exception));
					PrintUtil.toastMakeText("下载失败");
					// On failure the progress notification is removed and the service stops, so a
					// retry needs a new start.
					UpdateService.this.manager.cancel(1001);
					UpdateService.this.stopSelf();
				}

				@Override
				public void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount) {
					PrintUtil.log("开始下载");
				}

				@Override
				public void onProgress(int what, int progress, long fileCount, long speed) {
					PrintUtil.log("下载进度：" + progress);
					// progress is treated as a percentage of a maximum of 100. For progress 42,
					// the bar shows 42 of 100 and the text ends in "42%". The same RemoteViews
					// object is changed and reposted each time.
					rViews.setProgressBar(R.id.upadte_bar, 100, progress, false);
					rViews.setTextViewText(R.id.update_progress, "下载 " + progress+"%");
					notification.contentView =rViews;
					notification.flags = Notification.FLAG_ONGOING_EVENT;
					manager.notify(1001, notification);
				}

				@Override
				public void onFinish(int what,final String filePath) {
					rViews.setProgressBar(R.id.upadte_bar, 100, 100, false);
					rViews.setTextViewText(R.id.update_progress, "下载完成");
					notification.contentView = rViews;
					manager.notify(1001, notification);
					// Waits one second after showing the completed state, then launches the
					// installer, cancels the notification and stops the service.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							Intent intent = new Intent();
							intent.setAction(Intent.ACTION_VIEW);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Newer Android versions need a content URI from the FileProvider instead of a file URI
							if (Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
								// The authority must match a FileProvider declared as the package
								// name plus ".provider", or getUriForFile throws. The read flag
								// lets the installer open the content URI.
								Uri contentUri = FileProvider.getUriForFile(UpdateService.this.getApplicationContext(), getApplicationInfo().packageName + ".provider", new File(filePath));
								grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
								intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
							}else{
								intent.setDataAndType(Uri.fromFile(new File(filePath)),
									"application/vnd.android.package-archive");
							}
							UpdateService.this.startActivity(intent);
							UpdateService.this.manager.cancel(1001);
							UpdateService.this.stopSelf();
						}
					}, 1000L);
				}

				@Override
				public void onCancel(int what) {

				}
			});
		}
	}

}
