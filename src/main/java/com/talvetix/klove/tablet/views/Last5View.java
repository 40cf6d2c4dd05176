/*
 * Recent songs page that rebuilds a row of Last5Item tiles from the list MainActivity holds each
 * time it is displayed. Each tile's favourite star is set from the stored favourite id list, so
 * stars match changes made on the favourites page. The context must be MainActivity, because the
 * song list is fetched by casting it.
 */
package com.talvetix.klove.tablet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.talvetix.klove.tablet.MainActivity;
import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.utils.PrefHelper;
import com.talvetix.klove.tablet.utils.Utils;

import java.util.List;

public class Last5View extends RelativeLayout implements KLoveViewListener {
    private Context context;
    private LinearLayout songsLayout;

    public Last5View(Context context) {
        super(context);
        init(context);
    }

    public Last5View(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.last_5, this, true);

        songsLayout = (LinearLayout) findViewById(R.id.songs_layout);
    }

    /**
     * MainActivity selects the page on show; the selection stays with the page, since the
     * children's selected state is their own (favourite stars).
     */
    @Override
    public void dispatchSetSelected(boolean selected) {
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDisplayed() {
        refreshSongs();
    }

    public void refreshSongs() {
        songsLayout.removeAllViews();
        // A null list from MainActivity leaves the row empty.
        List<Song> last5Songs = ((MainActivity) context).getRecentSongs();
        if (last5Songs != null) {
            for (int x = 0; x < last5Songs.size(); x++) {
                Song song = last5Songs.get(x);
                Last5Item item = new Last5Item(context, song);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Tiles after the first get a 15 dp left margin, so there is no gap before the
                // first tile.
                lp.setMargins(songsLayout.getChildCount() > 0 ? Utils.convertDPtoPX(context, 15) : 0, 0, 0, 0);
                item.setLayoutParams(lp);
                // The favourite list is read again for each tile, so each star reflects the stored
                // state when that tile is built.
                List<Integer> favList = PrefHelper.getIntegerListPref(context, "KLOVE_FAV_LIST", ";;");
                item.setFavButton(favList != null && favList.contains(song.getId()));
                songsLayout.addView(item);
            }
        }
    }
}
