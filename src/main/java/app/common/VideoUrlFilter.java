package app.common;

import java.util.regex.Pattern;

/**
 * Tells which of the URLs a page loads are videos that can be downloaded whole.
 */
public class VideoUrlFilter {
    private static final Pattern VIDEO = Pattern.compile("^https?://[^?#]+\\.mp4([?#].*)?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE_RANGE = Pattern.compile("[?&](bytestart|byteend|range)=");

    /**
     * An http(s) URL whose path names an mp4 file, as a page's video player fetches it.
     */
    public static boolean isVideoUrl(String url) {
        return VIDEO.matcher(url).matches();
    }

    /**
     * False when the URL asks for a byte range, which gives only a piece of a streamed video.
     */
    public static boolean isDownloadable(String url) {
        return !BYTE_RANGE.matcher(url).find();
    }
}
