/*
 * Static helpers that turn account and wallet actions into HTTP calls. Each method builds a new
 * BaseParams, puts the caller's arguments under fixed keys, and hands it to GeekHttp.getHttp()
 * with one URL constant and the caller's OnResponseListener. Nothing is stored between calls and
 * nothing is returned, so the outcome of every request reaches the caller only through that
 * listener. No argument is checked or converted here; values go to BaseParams.put exactly as
 * passed. setPayPassword and withdraw send by post, and every other method sends by get.
 */
package com.garvorix.cengceng.bo;

import com.alranex.android.geek.http.GeekHttp;
import com.garvorix.cengceng.entity.BaseParams;
import com.yanzhenjie.nohttp.rest.OnResponseListener;

public class AccountBo {

    /**
     * getBalance and backSecurity put no keys of their own, so their request carries only whatever
     * a new BaseParams starts with.
     */
    public static void getBalance(OnResponseListener listener) {
        BaseParams params = new BaseParams();

        GeekHttp.getHttp().get(0, URL.URL_BALANCE_DETAIL, params, listener);
    }

    /**
     * pageNum is sent as the int given. For example, voucherList(2, listener) requests
     * URL_VOUCHER_LIST with pageNum set to 2. rechargeList and withdrawList follow the same
     * pattern.
     */
    public static void voucherList(int pageNum, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, URL.URL_VOUCHER_LIST, params, listener);
    }

    public static void setPayPassword(String payPassword, String checkCode, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("payPassword", payPassword);
        params.put("checkCode", checkCode);

        GeekHttp.getHttp().post(0, URL.URL_PAY_PASSWORD, params, listener);
    }

    public static void accountDetail(String typeState, int pageNum, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("typeState", typeState);
        params.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, URL.URL_ACCOUNT_DETAIL, params, listener);
    }

    /**
     * price is a String, so the caller decides its formatting, such as "10.00" versus "10", and it
     * is sent as written.
     */
    public static void recharge(String price, String payType, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("price", price);
        params.put("payType", payType);

        GeekHttp.getHttp().get(0, URL.URL_RECHARGE, params, listener);
    }

    public static void rechargeList(int pageNum, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, URL.URL_RECHARGE_LIST, params, listener);
    }

    public static void securityRecharge(String payType, OnResponseListener listener) {
        BaseParams param = new BaseParams();
        param.put("payType", payType);

        GeekHttp.getHttp().get(0, URL.URL_SECURITY_RECHARGE, param, listener);
    }

    public static void backSecurity(OnResponseListener listener) {
        BaseParams param = new BaseParams();

        GeekHttp.getHttp().get(0, URL.URL_BACK_SECURITY, param, listener);
    }

    public static void withdrawList(int pageNum, OnResponseListener listener) {
        BaseParams param = new BaseParams();
        param.put("pageNum", pageNum);

        GeekHttp.getHttp().get(0, URL.URL_WITHDRAW_LIST, param, listener);
    }

    /**
     * The signature lists password first, but the method puts it last. All seven values are
     * Strings, so an argument passed out of place still compiles and is sent under the wrong key;
     * callers must follow the signature's order.
     */
    public static void withdraw(String password, String withdrawType, String name, String account, String bankName, String price,
                                String bankNameBranch, OnResponseListener listener) {
        BaseParams param = new BaseParams();
        param.put("withdrawType", withdrawType);
        param.put("name", name);
        param.put("account", account);
        param.put("bankName", bankName);
        param.put("price", price);
        param.put("bankNameBranch", bankNameBranch);
        param.put("password", password);

        GeekHttp.getHttp().post(0, URL.URL_WITHDRAW_SAVE, param, listener);
    }

    public static void withdrawDetail(String withdrawType, OnResponseListener listener) {
        BaseParams param = new BaseParams();
        param.put("withdrawType", withdrawType);

        GeekHttp.getHttp().get(0, URL.URL_WITHDRAW_DETAIL, param, listener);
    }
}
