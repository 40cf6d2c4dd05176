/*
 * Plays a stream as a started service that offers no binding. Each start command rebuilds a queue
 * of URLs from the intent's PlayerInformation and calls playNext. playNext releases the current
 * player, builds a new MediaPlayer for the head of the queue and prepares it asynchronously. A
 * failing data source or a playback error moves on to the next queued URL, and an empty queue ends
 * the service after the final broadcast.
 */
package com.talvetix.klove.tablet.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.talvetix.klove.tablet.models.PlayerInformation;

import java.util.LinkedList;

/**
 * Plays the station's stream: URL 1, then URL 2 when URL 1 fails. Broadcasts "buffering" as "1"
 * while a stream prepares, "0" once it plays and "2" when no URL plays or the stream ends.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    public static final String BROADCAST_BUFFER = "com.talvetix.klove.tablet.broadcastbuffer";

    private MediaPlayer player;
    /**
     * Queue shared by onStartCommand and playNext: it holds at most two entries, url1 before url2,
     * and each attempt removes the one it plays.
     */
    private final LinkedList<String> urls = new LinkedList<String>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        PlayerInformation info = intent == null ? null
                : (PlayerInformation) intent.getSerializableExtra("PLAYER_INFORMATION");
        // A new start command replaces whatever an earlier one left, so a restart tries url1
        // again.
        urls.clear();
        if (info != null) {
            if (info.getUrl1() != null) {
                urls.add(info.getUrl1());
            }
            if (info.getUrl2() != null) {
                urls.add(info.getUrl2());
            }
        }
        playNext();
        return START_NOT_STICKY;
    }

    private void playNext() {
        release();
        if (urls.isEmpty()) {
            sendBuffering("2");
            stopSelf();
            return;
        }
        sendBuffering("1");
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        player.setOnCompletionListener(this);
        try {
            // The URL is removed before setDataSource, so a throw here or a later onError falls
            // through to the next URL. With two URLs the recursion is at most two calls deep.
            player.setDataSource(urls.removeFirst());
            player.prepareAsync();
        } catch (Exception e) {
            playNext();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        sendBuffering("0");
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playNext();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for this failure.
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Emptying the queue first makes a stream that ends send "2" and stop, instead of
        // switching to the fallback.
        urls.clear();
        playNext();
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void sendBuffering(String value) {
        Intent intent = new Intent(BROADCAST_BUFFER);
        intent.putExtra("buffering", value);
        sendBroadcast(intent);
    }
}
