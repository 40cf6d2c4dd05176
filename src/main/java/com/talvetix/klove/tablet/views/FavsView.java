/*
 * Favourites page that rebuilds a horizontal strip of FavItem tiles from shared preferences each
 * time it is shown. The stored favourite list holds song ids. Each id names a JSON entry under
 * KLOVE_FAV_ENTRY_ followed by the id, and that entry is parsed into a Song. FavItem calls
 * refreshSongs(int) after removing a favourite, so the strip follows the stored list. Both refresh
 * methods clear the strip first; the int version also hides the scroll arrows and shows them again
 * only when there are more than five songs.
 */
package com.talvetix.klove.tablet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.utils.PrefHelper;
import com.talvetix.klove.tablet.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavsView extends LinearLayout implements KLoveViewListener {
    private Context context;
    /**
     * Holds the tiles from the inflated layout; its children are replaced on every refresh.
     */
    private LinearLayout songsLayout;

    public FavsView(Context context) {
        super(context);
        init(context);
    }

    public FavsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.favs, this, true);
        setOrientation(HORIZONTAL);

        songsLayout = (LinearLayout) findViewById(R.id.songs_layout);
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDisplayed() {
        // Reloads from preferences every time the page is shown, so it picks up favourites changed
        // on other pages, such as the recent songs stars.
        refreshSongs(0);
    }

    public void refreshSongs() {
        songsLayout.removeAllViews();

        ArrayList<Song> favSongs = new ArrayList<Song>();
        List<Integer> favList = PrefHelper.getIntegerListPref(context, "KLOVE_FAV_LIST", ";;");
        for (Integer songId : favList) {
            // An id with no stored entry reads as an empty string and is skipped. An entry that
            // fails to parse is dropped without notice, so the strip shows only songs that load.
            String songJSON = PrefHelper.getSharedPreferences(context).getString("KLOVE_FAV_ENTRY_" + Integer.toString(songId), "");
            if (songJSON.length() > 0) {
                try {
                    favSongs.add(Song.buildSong(new JSONObject(songJSON)));
                } catch (JSONException e) {
                }
            }
        }

        if (favSongs != null) {
            for (int x = 0; x < favSongs.size(); x++) {
                Song song = favSongs.get(x);
                FavItem item = new FavItem(context, song, this);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Only tiles after the first get a 5 dp left margin. getChildCount is read before
                // addView, so three songs get margins of 0, 5 dp and 5 dp.
                lp.setMargins(songsLayout.getChildCount() > 0 ? Utils.convertDPtoPX(context, 5) : 0, 0, 0, 0);
                item.setLayoutParams(lp);
                songsLayout.addView(item);
            }
        }
    }

    public void refreshSongs(int toIndex) {
        songsLayout.removeAllViews();
        // The arrows start hidden so a list that shrinks hides them again; with 6 favourites they
        // are shown, and with 5 they stay hidden.
        findViewById(R.id.fav_arrow_left).setVisibility(View.INVISIBLE);
        findViewById(R.id.fav_arrow_right).setVisibility(View.INVISIBLE);

        ArrayList<Song> favSongs = new ArrayList<Song>();
        List<Integer> favList = PrefHelper.getIntegerListPref(context, "KLOVE_FAV_LIST", ";;");
        for (Integer songId : favList) {
            String songJSON = PrefHelper.getSharedPreferences(context).getString("KLOVE_FAV_ENTRY_" + Integer.toString(songId), "");
            if (songJSON.length() > 0) {
                try {
                    favSongs.add(Song.buildSong(new JSONObject(songJSON)));
                } catch (JSONException e) {
                }
            }
        }

        if (favSongs != null) {
            for (int x = 0; x < favSongs.size(); x++) {
                Song song = favSongs.get(x);
                FavItem item = new FavItem(context, song, this);
                LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                lp.setMargins(songsLayout.getChildCount() > 0 ? Utils.convertDPtoPX(context, 5) : 0, 0, 0, 0);
                item.setLayoutParams(lp);
                songsLayout.addView(item);
            }

            if (favSongs.size() > 5) {
                findViewById(R.id.fav_arrow_left).setVisibility(View.VISIBLE);
                findViewById(R.id.fav_arrow_right).setVisibility(View.VISIBLE);
            }
        }
    }
}
