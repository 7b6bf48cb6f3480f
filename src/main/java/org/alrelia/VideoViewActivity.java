/*
 * Plays the video whose address arrives in the intent's "video_url" extra, in a VideoView with a
 * MediaController attached for pause and seeking. Playback is requested at once when the extra is
 * present and non-empty. The toolbar, up arrow, back key and analytics screen name are handled the
 * same way as on the about screen.
 */
package org.alrelia;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Plays one news video, the "video_url" extra from DetailViewActivity, with playback controls.
 */
public class VideoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(R.string.video_view);
        }

        VideoView videoView = findViewById(R.id.video_view);
        MediaController mediaController = new MediaController(this);
        // The controller places its bar relative to this anchor view.
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Without a URL the screen stays empty.
        String videoUrl = getIntent().getStringExtra("video_url");
        if (videoUrl != null && !videoUrl.isEmpty()) {
            // Uri.parse does no checking, so a bad address shows up later as a playback error
            // rather than an exception here.
            videoView.setVideoURI(Uri.parse(videoUrl));
            // Calling start before the video is prepared is allowed: VideoView begins playing once
            // preparation finishes.
            videoView.start();
        }

        AkiApp.getInstance().sendAnalyticsScreenName(getString(R.string.video_view));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            AkiApp.getInstance().finishWithAnimation(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back skips the default handling and leaves finishing to finishWithAnimation, as the up
        // arrow does.
        AkiApp.getInstance().finishWithAnimation(this);
    }
}
