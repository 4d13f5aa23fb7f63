// Stand-in for the NoHttp library (not available): the outcome of a request.
package com.yanzhenjie.nohttp.rest;

/**
 * A plain class built from three values; the library's Response is an interface that also gives
 * the headers and isSucceed(), neither of which exists here.
 */
public class Response<T> {
    private final T result;
    private final int responseCode;
    private final Exception exception;

    public Response(T result, int responseCode, Exception exception) {
        this.result = result;
        this.responseCode = responseCode;
        this.exception = exception;
    }

    /** The body, or null when the request failed. */
    public T get() {
        return result;
    }

    /** The HTTP status, 0 when no answer arrived. */
    public int responseCode() {
        return responseCode;
    }

    /** Why the request failed, or null. */
    public Exception getException() {
        return exception;
    }
}
