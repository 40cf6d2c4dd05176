/*
 * Drives MainActivity's Facebook sharing and settings against the stubs server. Each test starts
 * signed out, launches the activity and clears the activities started at launch. signIn answers
 * the SDK's login intents through FacebookSignIn, and postFromDialog checks the dialog text, posts
 * and waits for the confirming toast. The Device runs the main looper so the SDK's background
 * requests come back between steps.
 */
package com.talvetix.klove.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.FacebookSignIn;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.talvetix.klove.tablet.builders.VerseBuilder;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.models.Verse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    /**
     * Request code passed back to onActivityResult with each login answer.
     */
    private static final int LOGIN_REQUEST = 0xFACE;
    private final Device device = new Device();
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The SDK keeps the session and its token across tests: each starts signed out.
        Session.setActiveSession(null);
        // Also removes the token the SDK cached in preferences.
        new SharedPreferencesTokenCachingStrategy(RuntimeEnvironment.getApplication()).clear();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        device.run(300);
        // Drops anything started during launch, so the next peek in signIn sees only a login
        // intent.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Answers the two logins the SDK starts (read, then publish) as Facebook's page would. */
    private void signIn() throws Exception {
        for (int step = 0; step < 2; step++) {
            assertTrue(device.runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null));
            Intent login = shadowOf(activity).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // Lets pending main-thread work finish before the answer arrives.
            device.run(100);
            // FacebookSignIn asks the stubs server for a token with the requested permissions and
            // wraps it as the login activity's result.
            activity.onActivityResult(LOGIN_REQUEST, Activity.RESULT_OK, FacebookSignIn.finish(login, "Jane Listener"));
        }
        device.run(100);
    }

    private void postFromDialog(String expectedMessage) throws Exception {
        assertTrue(device.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(expectedMessage, ((TextView) dialog.findViewById(R.id.share_message)).getText().toString());
        dialog.findViewById(R.id.post_button).performClick();
        assertTrue(device.runUntil(() -> activity.getString(R.string.posted_to_facebook).equals(ShadowToast.getTextOfLatestToast())));
        // Resetting makes the next call wait for a new dialog and toast instead of matching the
        // ones just seen.
        ShadowDialog.reset();
        ShadowToast.reset();
    }

    @Test
    public void sharingWithoutASessionStartsTheSdkLogin() {
        // With no open session, sharing starts the SDK login first, even for a null song.
        activity.launchFacebookDialog((Song) null);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSongAndAVerseSharedThroughTheDialogArePosted() throws Exception {
        // org.json accepts the unquoted keys and single-quoted values; keys left out here, such as
        // AlbumImage, come back empty from buildSong.
        Song song = Song.buildSong(new JSONObject("{SongID:103,Title:'Open Road',Artist:Northbound,Link:'http://store.radio.example/song/103'}"));
        activity.launchFacebookDialog(song);
        signIn();
        // The second login step is the one that grants publishing.
        assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
        postFromDialog("I'm listening to Open Road by Northbound\n\nhttp://store.radio.example/song/103");

        Verse verse = new VerseBuilder().build("{d:{Text:'Be still.',Reference:'Psalm 46:10'}}");
        // The session is already open, so the verse goes straight to the dialog with no second
        // sign-in.
        activity.launchFacebookDialog(verse);
        postFromDialog("Today's verse:\n\nBe still.\nPsalm 46:10");
    }

    @Test
    public void settingsShowsTheFacebookNameAndLogsOut() throws Exception {
        activity.findViewById(R.id.settings_button).performClick();
        TextView facebookText = (TextView) activity.findViewById(R.id.facebook_text);
        assertTrue(device.runUntil(() -> facebookText.getText().length() > 0));
        assertEquals(activity.getString(R.string.not_connected), facebookText.getText().toString());

        // While signed out, the same button starts the login.
        activity.findViewById(R.id.facebook_disconnect_button).performClick();
        signIn();
        assertTrue(device.runUntil(() -> facebookText.getText().toString().startsWith("Jane Listener")));

        activity.findViewById(R.id.facebook_disconnect_button).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        device.run(50);
        assertEquals(activity.getString(R.string.not_connected), facebookText.getText().toString());
        assertTrue(!Session.getActiveSession().isOpened());
    }
}
