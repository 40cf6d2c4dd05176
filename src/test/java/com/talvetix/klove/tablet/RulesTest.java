/*
 * Checks the small rules the app's jobs depend on, mostly without a screen: JSON builders that
 * unwrap a "d" reply, WebService and ModelHandler against a real local HttpServer, the preference
 * list helpers, the alarm time conversion through MainActivity's picker, and the once-a-day
 * batching of play events read from the Tracker log. serve starts a server on a free port that
 * fails a set number of requests before succeeding, and counts every hit in requests. That counter
 * is shared by every server within a test, so tests reset it before starting another server, and
 * the @After hook stops the last server stored.
 */
package com.talvetix.klove.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;
import com.talvetix.klove.tablet.builders.AdsBuilder;
import com.talvetix.klove.tablet.builders.ModelBuilder;
import com.talvetix.klove.tablet.builders.SongBuilder;
import com.talvetix.klove.tablet.builders.SongListBuilder;
import com.talvetix.klove.tablet.builders.VerseBuilder;
import com.talvetix.klove.tablet.handlers.ModelHandler;
import com.talvetix.klove.tablet.handlers.ModelListener;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.models.Verse;
import com.talvetix.klove.tablet.utils.PrefHelper;
import com.talvetix.klove.tablet.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTimePickerDialog;

/** The rules the jobs rest on: builders, web calls, preferences, alarm times, daily batching. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * One song reply that carries all six station keys; tests reuse it bare, inside a "d" object
     * and inside a "d" array.
     */
    private static final String SONG = "{\"SongID\":7,\"Title\":\"T\",\"Artist\":\"A\",\"Link\":\"L\",\"AlbumImage\":\"I\",\"LyricsText\":\"Y\"}";
    private final Device device = new Device();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * An AtomicInteger, because the server handler runs on the HttpServer's own threads while the
     * test reads the count.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /** A server that fails the first failures requests with a 500, then answers body. */
    private String serve(int failures, String body) throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The counter is incremented before the comparison, so with failures set to 1 the
            // first request gets a 500 and the second gets a 200.
            boolean failing = requests.incrementAndGet() <= failures;
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Failing answers carry the same body, so callers can only tell failure by the status
            // code.
            exchange.sendResponseHeaders(failing ? 500 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        // The server is null in tests that never call serve.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void songBuildersReadTheStationsKeysAndRoundTripFavourites() throws Exception {
        // A null reply gives an empty list from the list builder but null from the single song
        // builder.
        assertTrue(new SongListBuilder().build(null).isEmpty());
        assertNull(new SongBuilder().build(null));
        Song song = new SongBuilder().build("{\"d\":" + SONG + "}");
        // Feeds the song's own JSON back through buildSong to prove getJsonString writes the same
        // keys the station's reply uses.
        Song again = Song.buildSong(new JSONObject(song.getJsonString()));
        assertEquals(Arrays.asList(7, "T", "A", "L", "I", "Y"), Arrays.asList(again.getId(), again.getTitle(), again.getArtist(),
                again.getLink(), again.getAlbumImage(), again.getLyricsText()));
        // Missing keys fall back to 0 for the id and to an empty string for text.
        Song bare = Song.buildSong(new JSONObject("{}"));
        assertEquals(0, bare.getId());
        assertEquals("", bare.getTitle());
        // A list entry with only SongID still builds, so partial entries are not dropped.
        List<Song> list = new SongListBuilder().build("{\"d\":[" + SONG + ",{\"SongID\":8}]}");
        assertEquals(Arrays.asList(7, 8), Arrays.asList(list.get(0).getId(), list.get(1).getId()));
        try {
            // A reply without "d" throws a JSONException instead of yielding an empty list.
            new SongListBuilder().build("{\"e\":[]}");
            fail("a reply without d is an error");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void verseBuilderReadsDotNetDatesAndFallsBackToNow() throws Exception {
        assertNull(new VerseBuilder().build(""));
        // The escaped slash form of the date wrapper is parsed, and the number inside is read back
        // exactly as milliseconds.
        Verse verse = new VerseBuilder().build("{\"d\":{\"Text\":\"x\",\"Date\":\"\\/Date(1388534400000)\\/\"}}");
        assertEquals(1388534400000L, verse.getDate().getTimeInMillis());
        assertEquals("", verse.getReference());
        // A zero value, a value with an offset suffix and an empty string all make the builder
        // fall back to the current time, so each result must not be earlier than the moment taken
        // just before building.
        for (String date : new String[] {"/Date(0)/", "/Date(1388534400000+0000)/", ""}) {
            long before = System.currentTimeMillis();
            Verse now = new VerseBuilder().build(new JSONObject().put("d", new JSONObject().put("Date", date)).toString());
            assertTrue(date, now.getDate().getTimeInMillis() >= before);
        }
    }

    @Test
    public void adsBuilderDefaultsTheDelayAndNeedsTheAdList() throws Exception {
        // A null reply and a delay that is not a number both leave the delay at 3.
        assertEquals(3, new AdsBuilder().build(null).getDelay());
        assertEquals(3, new AdsBuilder().build("{\"ads\":[{}],\"delay\":\"soon\"}").getDelay());
        try {
            // A reply without the ads list throws, even when it has a valid delay.
            new AdsBuilder().build("{\"delay\":4}");
            fail("a reply without ads is an error");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void webServiceTriesUpToItsRetryTimesAndRethrowsTheLastFailure() throws Exception {
        // One failure, then success.
        String url = serve(1, "fine");
        // The third argument caps the attempts: with 3, the first request gets a 500 and the
        // second returns the body, so two requests are made in all.
        assertEquals("fine", new WebService(url, 2, 3).invoke());
        assertEquals(2, requests.get());
        // With 0 attempts invoke makes no request and returns null, which the unchanged count of 2
        // confirms.
        assertNull(new WebService(url, 2, 0).invoke());
        assertEquals(2, requests.get());

        requests.set(0);
        String failing = serve(99, "down");
        try {
            // All three attempts get a 500, and the last failure is rethrown as an
            // HttpResponseException that keeps the status code.
            new WebService(failing, 2, 3).invoke();
            fail("all attempts failed");
        } catch (HttpResponseException expected) {
            assertEquals(500, expected.getStatusCode());
        }
        assertEquals(3, requests.get());
    }

    /** A handler of the song list from any URL, as RecentSongsHandler is for the station's. */
    private List<Song> fetch(String url) throws Exception {
        List<List<Song>> received = new ArrayList<>();
        // An anonymous ModelHandler that points the shared fetch and parse path at any URL, so the
        // test controls the reply.
        new ModelHandler<List<Song>>(null) {
            protected ModelBuilder<List<Song>> getBuilder() {
                return new SongListBuilder();
            }

            protected ModelListener<List<Song>> getListener() {
                // The listener records whatever model arrives, null included, so a failure still
                // ends the wait below.
                return (uri, model) -> received.add(model);
            }

            public Uri getUri() {
                return Uri.parse(url);
            }
        }.execute();
        // execute returns before the reply arrives, so the test polls until the listener has been
        // called.
        assertTrue(device.runUntil(() -> !received.isEmpty()));
        return received.get(0);
    }

    @Test
    public void modelHandlerUnwrapsJsonAndGivesNullOnErrors() throws Exception {
        // The reply is wrapped in parentheses with a trailing semicolon, and the handler still
        // reaches the song, so it strips that wrapper before parsing.
        assertEquals(7, fetch(serve(0, "({\"d\":[" + SONG + "]});")).get(0).getId());
        // serve overwrites the server field, so the old server is stopped first.
        stopServer();
        // A truncated JSON body reaches the listener as null instead of throwing.
        assertNull(fetch(serve(0, "{\"d\":[" + SONG + "]")));
        stopServer();
        requests.set(0);
        // With every request failing, the handler makes three attempts before giving null.
        assertNull(fetch(serve(99, "{}")));
        assertEquals(3, requests.get());
        // An address with no host also ends in null.
        assertNull(fetch("http://"));
    }

    @Test
    public void preferenceListsJoinAndSplitOnTheDelimiter() {
        // Items are joined with the given delimiter, and an item containing a space comes back
        // unchanged.
        PrefHelper.saveStringListPref(context, "S", Arrays.asList("a", "b c"), ";;");
        assertEquals(Arrays.asList("a", "b c"), PrefHelper.getStringListPref(context, "S", ";;"));
        // Saving an empty list reads back as an empty list rather than as one empty item.
        PrefHelper.saveStringListPref(context, "S", new ArrayList<String>(), ";;");
        assertTrue(PrefHelper.getStringListPref(context, "S", ";;").isEmpty());
        PrefHelper.saveIntegerListPref(context, "I", Arrays.asList(3, 12), ";;");
        // The raw stored value is the plain joined string, here 3 and 12 around the delimiter.
        assertEquals("3;;12", PrefHelper.getSharedPreferences(context).getString("I", null));
        assertEquals(Arrays.asList(3, 12), PrefHelper.getIntegerListPref(context, "I", ";;"));
        // A key that was never saved reads as an empty list.
        assertTrue(PrefHelper.getIntegerListPref(context, "none", ";;").isEmpty());
        // A stored item that is not a number makes the integer reader throw NumberFormatException
        // instead of skipping it.
        PrefHelper.savePref(context, "I", "3;;x");
        try {
            PrefHelper.getIntegerListPref(context, "I", ";;");
            fail("not a number");
        } catch (NumberFormatException expected) {
        }
    }

    /**
     * Autoplay is turned off so the stream does not start during these checks, and the short run
     * lets startup finish first.
     */
    private MainActivity launch() throws Exception {
        PrefHelper.savePref(context, "PLAY_ON_LAUNCH", false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.run(200);
        return activity;
    }

    @Test
    public void alarmTimesConvertBetweenTwelveAndTwentyFourHours() throws Exception {
        MainActivity activity = launch();
        // Each case holds: the stored time, the hour and minute the picker should open at, the
        // hour and minute then picked, and the string that should be stored. For example, "12:30
        // am" opens at 0:30, and picking 0 and 5 stores "12:05 am". The picker's minute is not
        // zero-padded, while the stored minute is.
        String[][] cases = {{"12:30 am", "0:30", "0", "5", "12:05 am"}, {"12:00 pm", "12:0", "13", "7", "1:07 pm"}, {"3:05 pm", "15:5", "12", "0", "12:00 pm"}};
        for (String[] c : cases) {
            PrefHelper.savePref(activity, "ALARM_TIME", c[0]);
            activity.findViewById(R.id.alarm_time).performClick();
            ShadowTimePickerDialog picker = shadowOf((TimePickerDialog) ShadowTimePickerDialog.getLatestDialog());
            assertEquals(c[1], picker.getHourOfDay() + ":" + picker.getMinute());
            ((TimePickerDialog) ShadowTimePickerDialog.getLatestDialog()).updateTime(Integer.parseInt(c[2]), Integer.parseInt(c[3]));
            ((TimePickerDialog) ShadowTimePickerDialog.getLatestDialog()).getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
            device.run(50);
            assertEquals(c[4], PrefHelper.getSharedPreferences(activity).getString("ALARM_TIME", null));
        }
    }

    @Test
    public void setAlarmMovesAPassedTimeToTomorrowAndOffCancels() throws Exception {
        MainActivity activity = launch();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // setAlarm only schedules while ALARM_STATE is true.
        PrefHelper.savePref(activity, "ALARM_STATE", true);
        // Midnight today has always passed by the time the test runs, so the alarm must move to
        // tomorrow's midnight.
        PrefHelper.savePref(activity, "ALARM_TIME", "12:00 am");
        activity.setAlarm();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        midnight.add(Calendar.DATE, 1);
        assertEquals(midnight.getTimeInMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        // Exactly one alarm exists, so setting a time does not add to an earlier one.
        assertEquals(1, alarms.getScheduledAlarms().size());

        // 11:59 pm today is normally still ahead, so it stays on today: tomorrow's midnight minus
        // 60000 ms, which is one minute. The count stays at 1 because the new time replaces the
        // old alarm.
        PrefHelper.savePref(activity, "ALARM_TIME", "11:59 pm");
        activity.setAlarm();
        assertEquals(midnight.getTimeInMillis() - 60000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Turning the state off and calling setAlarm again cancels the pending alarm.
        PrefHelper.savePref(activity, "ALARM_STATE", false);
        activity.setAlarm();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private static long playEvents() {
        // Counts the Tracker log lines that report a play event; the tests read the app's
        // reporting only through this log.
        return ShadowLog.getLogsForTag("Tracker").stream().filter(item -> item.msg.startsWith("event default player/play/")).count();
    }

    @Test
    public void playsAreReportedOncePerDayWithTheirCount() {
        // The first play is reported at once.
        Utils.trackPlayEvent(context, "s");
        assertEquals(1, playEvents());
        Utils.trackPlayEvent(context, "s");
        Utils.trackPlayEvent(context, "s");
        // Later plays on the same day are not reported, but they are counted in LAST_PLAY_COUNT,
        // here 2.
        assertEquals(1, playEvents());
        assertEquals(2, PrefHelper.getSharedPreferences(context).getInt("LAST_PLAY_COUNT", -1));

        // Moves the last report back by 86400000 ms, which is 24 hours, so the next play counts as
        // a new day.
        PrefHelper.savePref(context, "LAST_PLAY_TRACKED", System.currentTimeMillis() - 86400000L);
        Utils.trackPlayEvent(context, "s");
        assertEquals(2, playEvents());
        // The new report carries a count of 3, the two held plays plus this one, and the stored
        // count resets to 0.
        assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(item -> item.msg.equals("event default player/play/s/3")));
        assertEquals(0, PrefHelper.getSharedPreferences(context).getInt("LAST_PLAY_COUNT", -1));
    }
}
