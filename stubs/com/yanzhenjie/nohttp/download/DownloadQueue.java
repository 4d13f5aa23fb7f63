// Stand-in for the NoHttp library (not available): runs downloads one after another on a
// background thread over HttpURLConnection and reports to the listener on the main thread.
package com.yanzhenjie.nohttp.download;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.yanzhenjie.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadQueue {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * There is one worker thread, so a second add waits until the first download ends; the
     * library's default queue runs several downloads at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "DownloadQueue");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * No cancel or stop exists here, so onCancel is never called; the library lets queued and
     * running downloads be cancelled.
     */
    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    download(what, request, listener);
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onDownloadError(what, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes to fileName + ".nohttp" and renames it when complete, so a finished file is never
     * partial. With isRange, an existing ".nohttp" file is continued with a Range request.
     */
    private void download(final int what, DownloadRequest request, final DownloadListener listener)
            throws IOException {
        File folder = new File(request.folder);
        final File target = new File(folder, request.fileName);
        File temp = new File(folder, request.fileName + ".nohttp");
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        if (request.deleteOld && target.exists() && !target.delete()) {
            throw new IOException("cannot delete " + target);
        }
        long existing = request.isRange && temp.exists() ? temp.length() : 0;

        HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setRequestMethod(request.method.name());
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + request.url);
            }
            final boolean resume = existing > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            final long rangeSize = resume ? existing : 0;
            long length = connection.getContentLength();
            final long total = length < 0 ? 0 : rangeSize + length;
            final Headers headers = new Headers(connection.getHeaderFields());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(what, resume, rangeSize, headers, total);
                }
            });

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp, resume);
            try {
                byte[] buffer = new byte[8192];
                long done = rangeSize;
                long startTime = SystemClock.elapsedRealtime();
                int lastProgress = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    final int progress = total > 0 ? (int) (done * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        long elapsed = Math.max(1, SystemClock.elapsedRealtime() - startTime);
                        final long speed = (done - rangeSize) * 1000 / elapsed;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(what, progress, total, speed);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        if ((target.exists() && !target.delete()) || !temp.renameTo(target)) {
            throw new IOException("cannot move the download to " + target);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(what, target.getAbsolutePath());
            }
        });
    }
}
