/*
 * Checks that a tap on the first view in a detail screen's video block starts VideoViewActivity
 * with that item's video URL. It checks that the player starts playback. It also checks that both
 * the up (Home) item and the back button finish the player.
 */
package org.alrelia;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Before
    public void startServer() throws Exception {
        StubServer.start();
    }

    @Test
    public void posterOpensThePlayerOfTheItemsVideo() throws Exception {
        // stubs/data.json: item 1002 has the video /video/1002-1.mp4.
        String path = StubServer.start() + "/video/1002-1.mp4";
        DetailViewActivity detail = ImagesTest.openDetail("1002");
        ((ViewGroup) detail.findViewById(R.id.video_block)).getChildAt(0).performClick();
        Intent started = shadowOf(detail).getNextStartedActivity();

        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, started).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(path, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        player.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(player.isFinishing());

        // A fresh player is built from the same intent because the first one is already finishing.
        VideoViewActivity again = Robolectric.buildActivity(VideoViewActivity.class, started).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }
}
