/*
 * Collects request parameters in insertion order and encodes them as a UTF-8 form string, which
 * GeekHttp uses as a query string or a POST body.
 */
package com.alranex.android.geek.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request parameters, sent in the order they were put. A null value is not sent.
 */
public class HttpParams {
    /**
     * LinkedHashMap keeps the order of first insertion; putting an existing key again replaces its
     * value but keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void put(String key, String value) {
        // A null value removes any earlier value for the key, so the key is not sent at all.
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public void put(String key, int value) {
        put(key, String.valueOf(value));
    }

    public void put(String key, Double value) {
        // For example, 3.5 becomes "3.5" and null removes the key.
        put(key, value == null ? null : String.valueOf(value));
    }

    /** The parameters URL-encoded (UTF-8) as "a=1&b=2". */
    String encode() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are both encoded; put("name", "a b") followed by put("id", 3)
                // encodes as "name=a+b&id=3".
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always available on the Java platform, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
