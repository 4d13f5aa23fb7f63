/*
 * Request parameters that add the cached user's access token when a user is cached, and a type
 * entry only when the cached type is user or anchor.
 */
package com.garvorix.cengceng.entity;

import com.alranex.android.geek.http.HttpParams;
import com.garvorix.cengceng.cache.UserCache;

public class BaseParams extends HttpParams {

    public BaseParams() {
        if (UserCache.getUser() != null) {
            put("accessToken", UserCache.getUser().getAccessToken());
        }

        if (UserCache.getType().equals("user")) {
            put("type", "user");
        } else if (UserCache.getType().equals("anchor")) {
            put("type", "anchor");
        }
    }
}
