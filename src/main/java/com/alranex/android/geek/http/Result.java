/*
 * Wraps the server's JSON envelope: parse reads retCode, msg and data from a body, and the getters
 * read data as text, as an object, or as a list through Gson. Any body that is not a JSON object
 * with a primitive retCode becomes a failure result with CODE_NO_ANSWER and a fixed message, so
 * callers always get a Result and never an exception from parsing.
 */
package com.alranex.android.geek.http;

import com.alranex.android.geek.utils.PrintUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * A server answer: {"retCode":"0","msg":"...","data":...}; retCode "0" means success.
 */
public class Result {
    /** retCode of a request that got no readable answer. */
    static final String CODE_NO_ANSWER = "-1";
    /**
     * A retCode the server uses for the unbound-account case tested in isNoBind.
     */
    private static final String CODE_NO_BIND = "50001";
    private static final Gson GSON = new Gson();

    private final String retCode;
    private final String msg;
    /**
     * The raw "data" member, which may be null, JSON null, a primitive, an object or an array.
     */
    private final JsonElement data;

    Result(String retCode, String msg, JsonElement data) {
        this.retCode = retCode;
        this.msg = msg;
        this.data = data;
    }

    /** Reads an answer body; a body that is not the envelope gives a failure result. */
    static Result parse(String body) {
        try {
            // A null body is treated the same as a body that is not JSON.
            JsonElement element = body == null ? null : JsonParser.parseString(body);
            if (element != null && element.isJsonObject()) {
                JsonObject object = element.getAsJsonObject();
                JsonElement code = object.get("retCode");
                // retCode may be a JSON string or a number; getAsString turns the number 0 into
                // "0", which isSuccess accepts.
                if (code != null && code.isJsonPrimitive()) {
                    JsonElement msg = object.get("msg");
                    // A missing or non-primitive msg becomes "", and data may be null.
                    return new Result(code.getAsString(),
                            msg != null && msg.isJsonPrimitive() ? msg.getAsString() : "", object.get("data"));
                }
            }
        } catch (JsonParseException e) {
            // not JSON: the failure below
        }
        // Reached for invalid JSON, for a non-object, or for a missing or structured retCode.
        return new Result(CODE_NO_ANSWER, "服务器数据异常", null);
    }

    public boolean isSuccess() {
        // An exact string comparison, so "00" or a missing code is not success.
        return "0".equals(retCode);
    }

    public String getRetCode() {
        return retCode;
    }

    public String getMsg() {
        return msg;
    }

    /** Shows msg as a toast. */
    public void printErrorMsg() {
        PrintUtil.toastMakeText(msg);
    }

    /** A third-party account that is not yet bound to a mobile number. */
    public boolean isNoBind() {
        return CODE_NO_BIND.equals(retCode);
    }

    /** data as text: a string unquoted, an object or array as JSON, null when there is none. */
    public String getData() {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        // For example, "data":"abc" gives abc, while "data":{"a":1} gives {"a":1}.
        return data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    /** data (an object) as an instance of cls; null when there is no data. */
    public <T> T getObj(Class<T> cls) {
        if (data == null || data.isJsonNull()) {
            return null;
        }
        // Gson may throw when data does not fit cls, for example when it is an array and cls
        // describes an object.
        return GSON.fromJson(data, cls);
    }

    /** data (an array) as a list of cls; null when data is not an array. */
    public <T> List<T> getListObj(Class<T> cls) {
        // Any non-array data, including an object, gives null; an empty array gives an empty list.
        if (data == null || !data.isJsonArray()) {
            return null;
        }
        List<T> list = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray()) {
            // Each element is converted separately, so every element must fit cls.
            list.add(GSON.fromJson(element, cls));
        }
        return list;
    }
}
