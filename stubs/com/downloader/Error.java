// Stand-in for the downloader library (not served by the registries here): a small working replacement written from the app's calls.
package com.downloader;

/** Why a download failed; {@link #toString()} returns the message. */
public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
