// Stand-in for the BetterVideoPlayer library (not served by the registries here): a framework VideoView wrapped to match the app's calls.
package com.halilibo.bvpkotlin;

/** Player events, delivered on the main thread. */
public interface VideoCallback {
    void onStarted(BetterVideoPlayer player);

    void onPaused(BetterVideoPlayer player);

    void onPreparing(BetterVideoPlayer player);

    void onPrepared(BetterVideoPlayer player);

    void onBuffering(int percent);

    void onError(BetterVideoPlayer player, Exception e);

    void onCompletion(BetterVideoPlayer player);

    void onToggleControls(BetterVideoPlayer player, boolean isShowing);
}
