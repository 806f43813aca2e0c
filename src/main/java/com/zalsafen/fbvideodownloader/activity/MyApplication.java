/*
 * Sets up the app process: it keeps a static instance for context access, silences both Logger
 * adapters and initializes PRDownloader with a persistent database and 30-second timeouts.
 * bindDownloadProgress ties one PRDownloader request to a row's progress bar and size text, and
 * refreshes the downloads fragment on each state change. On completion the file is either moved to
 * the user's "download_path" on a worker thread or left in place. After that the gallery scan
 * runs, and UI refreshes are posted back through the main-thread handler.
 */
package com.zalsafen.fbvideodownloader.activity;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.ui.DownloadsFragment;
import app.common.DefaultPaths;
import app.lib.core.tools.FileMover;
import app.util.StoreLauncher;

import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.PRDownloaderConfig;
import com.downloader.Progress;
import com.downloader.request.DownloadRequest;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.PrettyFormatStrategy;

import java.io.File;

public class MyApplication extends Application {
    /**
     * Set in onCreate; getContext and the handler post in bindDownloadProgress need onCreate to
     * have run first.
     */
    public static MyApplication instance;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static void syncToGallery(SharedPreferences prefs, String path) {
        // The preference defaults to true, so files are scanned unless the user switched this off.
        if (prefs.getBoolean("sync_to_gallery", true))
            DefaultPaths.scanFile(getContext(), path);
    }

    /**
     * Replaces the request's listeners with ones bound to these views, then draws the current
     * progress once so the row is correct before the next callback.
     */
    public static void bindDownloadProgress(final DownloadsListActivity activity, final DownloadsFragment fragment, final int downloadId, final ProgressBar bar, final TextView sizeText) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        final DownloadRequest download = PRDownloader.getDownload(downloadId);
        download.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {
                Logger.i("onCancel");
                fragment.refresh(false);
            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {
                Logger.i("onPause");
                fragment.refresh(false);
            }
        }).setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // Float math turns, for example, 2,500,000 of 10,000,000 bytes into 25. With a
                // total of 0, the division gives NaN or infinity, which the int cast turns into 0
                // or Integer.MAX_VALUE.
                int percent = (int) (progress.currentBytes * 100.0f / progress.totalBytes);
                bar.setProgress(percent);
                sizeText.setText(DefaultPaths.formatSize(progress.currentBytes) + " / " + DefaultPaths.formatSize(progress.totalBytes));
            }
        }).setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {
                Logger.i("onStartOrResume");
                fragment.refresh(false);
            }
        }).setOnDownloadListener(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                Logger.i("onDownloadComplete");
                // A non-empty custom path means moving the file, which is file I/O and runs on a
                // new thread; otherwise the file stays in PRDownloader's directory and the UI is
                // refreshed directly.
                if (!TextUtils.isEmpty(prefs.getString("download_path", ""))) {
                    // Move the finished file to the chosen download folder off the main thread
                    Thread thread = new Thread() {
                        @Override
                        public void run() {

                            File src = new File(download.getDirPath() + "/" + download.getFileName());
                            File target = new File(prefs.getString("download_path", ""), download.getFileName());
                            File targetDir = new File(prefs.getString("download_path", ""));
                            Logger.i(src.toString() + "\n" + target.toString());
                            // If the chosen folder does not exist, nothing is moved and the
                            // original location is scanned instead.
                            if (targetDir.exists()) {
                                FileMover fileMover = new FileMover();
                                fileMover.moveFile(src, target);
                                syncToGallery(prefs, target.getAbsolutePath());
                            } else
                                syncToGallery(prefs, src.getAbsolutePath());

                            // The fragment and activity are touched only after hopping back to the
                            // main thread through the shared handler.
                            MyApplication.instance.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    fragment.refresh(true);
                                    activity.refreshFinished();
                                }
                            });
                        }
                    };
                    thread.start();
                } else {
                    syncToGallery(prefs, download.getDirPath() + "/" + download.getFileName());
                    fragment.refresh(true);
                    activity.refreshFinished();
                }
            }

            @Override
            public void onError(com.downloader.Error error) {
                Logger.i("error :: " + error.toString());
                fragment.refresh(false);
            }
        });
        bar.setProgress((int) (download.getDownloadedBytes() * 100.0f / download.getTotalBytes()));
        sizeText.setText(DefaultPaths.formatSize(download.getDownloadedBytes()) + " / " + DefaultPaths.formatSize(download.getTotalBytes()));
    }

    /**
     * Created with no looper argument while the Application is being built, so it posts to the
     * main thread's looper.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
        StoreLauncher.setup(0);
        instance = this;
        PrettyFormatStrategy formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false).tag("VideoDownloader").build();
        // Both adapters return false for every priority, so all Logger output is dropped, both to
        // logcat and to disk.
        Logger.addLogAdapter(new AndroidLogAdapter(formatStrategy) {
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
        Logger.addLogAdapter(new DiskLogAdapter(){
            @Override
            public boolean isLoggable(int priority, String tag) {
                return false;
            }
        });
        // The database lets PRDownloader keep download state between runs; both timeouts are in
        // milliseconds.
        PRDownloaderConfig config = PRDownloaderConfig.newBuilder()
                .setDatabaseEnabled(true)
                .setReadTimeout(30_000)
                .setConnectTimeout(30_000)
                .build();
        PRDownloader.initialize(getApplicationContext(), config);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
