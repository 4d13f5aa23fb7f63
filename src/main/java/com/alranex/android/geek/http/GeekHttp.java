/*
 * A singleton that runs string GET and POST requests with HttpURLConnection on a pool of three
 * daemon threads. request encodes the parameters on the caller's thread, then a pool thread posts
 * onStart to the main thread, performs the call in execute, and posts one runnable that chooses
 * onSucceed or onFailed and then calls onFinish. Because all callbacks go through the same
 * main-looper handler in the order they were posted, onStart always arrives before the result. Any
 * HTTP status counts as an answer; only an IOException makes a failure.
 */
package com.alranex.android.geek.http;

import android.os.Handler;
import android.os.Looper;

import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * String requests over HttpURLConnection. Each request runs on a small thread pool; the listener
 * is called on the main thread: onStart, then onSucceed (any HTTP answer) or onFailed (no
 * answer), then onFinish.
 */
public class GeekHttp {
    private static final GeekHttp INSTANCE = new GeekHttp();
    /**
     * In milliseconds; it is used for both the connect and the read timeout, so one request can
     * wait up to about 30 seconds in total.
     */
    private static final int TIMEOUT = 15000;

    /**
     * At most three requests run at once; further requests queue in the pool.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GeekHttp");
            // Daemon threads do not keep the process from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GeekHttp() {
    }

    public static GeekHttp getHttp() {
        return INSTANCE;
    }

    /** GET with the params in the query string. */
    public void get(int what, String url, HttpParams params, OnResponseListener<String> listener) {
        request(what, "GET", url, params, listener);
    }

    /** POST with the params form-encoded in the body. */
    public void post(int what, String url, HttpParams params, OnResponseListener<String> listener) {
        request(what, "POST", url, params, listener);
    }

    private void request(final int what, final String method, final String url, HttpParams params,
                         final OnResponseListener<String> listener) {
        // The parameters are encoded right away, so changing params after this call does not
        // affect the request. null params give an empty query.
        final String query = params == null ? "" : params.encode();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Posted before the network call starts, and the handler runs posts in order, so
                // onStart precedes onSucceed, onFailed and onFinish.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onStart(what);
                    }
                });
                Response<String> response;
                try {
                    response = execute(method, url, query);
                } catch (IOException e) {
                    // The caught exception goes into the response with code 0; a non-null
                    // exception is what routes it to onFailed below.
                    response = new Response<>(null, 0, e);
                }
                // Copied into a final local so the anonymous runnable can capture it.
                final Response<String> result = response;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result.getException() == null) {
                            listener.onSucceed(what, result);
                        } else {
                            listener.onFailed(what, result);
                        }
                        // Runs after either branch, so onFinish is called exactly once per
                        // request.
                        listener.onFinish(what);
                    }
                });
            }
        });
    }

    private static Response<String> execute(String method, String url, String query) throws IOException {
        boolean get = "GET".equals(method);
        // The query is appended only for GET. When the URL already has a query string it joins
        // with "&", otherwise with "?"; for example, url "/list?page=1" with query "a=1" becomes
        // "/list?page=1&a=1".
        String target = get && query.length() > 0 ? url + (url.contains("?") ? "&" : "?") + query : url;
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            if (!get) {
                // For POST the encoded parameters form the body, even when they are empty.
                byte[] body = query.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The exact body length is declared up front so the body is streamed with a
                // Content-Length header instead of being buffered first.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int code = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, so error pages are
            // still read as text. When no stream exists the body becomes "".
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response<>(in == null ? "" : readText(in), code, null);
        } finally {
            // Runs on both success and exception.
            connection.disconnect();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4 KB chunks until end of stream, then decodes everything as UTF-8.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
