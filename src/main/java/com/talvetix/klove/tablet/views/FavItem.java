/*
 * One tile in the favourites strip, showing a song's album thumbnail, title and artist, with buy,
 * share and remove buttons. The tile keeps the FavsView that created it; remove calls
 * Utils.toggleFav with false and then asks that FavsView to rebuild the whole strip, which
 * discards this tile. Each button logs an analytics event keyed by title and artist before acting.
 * Share casts the context to MainActivity, so the tile must be built with that activity as its
 * context.
 */
package com.talvetix.klove.tablet.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetix.klove.tablet.KLoveApplication;
import com.talvetix.klove.tablet.MainActivity;
import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.utils.Utils;

public class FavItem extends FrameLayout {
    private ImageView thumb;
    private TextView titleText;
    private TextView artistText;
    private Song song;
    private Context context;
    private FavsView favsView;

    /**
     * song must not be null, because setSong reads its fields at once. The click handlers capture
     * this final parameter, which shadows the field, so a later setSong does not change the song
     * they act on.
     */
    public FavItem(Context context, final Song song, final FavsView favsView) {
        super(context);
        this.context = context;
        this.favsView = favsView;
        LayoutInflater.from(context).inflate(R.layout.fav_item, this, true);

        thumb = (ImageView) findViewById(R.id.thumb);
        titleText = (TextView) findViewById(R.id.title_text);
        artistText = (TextView) findViewById(R.id.artist_text);
        setSong(song);

        findViewById(R.id.buy_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (song != null) {
                    KLoveApplication.getInstance()
                            .trackEvent("song actions", "buy", song.getTitle() + "-" + song.getArtist(), 0L);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The song's link is parsed as a URI, and ACTION_VIEW lets the system choose
                    // the app that opens it.
                    i.setData(Uri.parse(song.getLink()));
                    context.startActivity(i);
                }
            }
        });

        findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                KLoveApplication.getInstance()
                        .trackEvent("song actions", "share", song.getTitle() + "-" + song.getArtist(), 0L);
                Utils.shareSong((MainActivity) context, song);
            }
        });

        findViewById(R.id.delete_fav_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                KLoveApplication.getInstance()
                        .trackEvent("song actions", "remove", song.getTitle() + "-" + song.getArtist(), 0L);
                Utils.toggleFav(context, song, false);
                // Rebuilds the strip from preferences after the change, so this tile is replaced
                // and the removed song no longer appears.
                favsView.refreshSongs(0);
            }
        });
    }

    /**
     * The shared image loader fills thumb itself; title and artist are set directly.
     */
    public void setSong(Song song) {
        this.song = song;
        KLoveApplication.getInstance().getImageLoader()
                .DisplayImage(song.getAlbumImage(), thumb);
        titleText.setText(song.getTitle());
        artistText.setText(song.getArtist());
    }
}
