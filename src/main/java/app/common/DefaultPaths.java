package app.common;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.text.DecimalFormat;

/**
 * Where downloads land while no folder is chosen, and small file helpers.
 */
public class DefaultPaths {
    /**
     * The downloader's own folder on the primary external storage.
     */
    public static String defaultPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoDownloader";

    /**
     * Tells the media scanner of the file, so the gallery shows it.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }

    /**
     * A byte count in the largest unit that keeps it at least 1, e.g. 13107200 gives "12.5 MB".
     */
    public static String formatSize(long size) {
        if (size <= 0) {
            return "0 B";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
        int unit = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + units[unit];
    }
}
