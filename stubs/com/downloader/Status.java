// Stand-in for the downloader library (not served by the registries here): a small working replacement written from the app's calls.
package com.downloader;

/** Life-cycle state of a download; UNKNOWN for ids not started in this process. */
public enum Status {
    QUEUED, RUNNING, PAUSED, COMPLETED, CANCELLED, UNKNOWN
}
