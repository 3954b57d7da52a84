package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.velrotor.reader.utilities.AbstractServerActivity;

/**
 * Plays the live stream (string live_stream_url) in a VideoView with the standard media
 * controls. The spinner shows until the stream is prepared.
 */
public class MediaPlayerActivity extends AbstractServerActivity {

    private static final String TAG = MediaPlayerActivity.class.toString();

    private VideoView videoView;
    private ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player);
        setTitle(R.string.media_player_title);
        videoView = (VideoView) findViewById(R.id.media_player_video);
        progressBar = (ProgressBar) findViewById(R.id.media_player_progress);

        final String url = getString(R.string.live_stream_url);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                setSpinnerState(false);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.w(TAG, getString(R.string.log_error_media_player, what, extra, url));
                setSpinnerState(false);
                Toast.makeText(MediaPlayerActivity.this, R.string.media_player_error, Toast.LENGTH_LONG).show();
                return true;
            }
        });
        setSpinnerState(true);
        videoView.setVideoURI(Uri.parse(url));
        videoView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before the stream is prepared this only marks it to start as soon as it is.
        videoView.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        videoView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    @Override
    public void setSpinnerState(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MediaPlayerActivity.class));
    }
}
