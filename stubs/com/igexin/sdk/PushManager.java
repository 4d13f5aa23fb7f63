// Stand-in for the Getui push SDK (not available): keeps a generated client id and hands it, and test pushes (deliverPayload), to the registered GTIntentService.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.igexin.sdk.message.GTTransmitMessage;

import java.nio.charset.Charset;
import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Class<? extends GTIntentService> serviceClass;
    private String clientId;
    /** The client id is handed to the service once per initialize, as the SDK does on each start. */
    private boolean clientIdDue;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** Creates (once per install) and stores the client id; pushServiceClass is not needed here. */
    public synchronized void initialize(Context context, Class<?> pushServiceClass) {
        // The id is a random UUID kept in the app's own preferences, so clearing app data yields a
        // new one; the SDK's client id is assigned by Getui's servers.
        SharedPreferences prefs = context.getSharedPreferences("getui_stand_in", Context.MODE_PRIVATE);
        clientId = prefs.getString("clientId", null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientId", clientId).apply();
        }
        clientIdDue = true;
        deliverClientId(context);
    }

    public synchronized void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        this.serviceClass = serviceClass;
        deliverClientId(context);
    }

    /** Receipt for a delivered message; there is no server to tell, so it always succeeds. */
    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        return true;
    }

    /** Test hook: a pass-through push with this payload (UTF-8) reaches the registered service. */
    public synchronized void deliverPayload(Context context, String payload) {
        if (serviceClass == null) {
            throw new IllegalStateException("no push intent service registered");
        }
        GTTransmitMessage message = new GTTransmitMessage(appId(context), UUID.randomUUID().toString(),
                UUID.randomUUID().toString(), payload.getBytes(Charset.forName("UTF-8")), context.getPackageName(), clientId);
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(GTIntentService.EXTRA_KIND, GTIntentService.KIND_PAYLOAD);
        intent.putExtra(GTIntentService.EXTRA_MESSAGE, message);
        context.startService(intent);
    }

    private void deliverClientId(Context context) {
        if (serviceClass == null || !clientIdDue) {
            return;
        }
        clientIdDue = false;
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(GTIntentService.EXTRA_KIND, GTIntentService.KIND_CLIENT_ID);
        intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId);
        context.startService(intent);
    }

    /** The Getui app id from the manifest meta-data PUSH_APPID, null when absent. */
    private static String appId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("PUSH_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
