/*
 * Tile for one recently played song, with a favourite toggle and a buy button. The toggle flips
 * its own selected state, logs a fav or remove event and passes the new state to Utils.toggleFav,
 * so the button's selected state is the tile's record of whether the song is a favourite.
 * Last5View sets that state from the stored favourite list through setFavButton after it builds
 * the tile. Both buttons do nothing while no song is set, which is the case for a tile built from
 * XML until setSong is called.
 */
package com.talvetix.klove.tablet.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvetix.klove.tablet.KLoveApplication;
import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.utils.Utils;

public class Last5Item extends FrameLayout {
    private ImageView thumb, favButton;
    private TextView titleText;
    private TextView artistText;
    private Song song;
    private Context context;

    /**
     * init must run before setSong, because setSong writes to the views that init finds.
     */
    public Last5Item(Context context, Song song) {
        super(context);
        init(context);
        setSong(song);
    }

    /**
     * Leaves song null, so the buttons stay inert until setSong is called.
     */
    public Last5Item(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.last_5_item, this, true);
        this.context = context;
        thumb = (ImageView) findViewById(R.id.thumb);
        titleText = (TextView) findViewById(R.id.title_text);
        artistText = (TextView) findViewById(R.id.artist_text);
        favButton = (ImageView) findViewById(R.id.fav_button);
        favButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (song != null) {
                    // The state is flipped before it is read, so the event and toggleFav both see
                    // the new value; going from unselected to selected logs fav and stores the
                    // song as a favourite.
                    favButton.setSelected(!favButton.isSelected());
                    if (favButton.isSelected())
                        KLoveApplication.getInstance()
                                .trackEvent("song actions", "fav", song.getTitle() + "-" + song.getArtist(), 0L);
                    else
                        KLoveApplication.getInstance()
                                .trackEvent("song actions", "remove", song.getTitle() + "-" + song.getArtist(), 0L);
                    Utils.toggleFav(context, song, favButton.isSelected());
                }
            }
        });
        findViewById(R.id.buy_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (song != null) {
                    KLoveApplication.getInstance()
                            .trackEvent("song actions", "buy", song.getTitle() + "-" + song.getArtist(), 0L);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(song.getLink()));
                    context.startActivity(i);
                }
            }
        });
    }

    /**
     * song must not be null, since its album image, title and artist are read at once.
     */
    public void setSong(Song song) {
        this.song = song;
        KLoveApplication.getInstance().getImageLoader()
                .DisplayImage(song.getAlbumImage(), thumb);
        titleText.setText(song.getTitle());
        artistText.setText(song.getArtist());
    }

    /**
     * Changes only the button's look and writes nothing to preferences.
     */
    public void setFavButton(boolean isSelected) {
        favButton.setSelected(isSelected);
    }
}
