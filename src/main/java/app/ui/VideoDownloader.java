package app.ui;

import android.net.Uri;
import android.text.TextUtils;

import com.downloader.OnDownloadListener;
import com.downloader.PRDownloader;
import com.orhanobut.logger.Logger;
import com.zalsafen.fbvideodownloader.activity.BrowserActivity;

import app.common.DefaultPaths;
import app.data.DownloadHistory;
import app.model.DownloadItem;

/**
 * Starts the download of a video the browser caught, into the downloader's own folder, and keeps
 * it in the download history.
 */
public class VideoDownloader {
    private final BrowserActivity activity;
    private final DownloadHistory history;

    public VideoDownloader(BrowserActivity activity) {
        this.activity = activity;
        history = new DownloadHistory(activity);
    }

    /**
     * The file is named after the URL's last path segment, or after the current time when the URL
     * has none. The URL then no longer arms the download button.
     */
    public void download(String url) {
        String fileName = Uri.parse(url).getLastPathSegment();
        if (TextUtils.isEmpty(fileName)) {
            fileName = "video_" + System.currentTimeMillis() + ".mp4";
        }
        int id = PRDownloader.download(url, DefaultPaths.defaultPath, fileName).build().start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                Logger.i("onDownloadComplete");
            }

            @Override
            public void onError(com.downloader.Error error) {
                Logger.i("error :: " + error.toString());
            }
        });
        DownloadItem item = new DownloadItem();
        item.setId(id);
        item.setUrl(url);
        item.setDirPath(DefaultPaths.defaultPath);
        item.setFileName(fileName);
        history.add(item);
        activity.ignoredUrls.add(url);
        activity.setDownloadEnabled(false);
    }
}
