// Stand-in for the downloader library (not served by the registries here): a small working replacement written from the app's calls; download state is kept only for the running process (no database).
package com.downloader;

import android.content.Context;

import com.downloader.request.DownloadRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Entry point: builds downloads and looks up the ones started in this process by id.
 * pause, resume and cancel must be called on the main thread.
 */
public class PRDownloader {
    private static PRDownloaderConfig config = PRDownloaderConfig.newBuilder().build();
    /** Every download started in this process, by id, in start order. */
    private static final Map<Integer, DownloadRequest> STARTED = new LinkedHashMap<>();

    /** Sets the timeouts used by later downloads. */
    public static void initialize(Context context, PRDownloaderConfig config) {
        PRDownloader.config = config;
    }

    /** Starts describing a download of url into dirPath/fileName. */
    public static DownloadRequest.Builder download(String url, String dirPath, String fileName) {
        return new DownloadRequest.Builder(url, dirPath, fileName, config.connectTimeout, config.readTimeout);
    }

    /** A new list of the downloads that are queued, running or paused, in start order. */
    public static synchronized List<DownloadRequest> getDownloads() {
        ArrayList<DownloadRequest> active = new ArrayList<>();
        for (DownloadRequest request : STARTED.values()) {
            if (isActive(request.getStatus())) {
                active.add(request);
            }
        }
        return active;
    }

    /** The download started in this process with this id, or null. */
    public static synchronized DownloadRequest getDownload(int id) {
        return STARTED.get(id);
    }

    /** Status of the download with this id; UNKNOWN if it was not started in this process. */
    public static Status getStatus(int id) {
        DownloadRequest request = getDownload(id);
        return request == null ? Status.UNKNOWN : request.getStatus();
    }

    public static void pause(int id) {
        DownloadRequest request = getDownload(id);
        if (request != null) {
            request.pause();
        }
    }

    public static void resume(int id) {
        DownloadRequest request = getDownload(id);
        if (request != null) {
            request.resume();
        }
    }

    public static void cancel(int id) {
        DownloadRequest request = getDownload(id);
        if (request != null) {
            request.cancel();
        }
    }

    /**
     * Records a download that is being started; used by {@link DownloadRequest#start}, not by the app.
     * Returns false (and records nothing) while a download with the same id is still active.
     */
    public static synchronized boolean track(DownloadRequest request) {
        DownloadRequest current = STARTED.get(request.getDownloadId());
        if (current != null && isActive(current.getStatus())) {
            return false;
        }
        STARTED.put(request.getDownloadId(), request);
        return true;
    }

    private static boolean isActive(Status status) {
        return status == Status.QUEUED || status == Status.RUNNING || status == Status.PAUSED;
    }
}
