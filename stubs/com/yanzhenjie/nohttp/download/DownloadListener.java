// Stand-in for the NoHttp library (not available): callbacks of a download, on the main thread.
package com.yanzhenjie.nohttp.download;

import com.yanzhenjie.nohttp.Headers;

public interface DownloadListener {
    void onDownloadError(int what, Exception exception);

    /**
     * @param isResume    whether a partial file is being continued
     * @param rangeSize   bytes already on disk
     * @param allCount    total size in bytes, 0 if unknown
     */
    void onStart(int what, boolean isResume, long rangeSize, Headers responseHeaders, long allCount);

    /**
     * @param progress  0..100
     * @param fileCount total size in bytes
     * @param speed     bytes per second
     */
    void onProgress(int what, int progress, long fileCount, long speed);

    void onFinish(int what, String filePath);

    void onCancel(int what);
}
