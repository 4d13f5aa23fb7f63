/*
 * Builds the three audit requests: identity, education and profession. Each method fills a fresh
 * BaseParams with its String arguments under fixed keys and sends it by get to one URL constant
 * through GeekHttp.getHttp(), leaving the response to the caller's listener. The methods share no
 * state and do not depend on each other, so they can be called in any order.
 */
package com.garvorix.cengceng.bo;

import com.alranex.android.geek.http.GeekHttp;
import com.garvorix.cengceng.entity.BaseParams;
import com.yanzhenjie.nohttp.rest.OnResponseListener;

public class AuditBo {

    /**
     * The three image arguments are plain Strings sent as given; this method reads no files and
     * uploads nothing itself.
     */
    public static void auditIdentity(String name, String identityNo, String identityPositive, String identityReverse,
                                     String identityAvatar, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("name", name);
        params.put("identityNo", identityNo);
        params.put("identityPositive", identityPositive);
        params.put("identityReverse", identityReverse);
        params.put("identityAvatar", identityAvatar);

        GeekHttp.getHttp().get(0, URL.URL_AUDIT_IDENTITY, params, listener);
    }

    public static void auditEducation(String educationName, String educationNo, String educationAvatar,
                                      OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("educationName", educationName);
        params.put("educationNo", educationNo);
        params.put("educationAvatar", educationAvatar);

        GeekHttp.getHttp().get(0, URL.URL_AUDIT_EDUCATION, params, listener);
    }

    public static void auditProfession(String professionAvatar, OnResponseListener listener) {
        BaseParams params = new BaseParams();
        params.put("professionAvatar", professionAvatar);

        GeekHttp.getHttp().get(0, URL.URL_AUDIT_PROFESSION, params, listener);
    }
}
