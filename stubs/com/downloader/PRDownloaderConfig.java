// Stand-in for the downloader library (not served by the registries here): a small working replacement written from the app's calls; setDatabaseEnabled is accepted but ignored, download state is kept only for the running process.
package com.downloader;

/** HTTP timeouts used by every download. */
public class PRDownloaderConfig {
    final int connectTimeout;
    final int readTimeout;

    private PRDownloaderConfig(Builder builder) {
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /** Collects the settings; timeouts default to 20 s. */
    public static class Builder {
        private int connectTimeout = 20_000;
        private int readTimeout = 20_000;

        /** Accepted for compatibility; nothing is persisted. */
        public Builder setDatabaseEnabled(boolean enabled) {
            return this;
        }

        /** Read timeout in milliseconds. */
        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /** Connect timeout in milliseconds. */
        public Builder setConnectTimeout(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig(this);
        }
    }
}
