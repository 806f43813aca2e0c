// Stand-in for the BetterVideoPlayer library (not served by the registries here): a framework VideoView wrapped to match the app's calls.
package com.halilibo.bvpkotlin;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

/** A FrameLayout holding a centred VideoView that plays the source and reports to a {@link VideoCallback}. */
public class BetterVideoPlayer extends FrameLayout {
    private final VideoView videoView;
    private VideoCallback callback;
    private boolean autoPlay;

    public BetterVideoPlayer(Context context) {
        this(context, null);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (callback != null) {
                    callback.onPrepared(BetterVideoPlayer.this);
                }
                if (autoPlay) {
                    videoView.start();
                    if (callback != null) {
                        callback.onStarted(BetterVideoPlayer.this);
                    }
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callback != null) {
                    callback.onCompletion(BetterVideoPlayer.this);
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (callback != null) {
                    callback.onError(BetterVideoPlayer.this, new Exception("what=" + what + " extra=" + extra));
                }
                return true;
            }
        });
    }

    /** Whether playback starts as soon as the source is prepared. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Starts preparing uri; onPreparing is reported if a callback is already set. */
    public void setSource(Uri uri) {
        videoView.setVideoURI(uri);
        if (callback != null) {
            callback.onPreparing(this);
        }
    }

    public void setCallback(VideoCallback callback) {
        this.callback = callback;
    }

    /** Pauses playback and reports onPaused. */
    public void pause() {
        videoView.pause();
        if (callback != null) {
            callback.onPaused(this);
        }
    }

    /** Stops playback and frees the media player. */
    public void release() {
        videoView.stopPlayback();
    }
}
