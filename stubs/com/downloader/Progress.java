// Stand-in for the downloader library (not served by the registries here): a small working replacement written from the app's calls.
package com.downloader;

/** Bytes written so far and expected total (0 while the total is unknown). */
public class Progress {
    public final long currentBytes;
    public final long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
