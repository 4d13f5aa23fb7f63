// Stand-in for the Alipay SDK (billing, not available): answers "cancelled" unless a test called setTestPaid(true).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static volatile boolean testPaid;
    private static volatile String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    /** Test hook: whether later payments succeed (9000) instead of being cancelled by the user (6001). */
    public static void setTestPaid(boolean paid) {
        testPaid = paid;
    }

    /** Test hook: the order string of the latest pay() call. */
    public static String getLastOrderInfo() {
        return lastOrderInfo;
    }

    /** Blocking in the real SDK, so callers run it off the main thread; returns the Alipay result string. */
    public String pay(String orderInfo, boolean showLoading) {
        lastOrderInfo = orderInfo;
        if (testPaid) {
            return "resultStatus={9000};result={" + orderInfo + "};memo={}";
        }
        return "resultStatus={6001};result={};memo={用户取消}";
    }
}
