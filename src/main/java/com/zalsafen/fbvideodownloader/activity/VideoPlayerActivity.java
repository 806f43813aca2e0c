/*
 * Plays one local video file full screen: onCreate reads the file path from the "path" intent
 * extra and hands it to BetterVideoPlayer with autoplay on. The activity registers itself as the
 * player's callback so that the end of playback closes the screen. The player is paused in onPause
 * and released in onDestroy.
 */
package com.zalsafen.fbvideodownloader.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.halilibo.bvpkotlin.BetterVideoPlayer;
import com.halilibo.bvpkotlin.VideoCallback;
import com.zalsafen.fbvideodownloader.R;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity implements VideoCallback {
    private BetterVideoPlayer player;

    public void gotItClicked(View view) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The remaining VideoCallback methods have no action but are required by the interface.
     */
    @Override
    public void onBuffering(int percent) {

    }

    @Override
    public void onCompletion(BetterVideoPlayer player) {
        // Closing at the end of playback returns the user to the screen that started the player.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature and fullscreen flag must be set before setContentView; requesting a
        // feature once content exists throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_activity);
        // A missing "path" extra makes new File throw NullPointerException, so callers must always
        // supply it.
        String path = getIntent().getStringExtra("path");

        player = findViewById(R.id.player);

        player.setAutoPlay(true);
        player.setSource(Uri.fromFile(new File(path)));
        player.setCallback(this);
    }

    @Override
    public void onError(BetterVideoPlayer player, Exception e) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        player.pause();
    }

    @Override
    public void onPaused(BetterVideoPlayer player) {

    }

    @Override
    public void onPrepared(BetterVideoPlayer player) {

    }

    @Override
    public void onPreparing(BetterVideoPlayer player) {

    }

    @Override
    public void onStarted(BetterVideoPlayer player) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released at destroy, so a player left and returned to is still set up.
        player.release();
    }

    @Override
    public void onToggleControls(BetterVideoPlayer player, boolean isShowing) {

    }
}
