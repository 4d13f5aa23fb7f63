// Stand-in for the RongCloud IMLib SDK (not available): the connect callback and its error codes.
package io.rong.imlib;

public class RongIMClient {

    public enum ErrorCode { UNKNOWN, RC_NET_UNAVAILABLE }

    public static abstract class ConnectCallback {
        /** The token is empty or was not issued for this app. */
        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }
}
