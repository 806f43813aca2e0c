// Stand-in for the downloader library (not served by the registries here): a small working replacement written from the app's calls.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.downloader.Status;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download of a URL into dirPath/fileName. The id comes from url, dirPath and fileName, so it is the
 * same in every run. Bytes are fetched on a background thread per start or resume; status changes and
 * listener calls happen on the main thread, and pause, resume and cancel must be called there.
 */
public class DownloadRequest {
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final String url;
    private final String dirPath;
    private final String fileName;
    private final int downloadId;
    private final int connectTimeout;
    private final int readTimeout;
    /** Guards {@link #attempt} and every write to the file. */
    private final Object lock = new Object();
    /** Bumped on each start, pause and cancel; a worker and its posted events act only while theirs is current. */
    private int attempt;
    private volatile Status status = Status.UNKNOWN;
    private volatile long downloadedBytes;
    private volatile long totalBytes;
    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        dirPath = builder.dirPath;
        fileName = builder.fileName;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        downloadId = (url + '\n' + dirPath + '\n' + fileName).hashCode();
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getUrl() {
        return url;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getFileName() {
        return fileName;
    }

    /** UNKNOWN until started. */
    public Status getStatus() {
        return status;
    }

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    /** Expected size, 0 while unknown. */
    public long getTotalBytes() {
        return totalBytes;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public DownloadRequest setOnDownloadListener(OnDownloadListener listener) {
        onDownloadListener = listener;
        return this;
    }

    /**
     * Sets the listener, queues the download and returns its id. While a download with the same id is still
     * queued, running or paused, that one is left alone and nothing new starts.
     */
    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        if (PRDownloader.track(this)) {
            launch(false);
        }
        return downloadId;
    }

    /** A QUEUED or RUNNING download becomes PAUSED at once; its worker stops and onPause follows. */
    public void pause() {
        if (status == Status.QUEUED || status == Status.RUNNING) {
            int current = nextAttempt();
            status = Status.PAUSED;
            post(current, new Runnable() {
                @Override
                public void run() {
                    if (onPauseListener != null) {
                        onPauseListener.onPause();
                    }
                }
            });
        }
    }

    /** A PAUSED download is queued again and continues from the end of the partial file. */
    public void resume() {
        if (status == Status.PAUSED) {
            launch(true);
        }
    }

    /** A started, unfinished download becomes CANCELLED at once; its file is deleted and onCancel follows. */
    public void cancel() {
        if (status == Status.QUEUED || status == Status.RUNNING || status == Status.PAUSED) {
            int current = nextAttempt();
            status = Status.CANCELLED;
            new File(dirPath, fileName).delete();
            post(current, new Runnable() {
                @Override
                public void run() {
                    if (onCancelListener != null) {
                        onCancelListener.onCancel();
                    }
                }
            });
        }
    }

    private void launch(final boolean resuming) {
        final int current = nextAttempt();
        status = Status.QUEUED;
        new Thread("download-" + downloadId) {
            @Override
            public void run() {
                fetch(current, resuming);
            }
        }.start();
    }

    /** Worker body: writes the response into the file for as long as {@code mine} is the current attempt. */
    private void fetch(final int mine, boolean resuming) {
        post(mine, new Runnable() {
            @Override
            public void run() {
                status = Status.RUNNING;
                if (onStartOrResumeListener != null) {
                    onStartOrResumeListener.onStartOrResume();
                }
            }
        });
        File file = new File(dirPath, fileName);
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        try {
            new File(dirPath).mkdirs();
            long existing = resuming ? file.length() : 0;
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (resuming) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-");
            }
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            boolean append = resuming && code == HttpURLConnection.HTTP_PARTIAL;
            long length = connection.getContentLengthLong();
            in = connection.getInputStream();
            synchronized (lock) {
                if (mine != attempt) {
                    return;
                }
                out = new FileOutputStream(file, append);
                downloadedBytes = append ? existing : 0;
                totalBytes = length < 0 ? 0 : downloadedBytes + length;
            }
            byte[] buffer = new byte[8192];
            long lastReport = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                synchronized (lock) {
                    if (mine != attempt) {
                        return;
                    }
                    out.write(buffer, 0, n);
                    downloadedBytes += n;
                }
                long now = SystemClock.uptimeMillis();
                if (now - lastReport >= PROGRESS_INTERVAL_MS) {
                    lastReport = now;
                    reportProgress(mine);
                }
            }
            synchronized (lock) {
                if (mine != attempt) {
                    return;
                }
                out.close();
                if (totalBytes <= 0) {
                    totalBytes = downloadedBytes;
                } else if (downloadedBytes < totalBytes) {
                    throw new IOException("connection closed at " + downloadedBytes + " of " + totalBytes + " bytes");
                }
            }
            reportProgress(mine);
            post(mine, new Runnable() {
                @Override
                public void run() {
                    status = Status.COMPLETED;
                    if (onDownloadListener != null) {
                        onDownloadListener.onDownloadComplete();
                    }
                }
            });
        } catch (IOException | RuntimeException e) {
            final String message = e.toString();
            post(mine, new Runnable() {
                @Override
                public void run() {
                    status = Status.CANCELLED;
                    if (onDownloadListener != null) {
                        onDownloadListener.onError(new Error(message));
                    }
                }
            });
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void reportProgress(int mine) {
        final Progress progress = new Progress(downloadedBytes, totalBytes);
        post(mine, new Runnable() {
            @Override
            public void run() {
                if (onProgressListener != null) {
                    onProgressListener.onProgress(progress);
                }
            }
        });
    }

    /** Runs action on the main thread unless attempt {@code mine} was stopped or replaced by then. */
    private void post(final int mine, final Runnable action) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (mine != attempt) {
                        return;
                    }
                }
                action.run();
            }
        });
    }

    private int nextAttempt() {
        synchronized (lock) {
            return ++attempt;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // Nothing left to do with a stream that is being dropped.
            }
        }
    }

    /** Describes a download; made by {@link PRDownloader#download}. */
    public static class Builder {
        private final String url;
        private final String dirPath;
        private final String fileName;
        private final int connectTimeout;
        private final int readTimeout;

        /** Timeouts are in milliseconds. */
        public Builder(String url, String dirPath, String fileName, int connectTimeout, int readTimeout) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
