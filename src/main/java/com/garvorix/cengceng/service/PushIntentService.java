/*
 * Handles push SDK callbacks: the assigned client id is logged and cached, and each transmitted
 * message is acknowledged, decoded from JSON into a string map and passed to executeMessage.
 * executeMessage uses orderState, and whether UserCache reports the "user" type, to pick the
 * activity a notification tap opens, add its extras and send in-app broadcasts by action name.
 * createNotifycation then posts an auto-cancelling notification that carries that PendingIntent
 * and the payload's message text.
 */
package com.garvorix.cengceng.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;
import com.alranex.android.geek.cache.StringCache;
import com.alranex.android.geek.utils.JSONUtil;
import com.alranex.android.geek.utils.PrintUtil;
import com.garvorix.cengceng.R;
import com.garvorix.cengceng.cache.UserCache;
import com.garvorix.cengceng.control.main.DateActivity;
import com.garvorix.cengceng.control.main.MainActivity;
import com.garvorix.cengceng.control.main_job.JobMainActivity;
import com.garvorix.cengceng.control.order.TargetActivity;

import java.util.Map;

public class PushIntentService extends GTIntentService {
	/**
	 * StringCache key that onReceiveClientId writes the client id under.
	 */
	public static final String CLIENTID = "CLIENTID";

    @Override
    public void onReceiveServicePid(Context context, int pid) {
    }

    @Override
    public void onReceiveClientId(Context context, String clientid) {
    	PrintUtil.log("clientid:"  + clientid);
    	StringCache.put(CLIENTID, clientid);
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // Only taskid and messageid feed the receipt below; the other fields are read just for the
        // log line.
        String appid = msg.getAppid();
        String taskid = msg.getTaskId();
        String messageid = msg.getMessageId();
        byte[] payload = msg.getPayload();
        String pkg = msg.getPkgName();
        String cid = msg.getClientId();

        // 第三方回执调用接口
        boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
        PrintUtil.log("GTIntentService", "call sendFeedbackMessage = " + (result ? "success" : "failed"));

        PrintUtil.log("GTIntentService", "onReceiveMessageData -> " + "appid = " + appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid + "\npkg = " + pkg
                + "\ncid = " + cid);

        // Decoded with the platform default charset; orderState, orderNo, message and id are later
        // read from the resulting map.
        String data = new String(payload);
        PrintUtil.log("GTIntentService", "receiver payload = " + data);
        Map<String, String> dataMap = JSONUtil.getMapStr(data);
        executeMessage(context, dataMap);
    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
    }
    
    /**
     * For example, a "user" account with orderState "haveorder" gets TargetActivity with orderNo,
     * plus a "jump" broadcast carrying the same orderNo. If orderState matches no case, mainIntent
     * gets no target class but the notification is still posted.
     */
    private void executeMessage(Context context, Map<String, String> data) {
    	Intent mainIntent = new Intent();
    	String type = data.get("orderState");
		if (UserCache.getType().equals("user")) {
			/*连接主播*/
			if ("haveorder".equals(type)){
				mainIntent.setClass(context, TargetActivity.class);
				mainIntent.putExtra("orderNo", data.get("orderNo"));
				Intent intent = new Intent("jump");
				intent.putExtra("orderNo", data.get("orderNo"));
				sendBroadcast(intent);
			}
			
			/*订单进入预约*/
			if ("rendezvousing".equals(type)){
				mainIntent.setClass(context, MainActivity.class);
				sendBroadcast(new Intent("refresh"));
			}
			
			/*预约完成*/
			if ("rendezvousfinish".equals(type)){
				mainIntent.setClass(context, MainActivity.class);
				sendBroadcast(new Intent("refresh"));
			}
			
			if ("orderfinish".equals(type)){
				mainIntent.setClass(context, DateActivity.class);
			}
			
			if ("ordercancel".equals(type)){
				/*订单取消*/
				mainIntent.setClass(context, MainActivity.class);
				sendBroadcast(new Intent("refresh"));
			}
		}else {
			/*订单创建成功*/
			if ("createOrder".equals(type)){
				// The index extra is 0 for createOrder, 11 for hasorder, 12 for both evaluate
				// states and 13 for ordercancel.
				mainIntent.setClass(context, JobMainActivity.class);
				sendBroadcast(new Intent("create"));
				mainIntent.putExtra("index", 0);
			}
			
			if ("hasorder".equals(type)){
				mainIntent.setClass(context, JobMainActivity.class);
				sendBroadcast(new Intent("jumpDate"));
				mainIntent.putExtra("index", 11);
			}
			
			if ("userevaluate".equals(type)){
				mainIntent.setClass(context, JobMainActivity.class);
				mainIntent.putExtra("index", 12);
			}
			
			if ("anchorevaluate".equals(type)){
				mainIntent.setClass(context, JobMainActivity.class);
				mainIntent.putExtra("index", 12);
				Intent intent = new Intent("toEvaluate");
				intent.putExtra("orderNo", data.get("orderNo"));
				sendBroadcast(intent);
			}
			
			// ordercancel also appears in the user branch, where it opens MainActivity and
			// broadcasts "refresh" instead.
			if ("ordercancel".equals(type)){
				/*订单取消*/
				mainIntent.setClass(context, JobMainActivity.class);
				sendBroadcast(new Intent("cancel"));
				mainIntent.putExtra("index", 13);
			}
		}
		// NEW_TASK is needed to start an activity from a service context.
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK  
		        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
		        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);  
		// Request code 0 with FLAG_CANCEL_CURRENT cancels the PendingIntent of any earlier push,
		// so only the newest extras are delivered.
		final PendingIntent pendingIntent = PendingIntent  
		        .getActivity(context, 0, mainIntent,  
		                PendingIntent.FLAG_CANCEL_CURRENT);  
		createNotifycation(context, data, pendingIntent);
	}

	private void createNotifycation(Context context, Map<String, String> data, PendingIntent pendingIntent) {
		String id = data.get("id");
		
		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);
		mBuilder.setContentTitle("蹭蹭消息");
		mBuilder.setContentText(data.get("message"));
		mBuilder.setAutoCancel(true);
		mBuilder.setWhen(System.currentTimeMillis());
		mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setContentIntent(pendingIntent);
		// The id is 0 when the payload's id is missing or empty and 1 otherwise; a new post with
		// the same id replaces the one shown, so this method keeps at most two visible.
		manager.notify(TextUtils.isEmpty(id) ? 0 : 1, mBuilder.build());
	}
}
