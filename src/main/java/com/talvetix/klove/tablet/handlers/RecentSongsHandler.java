package com.talvetix.klove.tablet.handlers;

import android.net.Uri;
import android.view.View;

import com.talvetix.klove.tablet.builders.ModelBuilder;
import com.talvetix.klove.tablet.builders.SongListBuilder;
import com.talvetix.klove.tablet.models.Song;

import java.util.List;

/**
 * Handler to deliver a List of recent songs back to a listener
 */
public class RecentSongsHandler extends ModelHandler<List<Song>>
{
    /**
     * This returns JSON with a "d" array of songs, which SongListBuilder requires.
     */
    private static final String URI = "http://objects.radio.example/services/broadcast.asmx/GetRecentSongs?SiteId=1&format=json";

    private ModelListener<List<Song>> listener;
    private SongListBuilder builder;

    /**
     * Constructor
     * @param listener Listener to get the List of songs from the web service
     */
    public RecentSongsHandler(ModelListener<List<Song>> listener, final View waitView)
    {
        super(waitView);
        this.listener = listener;
        builder = new SongListBuilder();
    }

    //
    // ModelHandler Methods
    //

    @Override
    public Uri getUri() {
        return Uri.parse(URI);
    }

    @Override
    protected ModelBuilder<List<Song>> getBuilder() {
        return builder;
    }

    @Override
    protected ModelListener<List<Song>> getListener() {
        return listener;
    }
}
