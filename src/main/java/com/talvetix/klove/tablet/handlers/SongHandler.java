/*
 * Fetches the details of one song, identified by its numeric id, and delivers the parsed Song to a
 * listener through the ModelHandler task flow.
 */
package com.talvetix.klove.tablet.handlers;

import android.net.Uri;
import android.view.View;

import com.talvetix.klove.tablet.builders.ModelBuilder;
import com.talvetix.klove.tablet.builders.SongBuilder;
import com.talvetix.klove.tablet.models.Song;

public class SongHandler extends ModelHandler<Song>
{
    /**
     * The %d is filled with songId in getUri, so songId 42 puts SongID=42 in the query.
     */
    private static final String URI = "http://objects.radio.example/services/broadcast.asmx/GetSongInfo?SiteId=1&SongID=%d&format=json";

    private ModelListener<Song> listener;
    private int songId;
    private SongBuilder builder;

    /**
     * Constructor
     *
     * @param listener Listener to get the Song from the web service
     */
    public SongHandler(ModelListener<Song> listener, int songId, View waitView)
    {
        super(waitView);
        this.listener = listener;
        this.songId = songId;
        builder = new SongBuilder();
    }

    //
    // ModelHandler Methods
    //

    @Override
    public Uri getUri()
    {
        // The URI is rebuilt on every call. ModelHandler calls getUri for the request, for the
        // listener callback and for toString.
        return Uri.parse(String.format(URI, songId));
    }

    @Override
    protected ModelBuilder<Song> getBuilder()
    {
        return builder;
    }

    @Override
    protected ModelListener<Song> getListener()
    {
        return listener;
    }
}
