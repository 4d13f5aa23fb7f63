// Stand-in for the NoHttp library (not available): request methods used by the app.
package com.yanzhenjie.nohttp;

public enum RequestMethod {
    GET, POST
}
