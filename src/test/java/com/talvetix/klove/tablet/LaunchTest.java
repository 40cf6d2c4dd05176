/*
 * Checks that launching MainActivity reads the playlist and asks PlayerService to play it. No
 * Device is used, so the service intent is only recorded and never run.
 */
package com.talvetix.klove.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;

import com.talvetix.klove.tablet.models.PlayerInformation;
import com.talvetix.klove.tablet.service.PlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchReadsThePlaylistAndStartsPlayback() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 100 rounds of 50 ms, about five seconds; each round runs due main-looper tasks so
        // the playlist result posted from the background gets handled.
        for (int i = 0; i < 100 && shadowOf(activity).peekNextStartedService() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
        PlayerInformation info = (PlayerInformation) started.getSerializableExtra("PLAYER_INFORMATION");
        // These are url1 and url2 as the stubs playlist serves them.
        assertEquals("http://listen.stream-cdn.example/stream/main.mp3", info.getUrl1());
        assertEquals("http://listen.stream-cdn.example/stream/backup.mp3", info.getUrl2());
        // The play button is already selected once playback has been requested.
        assertTrue(((ImageButton) activity.findViewById(R.id.play_button)).isSelected());
    }
}
