/*
 * Plays one fixed stream URI. onCreate wires the VideoView to a MediaController and sets the URI;
 * onResume starts playback, onPause pauses it, and onDestroy stops playback.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velrotor.reader.utilities.AbstractServerActivity;

/**
 * Plays the live stream (string live_stream_url) in a VideoView with the standard media controls.
 */
public class MediaPlayerActivity extends AbstractServerActivity {

    private static final String TAG = MediaPlayerActivity.class.toString();

    private VideoView videoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_player);
        setTitle(R.string.media_player_title);
        videoView = (VideoView) findViewById(R.id.media_player_video);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(getString(R.string.live_stream_url)));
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
        // Pauses the same player, which the next onResume's start() resumes.
        videoView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopPlayback releases the player; the view is not used after this.
        videoView.stopPlayback();
    }

    @Override
    protected int getMenuResource() {
        return R.menu.kiosk_menu_reference;
    }

    /**
     * Left empty, so no progress view shows on this screen.
     */
    @Override
    public void setSpinnerState(boolean visible) {
    }

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, MediaPlayerActivity.class));
    }
}
