// Stand-in for the downloader library (not served by the registries here): a small working replacement written from the app's calls.
package com.downloader;

/** Told on the main thread after a download was cancelled. */
public interface OnCancelListener {
    void onCancel();
}
