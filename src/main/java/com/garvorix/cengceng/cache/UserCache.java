/*
 * Persists the signed-in User as JSON and the account type as a plain string in StringCache,
 * through its inherited static put, get and remove, under two fixed keys.
 */
package com.garvorix.cengceng.cache;

import android.text.TextUtils;

import com.alranex.android.geek.cache.StringCache;
import com.alranex.android.geek.utils.JSONUtil;
import com.garvorix.cengceng.entity.User;

public class UserCache extends StringCache {
    private static final String USER_CONTENT = "USER_CONTENT";
    private static final String USER_TYPE = "USER_TYPE";

    public static void putUser(User user) {
        put(USER_CONTENT, JSONUtil.toString(user));
    }

    public static void putType(String type) {
        put(USER_TYPE, type);
    }

    /**
     * Missing or empty content yields null, and hasNoUser relies on that.
     */
    public static User getUser() {
        String userStr = get(USER_CONTENT);

        if (!TextUtils.isEmpty(userStr)) {
            return JSONUtil.getObj(userStr, User.class);
        }

        return null;
    }

    public static String getType() {
        String userStr = get(USER_TYPE);
        if (TextUtils.isEmpty(userStr)){
            userStr = null;
        }
        return userStr;
    }

    /**
     * Removes only the user JSON; the stored type stays until putType overwrites it.
     */
    public static boolean clean() {
        return remove(USER_CONTENT);
    }

    public static boolean hasNoUser(){
        return getUser()==null;
    }
}
