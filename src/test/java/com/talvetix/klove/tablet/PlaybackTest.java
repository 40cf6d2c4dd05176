/*
 * Drives MainActivity under Robolectric to check playback from end to end: starting and stopping
 * the stream, moving from the first stream address to the second when ShadowMediaPlayer is told to
 * throw for it, ending stopped when both fail, and an alarm set in Settings that later reopens the
 * activity with a start_player extra. Each test builds the activity with launch, then uses the
 * shared Device to let asynchronous work advance, and polls the artist and title text views and
 * the play button's selected state through the small helpers. Tests that must start idle save
 * PLAY_ON_LAUNCH as false before launching, while the failover tests leave it alone and expect
 * playback to begin by itself.
 */
package com.talvetix.klove.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.TextView;

import com.talvetix.klove.tablet.utils.PrefHelper;

import java.io.IOException;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTimePickerDialog;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * These two addresses are only keys for ShadowMediaPlayer.addException, so they must equal the
     * addresses the app hands to the media player or the injected failures never happen.
     */
    private static final String URL_1 = "http://listen.stream-cdn.example/stream/main.mp3";
    private static final String URL_2 = "http://listen.stream-cdn.example/stream/backup.mp3";
    private final Device device = new Device();
    private MainActivity activity;

    /**
     * Keeps the built activity in the field so that artist, title and playing read from whichever
     * activity was launched last; most tests pass a null intent.
     */
    private MainActivity launch(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return activity;
    }

    private String artist() {
        return ((TextView) activity.findViewById(R.id.artist_text)).getText().toString();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.title_text)).getText().toString();
    }

    /**
     * The play button's selected state stands for whether the player is running, so no media
     * player internals are inspected.
     */
    private boolean playing() {
        return activity.findViewById(R.id.play_button).isSelected();
    }

    @Test
    public void playShowsBufferingThenTheSongAndStopEndsIt() throws Exception {
        // With autoplay off, the first screen shows the click-to-listen prompt in the artist view
        // instead of starting the stream.
        PrefHelper.savePref(RuntimeEnvironment.getApplication(), "PLAY_ON_LAUNCH", false);
        launch(null);
        device.run(300);
        assertEquals(activity.getString(R.string.click_to_listen), artist());

        activity.findViewById(R.id.play_button).performClick();
        // runUntil returns whether the condition became true, so each wait is also an assertion;
        // the buffering text appears in the artist view before the song's metadata replaces it.
        assertTrue(device.runUntil(() -> activity.getString(R.string.player_buffering).equals(artist())));
        assertTrue(device.runUntil(() -> "Lanterns".equals(title())));
        assertEquals("Ben Alder", artist());

        // A second click on the same button toggles playback off.
        activity.findViewById(R.id.play_button).performClick();
        device.run(100);
        assertFalse(playing());
    }

    @Test
    public void whenUrlOneFailsUrlTwoPlays() throws Exception {
        // setDataSource on the first address now throws an IOException, so reaching a title proves
        // the player retried with the second address.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL_1), new IOException("no stream"));
        launch(null);
        assertTrue(device.runUntil(() -> "Lanterns".equals(title())));
        assertTrue(playing());
    }

    @Test
    public void aStreamThatFailsOnBothUrlsEndsStopped() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL_1), new IOException("no stream"));
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL_2), new IOException("no stream"));
        launch(null);
        // With both addresses failing, the artist view returns to the click-to-listen prompt; the
        // extra run afterwards makes sure no late callback turns playing back on.
        assertTrue(device.runUntil(() -> activity.getString(R.string.click_to_listen).equals(artist())));
        device.run(200);
        assertFalse(playing());
    }

    @Test
    @Config(qualifiers = "ja") // a device in another language still reads the stored "6:45 am"
    public void theAlarmIsScheduledAndFiringItPlaysAndTurnsItOff() throws Exception {
        PrefHelper.savePref(RuntimeEnvironment.getApplication(), "PLAY_ON_LAUNCH", false);
        launch(null);
        device.run(200);
        activity.findViewById(R.id.settings_button).performClick();
        activity.findViewById(R.id.alarm_button).performClick();
        activity.findViewById(R.id.alarm_time).performClick();
        // The click on alarm_time opens a time picker, and getLatestDialog returns that dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowTimePickerDialog.getLatestDialog();
        // Picker hours are 0 to 23, so 6 and 45 mean a morning time.
        picker.updateTime(6, 45);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        device.run(50);
        // The stored string keeps the English lowercase am/pm form even under the ja qualifier.
        assertEquals("6:45 am", PrefHelper.getSharedPreferences(activity).getString("ALARM_TIME", null));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Builds the next 6:45 the app should aim for: today if that moment is still ahead,
        // otherwise tomorrow.
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 6);
        expected.set(Calendar.MINUTE, 45);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        if (expected.getTimeInMillis() < System.currentTimeMillis()) {
            expected.add(Calendar.DATE, 1);
        }
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());

        // Sending the scheduled PendingIntent fires the alarm as the system would when the trigger
        // time arrives.
        alarm.operation.send();
        device.run(50);
        // Firing the alarm starts an activity, and the shadow application captures the intent it
        // used.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("start_player", false));
        // Relaunching with the captured intent lets the start_player extra begin playback without
        // a click.
        launch(opened);
        assertTrue(device.runUntil(this::playing));
        // The default of true means a missing key also fails, so this proves firing wrote
        // ALARM_STATE as false.
        assertFalse(PrefHelper.getSharedPreferences(activity).getBoolean("ALARM_STATE", true));
    }
}
