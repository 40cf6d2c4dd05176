/*
 * Exercises each page through the real activity. launch builds MainActivity, waits until the
 * recent songs are set and then runs a little longer so the rest of startup settles. page clicks a
 * tab and returns the matching ViewAnimator child, and nextStarted consumes one started activity
 * per call. The Device runs the main looper in real time so server answers and image loads arrive,
 * while several tests advance the looper's clock directly for timed behaviour.
 */
package com.talvetix.klove.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvetix.klove.tablet.handlers.AdHandler;
import com.talvetix.klove.tablet.models.Ads;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.utils.PrefHelper;
import com.talvetix.klove.tablet.utils.Utils;
import com.talvetix.klove.tablet.views.NowPlaying;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The pages' jobs, each through MainActivity as the app joins it, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own Device and clock
     * setting.
     */
    private final Device device = new Device();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity launch(Intent intent) throws Exception {
        // The controller is kept so a test can pause and resume this same activity.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Waits up to ten seconds for the recent songs to be set, then runs 200 ms more for work
        // posted after them.
        assertTrue(device.runUntil(() -> activity.getRecentSongs() != null));
        device.run(200);
        return activity;
    }

    private View page(int index) {
        ViewGroup views = (ViewGroup) activity.findViewById(R.id.views);
        // Tab order must match the order of the ViewAnimator's children, since the same index
        // picks both.
        int[] tabs = {R.id.player_button, R.id.last_5_button, R.id.my_favs_button, R.id.daily_verse_button, R.id.contact_button};
        activity.findViewById(tabs[index]).performClick();
        return views.getChildAt(index);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void nowPlayingShowsTheNewestSongWithArtAndFavouriteAndFollowsThePlayLog() throws Exception {
        // 105 is the id of the newest song, Lanterns, so its star starts selected; it is saved
        // before launch so the first display already reads it.
        PrefHelper.savePref(RuntimeEnvironment.getApplication(), "KLOVE_FAV_LIST", "105");
        launch(null);
        View now = page(0);
        ImageView thumb = (ImageView) now.findViewById(R.id.thumb);
        assertTrue(device.runUntil(() -> thumb.getDrawable() instanceof BitmapDrawable));
        assertTrue(now.findViewById(R.id.fav_button).isSelected());
        assertTrue(device.runUntil(() -> "Lanterns".equals(text(activity.getWindow().getDecorView(), R.id.title_text))));

        // The stubs server reads its play log from this file; the test appends to it and always
        // writes the saved bytes back.
        Path log = Paths.get("stubs/data/playlog.txt");
        byte[] saved = Files.readAllBytes(log);
        try {
            // A poll still under way when the activity pauses schedules no other: the new song
            // shows only once the activity resumes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            controller.pause();
            device.run(500);
            // Appends song id 106 as the newest entry while the activity is paused.
            Files.write(log, "106\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            // Four seconds of running while paused must leave the title unchanged.
            device.run(4000);
            assertEquals("Lanterns", text(activity.getWindow().getDecorView(), R.id.title_text));
            controller.resume();
            assertTrue(device.runUntil(() -> "Carry Me".equals(text(activity.getWindow().getDecorView(), R.id.title_text))));
            // Only 105 is a favourite, so the star clears for the new song.
            assertFalse(now.findViewById(R.id.fav_button).isSelected());
        } finally {
            // Restored in finally so later tests see the original play log even when an assert
            // fails.
            Files.write(log, saved);
        }
    }

    @Test
    public void lyricsAreFetchedOnceShownAndTheHandleClosesThem() throws Exception {
        launch(null);
        View now = page(0);
        now.findViewById(R.id.lyrics_button).performClick();
        View lyrics = now.findViewById(R.id.lyrics_layout);
        assertEquals(View.VISIBLE, lyrics.getVisibility());
        // The lyrics arrive from the server after the panel opens.
        assertTrue(device.runUntil(() -> text(now, R.id.lyrics_text).startsWith("We hang our lanterns high")));

        now.findViewById(R.id.lyrics_handle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Gives the panel time to close before the visibility check.
        device.run(600);
        assertEquals(View.INVISIBLE, lyrics.getVisibility());
        now.findViewById(R.id.lyrics_button).performClick();
        // There is no wait here: the text must already be there on reopening, so the lyrics are
        // kept rather than fetched again.
        assertTrue(text(now, R.id.lyrics_text).startsWith("We hang our lanterns high"));
    }

    @Test
    public void starsStoreFavouritesThatTheFavsTabListsAndDeletes() throws Exception {
        launch(null);
        page(0).findViewById(R.id.fav_button).performClick();
        // Last 5 shows five cards with the newest first, and that card's star now matches the one
        // set on Now Playing.
        ViewGroup cards = (ViewGroup) page(1).findViewById(R.id.songs_layout);
        assertEquals(5, cards.getChildCount());
        assertTrue(cards.getChildAt(0).findViewById(R.id.fav_button).isSelected());
        // Stars the third song, which the favourites page then shows as Open Road.
        cards.getChildAt(2).findViewById(R.id.fav_button).performClick();

        View favs = page(2);
        ViewGroup favCards = (ViewGroup) favs.findViewById(R.id.songs_layout);
        assertEquals(2, favCards.getChildCount());
        assertEquals("Lanterns", text(favCards.getChildAt(0), R.id.title_text));
        assertEquals("Open Road", text(favCards.getChildAt(1), R.id.title_text));
        // The left arrow stays hidden on the first favourites page.
        assertEquals(View.INVISIBLE, favs.findViewById(R.id.fav_arrow_left).getVisibility());

        favCards.getChildAt(0).findViewById(R.id.delete_fav_button).performClick();
        assertEquals(1, favCards.getChildCount());
        assertEquals("Open Road", text(favCards.getChildAt(0), R.id.title_text));
        // Deleting Lanterns leaves only id 103 in the preference, whose entries are joined by
        // ";;".
        assertEquals(Arrays.asList(103), PrefHelper.getIntegerListPref(activity, "KLOVE_FAV_LIST", ";;"));

        // Five more stars through Utils make six favourites, and with six the right arrow shows.
        for (int id = 201; id <= 205; id++) {
            Utils.toggleFav(activity, Song.buildSong(new JSONObject("{SongID:" + id + "}")), true);
        }
        assertEquals(View.VISIBLE, page(2).findViewById(R.id.fav_arrow_right).getVisibility());
    }

    @Test
    public void buyOpensTheSongsLink() throws Exception {
        launch(null);
        page(0).findViewById(R.id.buy_button).performClick();
        Intent buy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        // The link of song 105, the newest song.
        assertEquals(Uri.parse("http://store.radio.example/song/105"), buy.getData());
    }

    @Test
    public void shareOpensTheChooserWithTargetedFacebookAndTwitterIntents() throws Exception {
        launch(null);
        // Registers three apps that answer a plain-text send; only two of them get their own
        // targeted intent.
        for (String pkg : new String[] {"com.facebook.katana", "com.twitter.android", "com.example.mail"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = pkg;
            info.activityInfo.name = pkg + ".Share";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        page(0).findViewById(R.id.share_button).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String message = "I'm listening to Lanterns by Ben Alder\n\nhttp://store.radio.example/song/105";
        // The chooser's own send intent carries the message built from title, artist and link.
        assertEquals(message, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] targeted = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Twitter's intent comes first with the full message, while the second targeted intent
        // carries only the song link.
        assertEquals(2, targeted.length);
        assertEquals("com.twitter.android", ((Intent) targeted[0]).getPackage());
        assertEquals(message, ((Intent) targeted[0]).getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("http://store.radio.example/song/105", ((Intent) targeted[1]).getStringExtra(Intent.EXTRA_TEXT));

        View verse = page(3);
        assertTrue(device.runUntil(() -> text(verse, R.id.verse_text).length() > 0));
        verse.findViewById(R.id.share_button).performClick();
        Intent verseChooser = nextStarted();
        // The verse message is the read_verse string, a blank line, the verse text and then its
        // reference.
        assertEquals(activity.getString(R.string.read_verse) + "\n\n" + text(verse, R.id.verse_text) + "\n" + text(verse, R.id.reference_text),
                verseChooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void dailyVerseStepsThroughSevenDaysAndOpensItsLinks() throws Exception {
        launch(null);
        View verse = page(3);
        assertTrue(device.runUntil(() -> text(verse, R.id.verse_text).length() > 0));
        String today = text(verse, R.id.verse_text);
        String todayDate = text(verse, R.id.verse_date_text);

        View back = verse.findViewById(R.id.verse_left_button);
        View forward = verse.findViewById(R.id.verse_right_button);
        // Today is the newest day, so the forward arrow starts hidden.
        assertEquals(View.INVISIBLE, forward.getVisibility());
        back.performClick();
        // The date changes at once, while the new day's text is fetched and has to be waited for.
        assertNotEquals(todayDate, text(verse, R.id.verse_date_text));
        assertTrue(device.runUntil(() -> text(verse, R.id.verse_text).length() > 0));
        assertNotEquals(today, text(verse, R.id.verse_text));
        assertEquals(View.VISIBLE, forward.getVisibility());
        // Together with the first step back this makes six steps, reaching the oldest of seven
        // days, where the back arrow hides.
        for (int day = 2; day <= 6; day++) {
            back.performClick();
            assertTrue("day " + day, device.runUntil(() -> text(verse, R.id.verse_text).length() > 0));
        }
        assertEquals(View.INVISIBLE, back.getVisibility());

        verse.findViewById(R.id.context_button).performClick();
        assertTrue(nextStarted().getData().toString().startsWith("http://bible.radio.example/"));
        verse.findViewById(R.id.sign_up_button).performClick();
        // The sign-up page opens at a fixed address.
        assertEquals("http://www.radio-station.example/m/verse/signup.aspx?n=1", nextStarted().getDataString());

        // Shown again, it is back at today with the arrows as they stand there.
        page(0);
        page(3);
        assertEquals(todayDate, text(verse, R.id.verse_date_text));
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(View.INVISIBLE, forward.getVisibility());
    }

    @Test
    public void contactOpensEmailAndTheWebsite() throws Exception {
        launch(null);
        View contact = page(4);
        contact.findViewById(R.id.email_klove).performClick();
        Intent email = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:contact@radio.example", email.getDataString());
        contact.findViewById(R.id.klovewebsitebutton).performClick();
        assertEquals("http://www.radio.example", nextStarted().getDataString());

        // With no email app on the tablet, the tap says so instead of crashing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        contact.findViewById(R.id.email_klove).performClick();
        assertEquals(activity.getString(R.string.no_email_app), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsTogglePlayOnLaunchAndShowTheAlarmTime() throws Exception {
        // Saved before launch so the settings panel shows it after the set_alarm label.
        PrefHelper.savePref(RuntimeEnvironment.getApplication(), "ALARM_TIME", "7:05 am");
        launch(null);
        activity.findViewById(R.id.settings_button).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_layout).getVisibility());
        assertEquals(activity.getString(R.string.set_alarm) + "7:05 am", ((TextView) activity.findViewById(R.id.alarm_time)).getText().toString());
        activity.findViewById(R.id.play_on_launch).performClick();
        // Reading with a default of true shows that the click stored false.
        assertFalse(PrefHelper.getSharedPreferences(activity).getBoolean("PLAY_ON_LAUNCH", true));
        // A touch down on the handle is enough to start closing the panel.
        activity.findViewById(R.id.settings_handle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        device.run(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.settings_layout).getVisibility());
    }

    @Test
    public void theVolumeSliderFollowsAndSetsTheMusicVolume() throws Exception {
        launch(null);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar slider = (SeekBar) activity.findViewById(R.id.volumeBar);
        // The volume is set outside the slider; the 1100 ms run gives the slider time to pick it
        // up.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        device.run(1100);
        assertEquals(4, slider.getProgress());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
        slider.setProgress(9);
        // Moving the slider sets the music stream volume straight away, with no looper run.
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * Returns the index of the first selected dot, or -1 if none is selected.
     */
    private static int selectedDot(ViewGroup dots) {
        for (int x = 0; x < dots.getChildCount(); x++) {
            if (dots.getChildAt(x).isSelected()) {
                return x;
            }
        }
        return -1;
    }

    @Test
    public void adsRotateEveryFiveSecondsAndFollowDotsAndFlings() throws Exception {
        launch(null);
        NowPlaying now = (NowPlaying) page(0);
        ViewGroup dots = (ViewGroup) now.findViewById(R.id.ad_dots_layout);
        ViewGroup ads = (ViewGroup) now.findViewById(R.id.ad_container);
        assertEquals(0, selectedDot(dots));
        // Advancing the looper clock by 5 s, the delay app.json gives, moves to the second ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, selectedDot(dots));
        // Each dot's tag is its ad view, and the ad shown is the container's first child.
        assertTrue(ads.getChildAt(0) == dots.getChildAt(1).getTag());

        dots.getChildAt(4).performClick();
        assertEquals(4, selectedDot(dots));
        assertTrue(ads.getChildAt(0) == dots.getChildAt(4).getTag());

        long t = SystemClock.uptimeMillis();
        // A drag from x 400 to x 200 within 20 ms counts as a fling and moves from the fifth ad on
        // to the first.
        ads.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0));
        ads.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 300, 100, 0));
        ads.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 200, 100, 0));
        assertEquals(0, selectedDot(dots));
        assertTrue(ads.getChildAt(0) == dots.getChildAt(0).getTag());
    }

    @Test
    public void adHandlerBuildsTheAdsOfAppJson() throws Exception {
        // A one-element array lets the lambda store the result.
        Ads[] received = new Ads[1];
        new AdHandler((uri, ads) -> received[0] = ads, null).execute();
        assertTrue(device.runUntil(() -> received[0] != null));
        // app.json gives two ads and a delay of 5, which replaces the default of 3 in Ads.
        assertEquals(2, received[0].getAds().size());
        assertEquals(5, received[0].getDelay());
    }

    @Test
    public void analyticsGetsTheCampaignScreensAndEvents() throws Exception {
        // Launched from a link with a path and a utm query, which the tracker logs as a campaign.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.radio.example/spring?utm_source=mail")));
        page(3);
        page(0).findViewById(R.id.buy_button).performClick();
        StringBuilder hits = new StringBuilder();
        // Tracker hits are read from the log under the "Tracker" tag, one line each.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            hits.append(item.msg).append('\n');
        }
        assertTrue(hits.toString(), hits.indexOf("campaign /spring\n") >= 0);
        assertTrue(hits.toString(), hits.indexOf("view home\n") >= 0);
        assertTrue(hits.toString(), hits.indexOf("view daily verse\n") >= 0);
        // Starting playback logs the stream URL as part of the event label.
        assertTrue(hits.toString(), hits.indexOf("event default player/play/http://listen.stream-cdn.example/stream/main.mp3/1\n") >= 0);
        // The buy tap logs the title and artist joined by a hyphen.
        assertTrue(hits.toString(), hits.indexOf("event song actions/buy/Lanterns-Ben Alder/0\n") >= 0);
    }
}
