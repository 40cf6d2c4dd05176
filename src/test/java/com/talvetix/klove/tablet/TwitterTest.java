/*
 * Runs the Twitter sign-in, logout and sharing flows through MainActivity and
 * PrepareRequestTokenActivity under Robolectric. The @Before method launches MainActivity and
 * keeps its controller and preferences for every test. connect taps the Settings button that
 * starts sign-in and builds the sign-in activity from the captured intent. It then plays the
 * browser: it requests the authorize page without following redirects and hands the Location
 * callback back as a VIEW intent. Finally it pauses and resumes MainActivity so that the account
 * text is refreshed from the stored tokens.
 */
package com.talvetix.klove.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.TextView;

import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.twitter.PrepareRequestTokenActivity;
import com.talvetix.klove.tablet.twitter.TwitterManager;
import com.talvetix.klove.tablet.utils.PrefHelper;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
    private final Device device = new Device();
    /**
     * The controller is kept so connect can pause and resume the same activity after sign-in.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences prefs;

    @Before
    public void launch() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        prefs = PrefHelper.getSharedPreferences(activity);
        device.run(300);
    }

    /** Taps connect in Settings and plays the browser: follows the authorize page to the callback. */
    private void connect() throws Exception {
        activity.findViewById(R.id.settings_button).performClick();
        // The account text is filled asynchronously, so the test waits until it is non-empty
        // before reading it.
        assertTrue(device.runUntil(() -> twitterText().getText().length() > 0));
        assertEquals(activity.getString(R.string.not_connected), twitterText().getText().toString());
        // Clearing earlier intents makes the next started activity the one this click opens.
        shadowOf(activity).clearNextStartedActivities();
        // While no account is stored, this button starts the sign-in flow instead of logging out.
        activity.findViewById(R.id.twitter_disconnect_button).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(PrepareRequestTokenActivity.class.getName(), signIn.getComponent().getClassName());
        ActivityController<PrepareRequestTokenActivity> twitter = Robolectric.buildActivity(PrepareRequestTokenActivity.class, signIn).setup();
        // The sign-in activity opens the authorize page by starting another activity whose data is
        // the page's URL.
        assertTrue(device.runUntil(() -> shadowOf(twitter.get()).peekNextStartedActivity() != null));
        Uri page = shadowOf(twitter.get()).getNextStartedActivity().getData();
        HttpURLConnection browser = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed so that the Location header, which holds the callback, can be
        // read.
        browser.setInstanceFollowRedirects(false);
        String callback = browser.getHeaderField("Location");
        assertTrue(callback, callback.startsWith(TwitterManager.OAUTH_CALLBACK_URL));
        // The callback is delivered as a new intent, the way a browser returns to the app.
        twitter.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(callback)));
        // The sign-in activity finishes once it has handled the callback.
        assertTrue(device.runUntil(() -> twitter.get().isFinishing()));
        controller.pause().resume();
    }

    private TextView twitterText() {
        return (TextView) activity.findViewById(R.id.twitter_text);
    }

    @Test
    public void connectingShowsTheAccountAndLoggingOutClearsIt() throws Exception {
        connect();
        // The access token from the callback is now stored in the shared preferences.
        assertTrue(prefs.getString("oauth_token", "").startsWith("7001-"));
        assertTrue(device.runUntil(() -> twitterText().getText().toString().startsWith("Sam Listener")));

        // Once connected, the same button asks for confirmation before logging out.
        activity.findViewById(R.id.twitter_disconnect_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run(50);
        // Logging out removes both the token and the secret, not just one of them.
        assertNull(prefs.getString("oauth_token", null));
        assertNull(prefs.getString("oauth_token_secret", null));
        assertEquals(activity.getString(R.string.not_connected), twitterText().getText().toString());
    }

    @Test
    public void aTweetFromTheShareDialogReachesTwitter() throws Exception {
        connect();
        // org.json accepts unquoted keys and single-quoted values, which keeps the song fixture
        // short.
        Song song = Song.buildSong(new JSONObject("{SongID:102,Title:Harbor,Artist:'Ellen Marsh',Link:'http://store.radio.example/song/102'}"));
        // With an account stored and a song given, the task opens the share dialog instead of
        // starting sign-in.
        new TwitterManager.TwitterAuthTask(prefs, activity, song).execute();
        assertTrue(device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.share_message);
        assertEquals("I'm listening to Harbor by Ellen Marsh\n\nhttp://store.radio.example/song/102", message.getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.post_button).performClick();
        // Success is only visible as the toast text.
        assertTrue(device.runUntil(() -> "Tweet sent!".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void withoutAnAccountSharingStartsTheSignIn() throws Exception {
        shadowOf(activity).clearNextStartedActivities();
        // With no stored tokens, the task starts the sign-in activity even though no song is
        // given.
        new TwitterManager.TwitterAuthTask(prefs, activity, null).execute();
        assertTrue(device.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(PrepareRequestTokenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
