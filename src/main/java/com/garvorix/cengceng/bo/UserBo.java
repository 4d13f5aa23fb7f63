/*
 * Static wrappers that turn each account, profile, interest, message and sharing action into one
 * asynchronous request through the shared GeekHttp client. Each method fills a parameter map,
 * picks GET or POST and an endpoint, and passes the caller's OnResponseListener straight to the
 * client, so the reply arrives there and nothing is returned or stored here. The first five
 * methods build plain HttpParams, while login and every method after it build BaseParams instead.
 * No argument is checked here; values are put into the map exactly as given.
 */
package com.garvorix.cengceng.bo;

import com.alranex.android.geek.cache.StringCache;
import com.alranex.android.geek.http.GeekHttp;
import com.alranex.android.geek.http.HttpParams;
import com.garvorix.cengceng.entity.BaseParams;
import com.yanzhenjie.nohttp.rest.OnResponseListener;

public class UserBo {

    /**
     * Sends an empty parameter map and fetches the banner list by GET.
     */
    public static void bannerList(OnResponseListener onResponseListener){
        HttpParams httpParams = new HttpParams();

        GeekHttp.getHttp().get(0, "https://api.app.example/banner/list.htm", httpParams, onResponseListener);
    }

    /**
     * Fetches a static JSON document rather than a .htm endpoint, again with no parameters.
     */
    public static void update(OnResponseListener onResponseListener){
        HttpParams httpParams = new HttpParams();

        GeekHttp.getHttp().get(0, "https://api.app.example/android.json", httpParams, onResponseListener);
    }

    /**
     * Posts the third-party account details together with a fixed deviceType of android and a
     * deviceId that is whatever StringCache holds under CLIENTID at call time.
     */
    public static void unionLogin(String unionAccount, String type, String nickName,
                                  String avatarUrl, String userType, OnResponseListener onResponseListener){
        HttpParams httpParams = new HttpParams();

        httpParams.put("unionAccount", unionAccount);
        httpParams.put("type", type);
        httpParams.put("nickName", nickName);
        httpParams.put("avatarUrl", avatarUrl);
        httpParams.put("userType", userType);
        httpParams.put("deviceType", "android");
        httpParams.put("deviceId", StringCache.get("CLIENTID"));

        GeekHttp.getHttp().post(0, "https://api.app.example/union_account/login.htm", httpParams, onResponseListener);
    }

    /**
     * Links a mobile number, verified by checkCode, to the union account, and sends location plus
     * the same device fields as unionLogin. Longitude and latitude travel as strings, so the
     * caller must format them.
     */
    public static void binding(String unionAccount, String mobileNo, String checkCode, String userType
            , String longitude, String latitude, String address, OnResponseListener onResponseListener){
        HttpParams httpParams = new HttpParams();

        httpParams.put("unionAccount", unionAccount);
        httpParams.put("mobileNo", mobileNo);
        httpParams.put("checkCode", checkCode);
        httpParams.put("userType", userType);
        httpParams.put("longitude", longitude);
        httpParams.put("latitude", latitude);
        httpParams.put("address", address);
        httpParams.put("deviceType", "android");
        httpParams.put("deviceId", StringCache.get("CLIENTID"));

        GeekHttp.getHttp().post(0, "https://api.app.example/union_account/bing_mobile.htm", httpParams, onResponseListener);
    }

    /**
     * Asks the server for a check code for mobileNo; type is passed through unchanged and nothing
     * on this side branches on it.
     */
    public static void sendCode(String mobileNo, String type, OnResponseListener onResponseListener){
        HttpParams httpParams = new HttpParams();

        httpParams.put("mobileNo", mobileNo);
        httpParams.put("type", type);

        GeekHttp.getHttp().post(0, "https://api.app.example/checkcode.htm", httpParams, onResponseListener);
    }

    /**
     * Mobile login with the check code from sendCode. The key here is mobile, while sendCode and
     * binding use mobileNo, so each key must match what its endpoint expects.
     */
    public static void login(String mobile, String checkCode, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("mobile", mobile);
        httpParams.put("checkCode", checkCode);
        httpParams.put("deviceType", "android");
        httpParams.put("deviceId", StringCache.get("CLIENTID"));

        GeekHttp.getHttp().post(0, "https://api.app.example/account/login.htm", httpParams, onResponseListener);
    }

    public static void close(OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        GeekHttp.getHttp().get(0, "https://api.app.example/user/close.htm", httpParams, onResponseListener);
    }

    public static void getInfo(OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        GeekHttp.getHttp().get(0, "https://api.app.example/user/detail.htm", httpParams, onResponseListener);
    }

    /**
     * All six profile fields are put on every call, so a caller changing one field still passes
     * current values for the others. The request goes out by GET.
     */
    public static void updateInfo(String sex, String birthday, String constellation, String position
            , String avatarUrl, String nickName, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("sex", sex);
        httpParams.put("birthday", birthday);
        httpParams.put("constellation", constellation);
        httpParams.put("position", position);
        httpParams.put("avatarUrl", avatarUrl);
        httpParams.put("nickName", nickName);

        GeekHttp.getHttp().get(0, "https://api.app.example/user/update.htm", httpParams, onResponseListener);
    }

    public static void getAnchorInfo(OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        GeekHttp.getHttp().get(0, "https://api.app.example/anchor/detail.htm", httpParams, onResponseListener);
    }

    /**
     * Works like updateInfo but for anchor profiles, adding photoAlbum and recordUrl; photoAlbum
     * is a single String like every other field.
     */
    public static void updateAnchorInfo(String sex, String birthday, String constellation, String profession
            , String avatarUrl, String nickName, String photoAlbum, String recordUrl
            , OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("sex", sex);
        httpParams.put("birthday", birthday);
        httpParams.put("constellation", constellation);
        httpParams.put("profession", profession);
        httpParams.put("avatarUrl", avatarUrl);
        httpParams.put("nickName", nickName);
        httpParams.put("photoAlbum", photoAlbum);
        httpParams.put("recordUrl", recordUrl);

        GeekHttp.getHttp().get(0, "https://api.app.example/anchor/update_data.htm", httpParams, onResponseListener);
    }

    public static void getInterestList(OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        GeekHttp.getHttp().get(0, "https://api.app.example/interest/list.htm", httpParams, onResponseListener);
    }

    public static void interestSave(String content, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("content", content);

        GeekHttp.getHttp().get(0, "https://api.app.example/interest/save.htm", httpParams, onResponseListener);
    }

    public static void interestDelete(String id, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("id", id);

        GeekHttp.getHttp().get(0, "https://api.app.example/interest/delete.htm", httpParams, onResponseListener);
    }

    /**
     * Sends the identifier under the key strId, unlike interestDelete, which uses id.
     */
    public static void cancelSave(String strId, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("strId", strId);

        GeekHttp.getHttp().get(0, "https://api.app.example/interest/cancel_save.htm", httpParams, onResponseListener);
    }

    public static void updateSpecial(String content, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("content", content);

        GeekHttp.getHttp().get(0, "https://api.app.example/anchor_apecial/update.htm", httpParams, onResponseListener);
    }

    public static void feedback(String content, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("content", content);

        GeekHttp.getHttp().get(0, "https://api.app.example/feedback/save.htm", httpParams, onResponseListener);
    }

    /**
     * pageNum is the only int parameter in this class; the caller tracks paging and passes the
     * page to load.
     */
    public static void messageList(int pageNum, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, "https://api.app.example/message/list.htm", httpParams, onResponseListener);
    }

    public static void messageDetail(String id, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("id", id);

        GeekHttp.getHttp().get(0, "https://api.app.example/message/detail.htm", httpParams, onResponseListener);
    }

    public static void logout(OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        GeekHttp.getHttp().get(0, "https://api.app.example/account/logout.htm", httpParams, onResponseListener);
    }

    public static void shareEnvelope(String orderNo, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("orderNo", orderNo);

        GeekHttp.getHttp().get(0, "https://api.app.example/share/create_order_envelope.htm", httpParams, onResponseListener);
    }

    /**
     * Parameter order is address, latitude, longitude, the reverse of binding's longitude then
     * latitude, so callers must not swap the two.
     */
    public static void updateLa(String address, String latitude, String longitude, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("address", address);
        httpParams.put("latitude", latitude);
        httpParams.put("longitude", longitude);

        GeekHttp.getHttp().get(0, "https://api.app.example/anchor/update_latitude_longitude.htm", httpParams, onResponseListener);
    }

    /**
     * Sends employeeNo to the account/update endpoint; the method name and the path differ, so
     * trace this call by its URL.
     */
    public static void recommendCode(String employeeNo, OnResponseListener onResponseListener){
        BaseParams httpParams = new BaseParams();

        httpParams.put("employeeNo", employeeNo);

        GeekHttp.getHttp().get(0, "https://api.app.example/account/update.htm", httpParams, onResponseListener);
    }
}
