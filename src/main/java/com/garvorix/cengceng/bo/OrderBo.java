/*
 * Wraps the order, anchor and gift endpoints as static calls that each build exactly one request.
 * A fresh BaseParams is filled with the arguments under fixed keys and passed to
 * GeekHttp.getHttp() with a URL constant and the caller's OnResponseListener. No state is shared
 * between methods and nothing is returned, so results arrive only through the listener.
 * confirmOrder, giftGiving and giftGiving2 send by post, and all the others send by get. Arguments
 * reach BaseParams.put unchanged, with no validation or conversion.
 */
package com.garvorix.cengceng.bo;

import com.alranex.android.geek.http.GeekHttp;
import com.garvorix.cengceng.entity.BaseParams;
import com.yanzhenjie.nohttp.rest.OnResponseListener;

public class OrderBo {

    public static void orderSetting(String isOrder, String beginTime, String endTime, String longitude, String latitude,
                                    String address, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("isOrder", isOrder);
        params.put("beginTime", beginTime);
        params.put("endTime", endTime);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("address", address);

        GeekHttp.getHttp().get(0, URL.URL_ORDER_SETTING, params, listener);
    }

    /**
     * The coordinates here are boxed Double values, while orderSetting and createOrder take them
     * as Strings. BaseParams.put therefore receives different types under the same longitude and
     * latitude keys depending on which method is called.
     */
    public static void userHome(Double longitude, Double latitude, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("longitude", longitude);
        params.put("latitude", latitude);

        GeekHttp.getHttp().get(0, URL.URL_USER_HOME, params, listener);
    }

    public static void userOrderList(int pageNum, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, URL.URL_USER_ORDER_LIST, params, listener);
    }

    public static void orderDetail(String orderNo, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("orderNo", orderNo);

        GeekHttp.getHttp().get(0, URL.URL_ORDER_DETAIL, params, listener);
    }

    /**
     * All ten fields are Strings, including the age bounds and times, so no numeric check is made
     * here, such as beginAge not exceeding endAge. For example, passing "18" and "25" as beginAge
     * and endAge sends those two strings unchanged.
     */
    public static void createOrder(String sex, String beginAge, String endAge, String profession, String longitude,
                                   String latitude, String address, String beginTime, String endTime, String orderType,
                                   OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("sex", sex);
        params.put("beginAge", beginAge);
        params.put("endAge", endAge);
        params.put("profession", profession);
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("address", address);
        params.put("beginTime", beginTime);
        params.put("endTime", endTime);
        params.put("orderType", orderType);

        GeekHttp.getHttp().get(0, URL.URL_CREATE_ORDER, params, listener);
    }

    public static void cancelOrder(String orderNo, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("orderNo", orderNo);

        GeekHttp.getHttp().get(0, URL.URL_CANCEL_ORDER, params, listener);
    }

    public static void confirmList(int pageNum, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, URL.URL_CONFIRM_LIST, params, listener);
    }

    /**
     * Sends the viewer's position along with anchorId, in the same Double form that userHome uses.
     */
    public static void anchorDetail(String anchorId, Double longitude, Double latitude, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("anchorId", anchorId);
        params.put("longitude", longitude);
        params.put("latitude", latitude);

        GeekHttp.getHttp().get(0, URL.URL_ANCHOR_DETAIL, params, listener);
    }

    /**
     * Unlike the other order actions in this class, it is keyed by orderConfirmId rather than
     * orderNo.
     */
    public static void confirmOrder(String orderConfirmId, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("orderConfirmId", orderConfirmId);

        GeekHttp.getHttp().post(0, URL.URL_CONFIRM_ORDER, params, listener);
    }

    /**
     * giftGiving and giftGiving2 take the same seven values and put them under the same keys in
     * the same order; they differ only in the URL constant they post to. A key added to one is not
     * sent by the other unless it is added there too. voucherId is sent even when isVoucher says
     * no voucher is used; nothing here drops it.
     */
    public static void giftGiving(String password, String orderNo, String giftTitle, String payType, String voucherId,
                                  String isVoucher, String price, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("password", password);
        params.put("orderNo", orderNo);
        params.put("giftTitle", giftTitle);
        params.put("payType", payType);
        params.put("voucherId", voucherId);
        params.put("isVoucher", isVoucher);
        params.put("price", price);

        GeekHttp.getHttp().post(0, URL.URL_GIFT_GIVING, params, listener);
    }

    public static void giftGiving2(String password, String orderNo, String giftTitle, String payType, String voucherId,
                                   String isVoucher, String price, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("password", password);
        params.put("orderNo", orderNo);
        params.put("giftTitle", giftTitle);
        params.put("payType", payType);
        params.put("voucherId", voucherId);
        params.put("isVoucher", isVoucher);
        params.put("price", price);

        GeekHttp.getHttp().post(0, URL.URL_GIFT_GIVING_2, params, listener);
    }

    public static void evaluateDetail(String orderNo, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("orderNo", orderNo);

        GeekHttp.getHttp().get(0, URL.URL_EVALUATE_DETAIL, params, listener);
    }

    /**
     * evaluate and anchorEvaluate send identical keys (orderNo, score and content) and differ only
     * in endpoint. score is an unchecked String, so no range is enforced here.
     */
    public static void evaluate(String orderNo, String score, String content, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("orderNo", orderNo);
        params.put("score", score);
        params.put("content", content);

        GeekHttp.getHttp().get(0, URL.URL_EVALUATE, params, listener);
    }

    public static void takeOrderList(int pageNum, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, URL.URL_TAKE_ORDER_LIST, params, listener);
    }

    public static void takeOrder(String orderNo, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("orderNo", orderNo);

        GeekHttp.getHttp().get(0, URL.URL_TAKE_ORDER, params, listener);
    }

    /**
     * Pairs pageNum with an orderState filter string, whereas takeOrderList and userOrderList send
     * pageNum alone.
     */
    public static void orderList(int pageNum, String orderState, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("pageNum", pageNum);
        params.put("orderState", orderState);

        GeekHttp.getHttp().get(0, URL.URL_ORDER_LIST, params, listener);
    }

    /**
     * startOrder and endOrder build the same four keys and differ only in endpoint. This class
     * keeps no record of started orders, so nothing here stops endOrder from being sent for an
     * order that was never started.
     */
    public static void startOrder(Double longitude, Double latitude, String address, String orderNo, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("address", address);
        params.put("orderNo", orderNo);

        GeekHttp.getHttp().get(0, URL.URL_START_ORDER, params, listener);
    }

    public static void endOrder(Double longitude, Double latitude, String address, String orderNo, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("longitude", longitude);
        params.put("latitude", latitude);
        params.put("address", address);
        params.put("orderNo", orderNo);

        GeekHttp.getHttp().get(0, URL.URL_END_ORDER, params, listener);
    }

    public static void anchorEvaluateDetail(String orderNo, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("orderNo", orderNo);

        GeekHttp.getHttp().get(0, URL.URL_ANCHOR_EVALUATE_DETAIL, params, listener);
    }

    public static void anchorEvaluate(String orderNo, String score, String content, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("orderNo", orderNo);
        params.put("score", score);
        params.put("content", content);

        GeekHttp.getHttp().get(0, URL.URL_ANCHOR_EVALUATE, params, listener);
    }

    /**
     * Sends only beginTime. The method name plan differs from its constant URL_ANCHOR_PLAN, so
     * search for the constant when tracing the endpoint.
     */
    public static void plan(String beginTime, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("beginTime", beginTime);

        GeekHttp.getHttp().get(0, URL.URL_ANCHOR_PLAN, params, listener);
    }

    /**
     * Unlike the other list methods, pageNum is a String here, so callers convert the page number
     * themselves, for example with String.valueOf(1).
     */
    public static void goodsList(String pageNum, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, URL.URL_GOODS_LIST, params, listener);
    }

    public static void goodsDetail(String id, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("id", id);

        GeekHttp.getHttp().get(0, URL.URL_GOODS_DETAIL, params, listener);
    }
}
