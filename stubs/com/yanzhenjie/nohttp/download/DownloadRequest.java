// Stand-in for the NoHttp library (not available): what to download and where to.
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.RequestMethod;

public class DownloadRequest {
    final String url;
    final RequestMethod method;
    final String folder;
    final String fileName;
    final boolean isRange;
    final boolean deleteOld;

    public DownloadRequest(String url, RequestMethod method, String folder, String fileName,
                           boolean isRange, boolean deleteOld) {
        this.url = url;
        this.method = method;
        this.folder = folder;
        this.fileName = fileName;
        this.isRange = isRange;
        this.deleteOld = deleteOld;
    }
}
