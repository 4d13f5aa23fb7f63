// Stand-in for the NoHttp library (not available): a small working replacement over
// HttpURLConnection, holding only the entry points the app calls.
package com.yanzhenjie.nohttp;

import android.content.Context;

import com.yanzhenjie.nohttp.download.DownloadQueue;
import com.yanzhenjie.nohttp.download.DownloadRequest;

public class NoHttp {
    /** Nothing to set up in this replacement; kept because the app calls it at start. */
    public static void initialize(Context context) {
    }

    public static DownloadQueue newDownloadQueue() {
        return new DownloadQueue();
    }

    /**
     * A download of url into folder/fileName. isRange continues a partial download left by an
     * earlier attempt; deleteOld removes an existing file of that name first.
     */
    public static DownloadRequest createDownloadRequest(String url, RequestMethod method, String folder,
                                                        String fileName, boolean isRange, boolean deleteOld) {
        return new DownloadRequest(url, method, folder, fileName, isRange, deleteOld);
    }
}
