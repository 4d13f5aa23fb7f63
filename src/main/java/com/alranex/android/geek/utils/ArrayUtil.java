/*
 * Converts between a list of strings and a single semicolon-joined string.
 */
package com.alranex.android.geek.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists stored as one semicolon-separated string.
 */
public class ArrayUtil {

    /** "a;b;c" as [a, b, c]; empty parts are skipped, and null gives an empty list. */
    public static List<String> strToListBySemicolon(String str) {
        List<String> list = new ArrayList<>();
        if (str != null) {
            // Parts are trimmed and blank parts dropped; for example, " a;;b ;" gives [a, b].
            for (String part : str.split(";")) {
                if (!TextUtils.isEmpty(part.trim())) {
                    list.add(part.trim());
                }
            }
        }
        return list;
    }

    /** [a, b, c] as "a;b;c"; null gives "". */
    public static String listToStringBySemicolon(List<String> list) {
        // Items are joined as they are, so an item that contains ";" splits into several parts
        // when read back.
        return list == null ? "" : TextUtils.join(";", list);
    }
}
