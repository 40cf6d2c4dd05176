/*
 * Runs the app's single screen, which plays a radio stream, shows the current song and offers
 * sharing and a wake-up alarm. onCreate builds the action bar, player controls, settings panel and
 * a ViewAnimator holding five content views, then a background task reads a playlist for stream
 * URLs and may start PlayerService. While the activity is resumed, two Handler loops run on the
 * main thread: one copies the music stream volume into the slider every second, and one fetches
 * recent songs and re-posts itself three seconds after each reply. Buffering broadcasts from
 * PlayerService set bufferingComplete, which setSongUI reads to choose between buffering text and
 * song details. Facebook sharing first opens a session and gets publish permission, parking the
 * item in fbPendingPostObject until login ends.
 */
package com.talvetix.klove.tablet;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.talvetix.klove.tablet.handlers.ModelListener;
import com.talvetix.klove.tablet.handlers.RecentSongsHandler;
import com.talvetix.klove.tablet.models.PlayerInformation;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.models.Verse;
import com.talvetix.klove.tablet.service.PlayerService;
import com.talvetix.klove.tablet.twitter.PrepareRequestTokenActivity;
import com.talvetix.klove.tablet.twitter.TwitterManager;
import com.talvetix.klove.tablet.utils.PrefHelper;
import com.talvetix.klove.tablet.utils.Utils;
import com.talvetix.klove.tablet.views.ActionBar;
import com.talvetix.klove.tablet.views.ActionBarListener;
import com.talvetix.klove.tablet.views.ContactView;
import com.talvetix.klove.tablet.views.FavsView;
import com.talvetix.klove.tablet.views.KLoveViewListener;
import com.talvetix.klove.tablet.views.Last5View;
import com.talvetix.klove.tablet.views.NowPlaying;
import com.talvetix.klove.tablet.views.SettingsView;
import com.talvetix.klove.tablet.views.ShareDialog;
import com.talvetix.klove.tablet.views.VerseView;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.User;

/**
 * Receives action-bar tab clicks through ActionBarListener and Twitter authorization results
 * through ITwitterAuthListener, both of which route back into the view and share logic below.
 */
public class MainActivity extends Activity implements ActionBarListener,
        TwitterManager.ITwitterAuthListener {
    /**
     * Identifies the alarm PendingIntent. setAlarm cancels and rebuilds it with this same code and
     * FLAG_UPDATE_CURRENT, so at most one alarm of this kind is scheduled.
     */
    private static final int ALARM_REQUEST_CODE = 180204;

    /**
     * Callback for each RecentSongsHandler fetch. Besides updating the UI, it is what keeps the
     * polling loop going, because it re-posts the runnable.
     */
    private class RecentSongsListener implements ModelListener<List<Song>> {

        @Override
        public void dataReceived(Uri uri, List<Song> data) {
            // Stored even when null or empty, so getRecentSongs returns null before the first
            // successful fetch or after a fetch that returned null.
            recentSongs = data;
            // A new song is taken only when the list is non-empty and its first title differs from
            // the current one. TextUtils.equals treats two nulls as equal. Example: with current
            // title "A", a reply of ["A","B"] changes nothing, while ["C","A"] makes C current.
            if (recentSongs != null && recentSongs.size() > 0
                    && (currentSong == null
                            || !TextUtils.equals(currentSong.getTitle(),
                                    recentSongs.get(0).getTitle()))) {
                currentSong = recentSongs.get(0);
                setSongUI();
                // The same intent object is reused for every broadcast, and its CURRENT_SONG extra
                // is overwritten each time.
                newSongIntent.putExtra("CURRENT_SONG", currentSong);
                sendBroadcast(newSongIntent);
                
                ((Last5View)views.getChildAt(ActionBar.LAST5)).refreshSongs();
            }
            // Reschedules the next poll even when the fetch returned null or empty, so a failed
            // fetch never stops polling while the activity is resumed. A reply that comes after
            // onPause schedules nothing, and the poll scheduled here replaces any still pending.
            if (resumed) {
                recentSongsTimer.removeCallbacks(RecentSongsRunnable);
                recentSongsTimer.postDelayed(RecentSongsRunnable, 3000);
            }
        }

    }

    /**
     * Reads the stream playlist off the main thread and hands the parsed URLs to onPostExecute,
     * which runs back on the main thread.
     */
    private class LoadRadioUrlsTask extends
            AsyncTask<Void, Void, PlayerInformation> {
        @Override
        protected PlayerInformation doInBackground(Void... params) {
            // read the playlist and pull the stream urls out of its "File" lines
            PlayerInformation toReturn = new PlayerInformation();
            try {
                // The connect timeout of 3 s and the read timeout of 5 s bound how long the task
                // can wait, so onPostExecute still runs when the server is slow.
                URL playlistUrl = new URL("http://listen.stream-cdn.example/play/app/radio_app_android.pls");
                URLConnection playlistConnection = playlistUrl.openConnection();
                playlistConnection.setConnectTimeout(3000);
                playlistConnection.setReadTimeout(5000);
                BufferedReader bis = new BufferedReader(new InputStreamReader(
                        playlistConnection.getInputStream()));
                try {
                    String data = "";
                    while ((data = bis.readLine()) != null) {
                        if (data.startsWith("File") && data.contains("http") && data.length() > 6) {
                            if (toReturn.getUrl1() == null) {
                                toReturn.setUrl1(data.substring(data
                                        .indexOf("http")));
                            } else {
                                toReturn.setUrl2(data.substring(data
                                        .indexOf("http")));
                            }
                        }
                    }
                } finally {
                    // Closing in finally releases the reader even when readLine throws partway
                    // through the playlist.
                    bis.close();
                }
            } catch (IOException ioe) {
            } catch (Exception e) {
            }
            // Exceptions above leave some or all URLs null, but the object itself is still
            // returned, so onPostExecute never receives null.
            return toReturn;
        }

        @Override
        protected void onPostExecute(PlayerInformation result) {
            // Stored before playMusic below, because playMusic puts currentPlayerInfo into the
            // service intent.
            currentPlayerInfo = result;
            // A playlist that could not be read gives no stream URL: none is saved or played.
            if (result.getUrl1() != null) {
                // Only a found URL is saved under PLAY_URL_1. An unreadable playlist leaves the
                // previously saved value in place.
                PrefHelper.savePref(MainActivity.this, "PLAY_URL_1",
                        result.getUrl1());
            }
            // play on launch
            if (PrefHelper.getSharedPreferences(MainActivity.this)
                    .getBoolean("PLAY_ON_LAUNCH", true)
                    || getIntent().getBooleanExtra("start_player", false)) {
                // A launch that carries start_player calls settingsView.disableAlarm first.
                // Playback still needs url1, and it also runs whenever PLAY_ON_LAUNCH is true,
                // which is the default.
                if (getIntent().getBooleanExtra("start_player", false)) {
                    settingsView.disableAlarm();
                }
                if (result.getUrl1() != null) {
                    playMusic();
                }
            }
        }
    }

    ActionBar actionBar;
    private ImageButton playButton;
    private SettingsView settingsView;
    private TextView titleText;
    private TextView artistText;
    private SeekBar volControl;
    /**
     * Both Handlers are created during field initialization on the main thread, so the runnables
     * posted to them run on the UI thread and can touch views directly.
     */
    private Handler recentSongsTimer = new Handler();
    private Handler volumeTimer = new Handler();
    /**
     * Re-posts itself every 1000 ms, keeping the slider in step with volume changes made outside
     * it. onResume starts it and onPause removes it.
     */
    Runnable VolumeRunnable = new Runnable() {
        public void run() {
            setVolumeSlider();
            volumeTimer.postDelayed(this, 1000L);
        }
    };

    /**
     * Each run starts a new fetch with a new listener. The loop continues only because
     * dataReceived re-posts this runnable, and it does so only while resumed.
     */
    Runnable RecentSongsRunnable = new Runnable() {
        public void run() {
            (new RecentSongsHandler(new RecentSongsListener(), null))
                    .execute();
        }
    };
    private ImageView settingsButton;
    private LinearLayout settingsLayout;
    ViewAnimator views;
    private PlayerInformation currentPlayerInfo;
    private List<Song> recentSongs;
    private Song currentSong;
    private AudioManager audioManager;
    private Intent serviceIntent;
    private Intent newSongIntent;
    /**
     * Action string of the broadcast sent whenever the first recent song changes. The broadcast
     * carries the Song as CURRENT_SONG.
     */
    public static final String BROADCAST_NEW_SONG = "com.talvetix.klove.tablet.newsongbroadcast";
    /**
     * Starts false, so pressing play shows the buffering text until PlayerService reports buffer
     * state 0.
     */
    private boolean bufferingComplete;
    /**
     * The "buffering" extra is parsed as an int: 0 marks buffering done, 1 marks buffering in
     * progress, and 2 stops playback. Any other value changes no state but still refreshes the
     * song text.
     */
    private BroadcastReceiver broadcastBufferReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            int bufferValue = Integer.parseInt(intent.getStringExtra("buffering"));
            switch (bufferValue) {
            case 0:
                bufferingComplete = true;
                break;
            case 1:
                bufferingComplete = false;
                break;
            case 2:
                stopMusic();
                break;
            }
            setSongUI();
        }
    };

    /**
     * Tracks registration so onPause unregisters only a receiver that is actually registered.
     * Unregistering one that is not registered throws IllegalArgumentException.
     */
    private boolean bufferBroadcastIsRegistered;

    /**
     * Index of the content view that was shown when the settings panel opened; onBackPressed
     * restores it.
     */
    private int idxBeforeSettings;

    /**
     * True between onResume and onPause. RecentSongsListener reads it to decide whether to
     * schedule the next poll.
     */
    private boolean resumed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Uri data = intent.getData();
        // The tracker context is set before the campaign or referrer data below is applied.
        EasyTracker.getInstance().setContext(this);
        // A deep-link URI with utm_source sets the campaign from the URI path. Only when that
        // parameter is absent does a referrer parameter set the referrer.
        if (data != null) {
            if (data.getQueryParameter("utm_source") != null) {
                EasyTracker.getTracker().setCampaign(data.getPath());
            } else if (data.getQueryParameter("referrer") != null) {
                EasyTracker.getTracker().setReferrer(
                        data.getQueryParameter("referrer"));
            }
        }
        // no title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature above must run before this call, and setupViews must run after it,
        // because its findViewById lookups need the inflated layout.
        setContentView(R.layout.main);
        setupViews();
        // Gives the application this activity, and the application builds a new ImageLoader from
        // it on every onCreate.
        KLoveApplication.getInstance().setActivity(this);
        // Reuses the active Facebook session unless it is missing or closed.
        fbSession = createSession();

        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);

        // The same intent is used both to start and to stop PlayerService. playMusic adds the
        // player information to it.
        serviceIntent = new Intent(this, PlayerService.class);
        newSongIntent = new Intent(BROADCAST_NEW_SONG);
        
        (new LoadRadioUrlsTask()).execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting right away starts the volume loop at once rather than after a one-second delay.
        volumeTimer.post(VolumeRunnable);
        if (!bufferBroadcastIsRegistered) {
            registerReceiver(broadcastBufferReceiver, new IntentFilter(
                    PlayerService.BROADCAST_BUFFER));
            bufferBroadcastIsRegistered = true;
        }

        // Set before the first poll is posted, so the listener of that poll schedules the next
        // one.
        resumed = true;
        recentSongsTimer.post(RecentSongsRunnable);
        // Only the view on screen is marked selected and told it is displayed. The settings view
        // is refreshed as well when it is showing.
        views.getCurrentView().setSelected(true);
        ((KLoveViewListener) views.getCurrentView()).onDisplayed();
        if (settingsView.getVisibility() == View.VISIBLE) {
            settingsView.onDisplayed();
        }
    }

    @Override
    protected void onPause() {
        // Stops everything onResume started: the buffer receiver, the volume loop and the song
        // polling. Clearing resumed also stops a fetch that is still running from scheduling
        // another poll.
        if (bufferBroadcastIsRegistered) {
            unregisterReceiver(broadcastBufferReceiver);
            bufferBroadcastIsRegistered = false;
        }
        volumeTimer.removeCallbacks(VolumeRunnable);
        resumed = false;
        recentSongsTimer.removeCallbacks(RecentSongsRunnable);

        // Every child of views is cast to KLoveViewListener, so any view added to the animator
        // must implement it.
        for (int x = 0; x < (views == null ? 0 : views.getChildCount()); x++) {
            ((KLoveViewListener) views.getChildAt(x)).onPause();
            views.getChildAt(x).setSelected(false);
        }

        super.onPause();
    }

    /**
     * Looks up and wires every widget, so it needs the content view already set.
     */
    public void setupViews() {
        actionBar = (ActionBar) findViewById(R.id.action_bar);
        actionBar.setActionBarListener(this);

        playButton = (ImageButton) findViewById(R.id.play_button);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state serves as the playing flag. playMusic sets it and
                // stopMusic clears it.
                if (!playButton.isSelected()) {
                    playMusic();
                } else {
                    stopMusic();
                }
            }
        });

        settingsView = (SettingsView) findViewById(R.id.settings_view);

        titleText = (TextView) findViewById(R.id.title_text);
        artistText = (TextView) findViewById(R.id.artist_text);

        views = (ViewAnimator) findViewById(R.id.views);

        // The order of these calls gives each view its child index. getChildAt(ActionBar.PLAYER),
        // getChildAt(ActionBar.LAST5) and onActionBarClicked all rely on action-bar positions
        // matching this order.
        views.addView(new NowPlaying(this));
        views.addView(new Last5View(this));
        views.addView(new FavsView(this));
        views.addView(new VerseView(this));
        views.addView(new ContactView(this));

        volControl = (SeekBar) findViewById(R.id.volumeBar);
        // The slider is filled before its listener is attached, so this first setProgress does not
        // write the volume back.
        setVolumeSlider();
        volControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Also fires on setProgress calls from the once-a-second setVolumeSlider. In that case
            // progress already equals the stream volume, so writing it back changes nothing. Flag
            // 0 shows no system volume UI.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                    boolean fromUser) {
                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }
        });

        settingsLayout = (LinearLayout) findViewById(R.id.settings_layout);
        settingsButton = (ImageView) findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Records the shown view only when the panel opens, so repeated taps while it is
                // open keep the first index.
                if (settingsLayout.getVisibility() != View.VISIBLE) {
                    idxBeforeSettings = views.getDisplayedChild();
                    settingsLayout.setVisibility(View.VISIBLE);
                    settingsLayout.startAnimation(AnimationUtils.loadAnimation(
                            MainActivity.this, R.anim.slide_from_right));
                    settingsView.onDisplayed();
                }
            }
        });
        // Touching the handle slides the panel out. The panel is made invisible only when the
        // animation ends, and returning true consumes the touch.
        findViewById(R.id.settings_handle).setOnTouchListener(
                new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                        Animation outAnimation = AnimationUtils.loadAnimation(
                                MainActivity.this, R.anim.slide_to_right);
                        outAnimation.setAnimationListener(new Animation.AnimationListener() {

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                settingsLayout.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }

                        });
                        settingsLayout.startAnimation(outAnimation);
                        return true;
                    }
                });
    }

    /**
     * Does nothing when there is no active Facebook session. A Song tag adds a description, an
     * "Artist - Title" caption, name and title, plus a fixed link, while any other tag sends only
     * the message. The post to me/feed runs asynchronously.
     */
    public void postToWall(String message, Object tag) {
        Session s = Session.getActiveSession();
        if (s != null) {

            Bundle postParams = new Bundle();
            postParams.putString("message", message);
            if (tag instanceof Song) {
                postParams.putString("description",
                        getString(R.string.get_app));
                postParams.putString("caption", ((Song) tag).getArtist() + " - " + ((Song) tag).getTitle());
                postParams.putString("name", ((Song) tag).getArtist()
                        + " - " + ((Song) tag).getTitle());
                postParams.putString("title", ((Song) tag).getArtist()
                        + " - " + ((Song) tag).getTitle());
                postParams.putString("link", "http://radio-station.example");
            }

            Request.Callback callback = new Request.Callback() {
                public void onCompleted(Response response) {
                    if (response.getGraphObject() != null) {
                        JSONObject graphResponse = response.getGraphObject()
                                .getInnerJSONObject();
                        String postId = null;
                        try {
                            postId = graphResponse.getString("id");
                        } catch (JSONException e) {
                            Log.i("", "JSON error " + e.getMessage());
                        }
                    }
                    // The callback toasts the SDK error message briefly when the request fails;
                    // otherwise it shows the posted-to-Facebook string for longer.
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        Toast.makeText(getApplicationContext(),
                                error.getErrorMessage(), Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.posted_to_facebook),
                                Toast.LENGTH_LONG).show();
                    }
                }
            };

            Request request = new Request(s, "me/feed", postParams,
                    HttpMethod.POST, callback);

            RequestAsyncTask task = new RequestAsyncTask(request);
            task.execute();
        }
    }

    // Facebook
    public String facebookUserName;
    Session fbSession;
    /**
     * Publish permission that posting needs; fbAuthenticateOrConfirm checks for it after login.
     */
    private static final List<String> PERMISSIONS = Arrays
            .asList("publish_actions");
    private static final String fbApplicationId = "YOUR_FACEBOOK_APP_ID";
    static final String PENDING_FBREQUEST_BUNDLE_KEY = "com.talvetix.klove.tablet.pending.fbrequest";
    private boolean resumeFromCreate;
    /**
     * Item waiting to be shared while Facebook login runs. The session callback opens the share
     * dialog with it once the session is open with publish permission, then clears it.
     */
    Object fbPendingPostObject;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every activity result to the Facebook session, so the outcome of its login and
        // permission screens reaches the session callback.
        fbSession.onActivityResult(this, requestCode, resultCode, data);
    }

    /**
     * Either returns the current active session or builds a new one with the app id and makes it
     * active.
     */
    private Session createSession() {
        Session activeSession = Session.getActiveSession();
        if (activeSession == null || activeSession.getState().isClosed()) {
            activeSession = new Session.Builder(this)
                    .setApplicationId(fbApplicationId).build();
            Session.setActiveSession(activeSession);
        }
        return activeSession;
    }

    /**
     * Closing clears the stored token, so createSession then sees a closed session and builds a
     * fresh active one.
     */
    public void fbLogout() {
        fbSession.closeAndClearTokenInformation();
        fbSession = createSession();
    }

    /**
     * Returns true only when the session is already open, fetching the user name first if it is
     * unknown. Otherwise it starts login and returns false, and the share happens later from the
     * callback through fbPendingPostObject.
     */
    public boolean fbAuthenticateOrConfirm() {
        boolean returnValue = false;
        if (fbSession.isOpened()) {
            if (facebookUserName == null) {
                makeMeRequest(fbSession);
            }
            returnValue = true;
        } else {
            Session.StatusCallback callback = new Session.StatusCallback() {

                @Override
                public void call(final Session session, SessionState state,
                        Exception exception) {
                    // A login error shows a dialog, replaces the session and forgets the user
                    // name.
                    if (exception != null) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getString(R.string.login_failed))
                                .setMessage(exception.getMessage())
                                .setPositiveButton(getString(R.string.ok), null)
                                .show();
                        fbSession = createSession();
                        facebookUserName = null;
                    } else if (session.isOpened()) {
                        List<String> permissions = session.getPermissions();
                        // Without publish permission it asks for publish permission and returns
                        // without sharing, leaving the pending item set.
                        if (!isSubsetOf(PERMISSIONS, permissions)) {
                            Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
                                    MainActivity.this, PERMISSIONS);
                            session.requestNewPublishPermissions(newPermissionsRequest);
                            return;
                        }
                        if (facebookUserName == null) {
                            makeMeRequest(session);
                        }
                        if (fbPendingPostObject != null) {
                            launchShareDialog(false, fbPendingPostObject);
                            fbPendingPostObject = null;
                        }
                    }
                    else {
                        // Any state that is neither open nor an error clears the user name.
                        facebookUserName = null;
                    }
                }
            };

            fbSession.openForRead(new Session.OpenRequest(this)
                    .setCallback(callback));
        }
        return returnValue;
    }

    public List<Song> getRecentSongs() {
        return recentSongs;
    }

    /**
     * Returns true for an empty subset. Each element is tested with contains, so duplicates in
     * either collection make no difference.
     */
    private boolean isSubsetOf(Collection<String> subset,
            Collection<String> superset) {
        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches the user's profile asynchronously. The name is kept only if this session is still
     * the active one, so a reply for a session replaced by fbLogout is dropped. When settings is
     * showing, the view is refreshed to show the name.
     */
    private void makeMeRequest(final Session session) {
        Request request = Request.newMeRequest(session,
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (session == Session.getActiveSession()) {
                            if (user != null) {
                                facebookUserName = user.getName();
                                if (settingsView.getVisibility() == View.VISIBLE) {
                                    KLoveApplication.getInstance().trackEvent("settings", "on", "fbshare", 0);
                                    settingsView.onDisplayed();
                                }
                            }
                        }
                        if (response.getError() != null) {
                            // errors are ignored
                        }
                    }
                });
        request.executeAsync();
    }

    /**
     * Reached from the play button and from buffer state 2. The play event is tracked with url1,
     * or "unknown" when no player information has loaded.
     */
    private void stopMusic() {
        stopService(serviceIntent);
        Utils.trackPauseEvent(this, 
        		currentPlayerInfo == null ? "unknown" : currentPlayerInfo.getUrl1());
        playButton.setImageResource(R.drawable.play_button);
        playButton.setSelected(false);
    }

    /**
     * Always cancels the existing alarm first, so turning ALARM_STATE off removes it. When the
     * state is on, it schedules the stored time, which defaults to "12:00 pm".
     */
    public void setAlarm() {
        Intent intent = new Intent(this, AlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        KLoveApplication.getInstance().getAlarmManager().cancel(pendingIntent);
        if (PrefHelper.getSharedPreferences(this)
                .getBoolean("ALARM_STATE", false)) {
            String time = PrefHelper.getSharedPreferences(this).getString(
                    "ALARM_TIME", "12:00 pm");
            // The stored time is upper-cased to match the English AM/PM marker, whatever the device's
            // language, e.g. "7:30 pm" parses as 19:30. Its date fields are then set to today.
            SimpleDateFormat sdf = new SimpleDateFormat("h:m a", Locale.US);
            // A time that cannot be parsed leaves no alarm, because the old one was already
            // cancelled above.
            try {
                Date date = sdf.parse(time.toUpperCase());
                Date now = new Date();
                date.setYear(now.getYear());
                date.setMonth(now.getMonth());
                date.setDate(now.getDate());
                // A time already passed today moves to the same time tomorrow. For example, at
                // 20:00 a 19:30 alarm is set for 19:30 the next day.
                if (now.after(date)) {
                    date = new Date(date.getTime()
                            + TimeUnit.DAYS.toMillis(1));
                }
                // RTC_WAKEUP fires the AlarmReceiver broadcast at this wall-clock time even if the
                // device is asleep.
                KLoveApplication
                        .getInstance()
                        .getAlarmManager()
                        .set(AlarmManager.RTC_WAKEUP, date.getTime(),
                                pendingIntent);
            } catch (ParseException e) {
            }

        }
    }

    /**
     * currentPlayerInfo may still be null when play is pressed before the playlist task finishes.
     * Tracking then records "unknown". If startService throws, the button image goes back to play
     * and the song text is redrawn.
     */
    private void playMusic() {
        serviceIntent.putExtra("PLAYER_INFORMATION", currentPlayerInfo);
        try {
            startService(serviceIntent);
            Utils.trackPlayEvent(this, currentPlayerInfo == null ? "unknown" : currentPlayerInfo.getUrl1());
            playButton.setImageResource(R.drawable.stop_button);
            playButton.setSelected(true);
        } catch (Exception e) {
            playButton.setImageResource(R.drawable.play_button);
            setSongUI();
            e.printStackTrace();
        }
    }

    /**
     * Playing but still buffering shows the buffering text with an empty title. Playing and
     * buffered shows the current song's artist and title, or blanks when no song is known. Stopped
     * shows the click-to-listen prompt. The now-playing view gets currentSong in every case.
     */
    private void setSongUI() {
        if (playButton.isSelected()) {
            artistText.setText(!bufferingComplete ? getString(R.string.player_buffering) : currentSong == null ? "" : currentSong.getArtist());
            titleText.setText(bufferingComplete && currentSong != null ? currentSong.getTitle() : "");
        } else {
            artistText.setText(getString(R.string.click_to_listen));
            titleText.setText("");
        }
        ((NowPlaying)views.getChildAt(ActionBar.PLAYER)).setCurrentSong(currentSong);
    }

    /**
     * The action-bar position is used directly as the child index, so the two orders must match.
     */
    @Override
    public void onActionBarClicked(int position) {
        views.setDisplayedChild(position);
        ((KLoveViewListener)views.getChildAt(position)).onDisplayed();
        views.getChildAt(position).setSelected(true);
    }

    /**
     * A null song shares the general listening text. Otherwise the text formats title then artist
     * into listening_specific and appends a blank line and the song link.
     */
    public void launchTwitterDialog(Song song) {
        launchShareDialog(true,
                song == null ? 
                    getString(R.string.listening_general) : 
                    getString(R.string.listening_specific, song.getTitle(), song.getArtist()) + 
                      "\n\n" + 
                      song.getLink()
        );
    }

    public void launchTwitterDialog(Verse verse) {
        launchShareDialog(true,
                getString(R.string.read_verse) + "\n\n" +
                    verse.getText() + "\n" +
                    verse.getReference()
        );
    }

    /**
     * The pending item is set before authentication so the login callback can share it. When the
     * session is already open, the dialog opens at once.
     */
    public void launchFacebookDialog(Song song) {
        fbPendingPostObject = song == null ? getString(R.string.listening_general) : song;
        if (fbAuthenticateOrConfirm()) {
            launchShareDialog(false, song);
        }
    }

    public void launchFacebookDialog(Verse verse) {
        fbPendingPostObject = verse;
        if (fbAuthenticateOrConfirm()) {
            launchShareDialog(false, verse);
        }
    }
    
    /**
     * The dialog is shown first, and then a copy of its window attributes with width and height
     * set to MATCH_PARENT is applied, making it fill the screen.
     */
    private void launchShareDialog(boolean isTwitter, Object tag) {
        ShareDialog sd = new ShareDialog(this, isTwitter, tag);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(sd.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        sd.show();
        sd.getWindow().setAttributes(lp);

    }

    /**
     * Sets the slider range to the music stream's maximum, then its position to the current
     * volume. Runs at setup and on every tick of the volume loop.
     */
    public void setVolumeSlider() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int cur = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        volControl.setMax(max);
        volControl.setProgress(cur);
    }

    /**
     * A null Twitter client means the account is not authorized, so the request-token activity is
     * started. Otherwise the data is routed to the matching dialog, and other data types are
     * ignored.
     */
    @Override
    public void twitterAuthenticated(Twitter twitter, Object data, User user) {
        if (twitter != null) {
            try {
                if (data instanceof Song) {
                    launchTwitterDialog((Song) data);
                } else if (data instanceof Verse) {
                    launchTwitterDialog((Verse) data);
                }
            } catch (Exception e) {

            }
        } else {
            Intent i = new Intent(this.getApplicationContext(),
                    PrepareRequestTokenActivity.class);
            startActivity(i);
        }

    }
    
    @Override
    public void onBackPressed() {
        // With the settings panel shown, back closes it and returns to the view shown before it;
        // otherwise it closes the activity.
        if (settingsLayout.getVisibility() == View.VISIBLE) {
            // Unlike the handle's slide-out, this path hides the panel at once and also brings
            // back the view shown before settings opened.
            views.setDisplayedChild(idxBeforeSettings);
            settingsLayout.setVisibility(View.INVISIBLE);
        } else {
            super.onBackPressed();
        }
    }

}
