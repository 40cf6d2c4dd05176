/*
 * Parses a JSON response whose "d" member is an array of song objects into a List of Song,
 * converting each element with Song.buildSong in array order.
 */
package com.talvetix.klove.tablet.builders;

import com.talvetix.klove.tablet.models.Song;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a List of Song objects from a JSON string
 */
public class SongListBuilder implements ModelBuilder<List<Song>>
{
    /**
     * @see ModelBuilder#build(String)
     */
    @Override
    public List<Song> build(String theString) throws JSONException
    {
        // The list is created up front, so null input returns an empty list rather than null.
        List<Song> songList = new ArrayList<Song>();

        if(theString != null)
        {
            // Build a JSONObject
            JSONObject jsonObject = new JSONObject(theString);

            if(jsonObject != null)
            {
                //
                // Get the Songs from the JSON
                //

                JSONArray jsonSongs = jsonObject.getJSONArray("d");
                if(jsonSongs != null)
                {
                    JSONObject jsonSong;

                    for(int i = 0; i < jsonSongs.length(); i++)
                    {
                        // getJSONObject throws JSONException if an element is not an object, so
                        // one bad element fails the whole list.
                        jsonSong = jsonSongs.getJSONObject(i);
                        if(jsonSong != null)
                        {
                            songList.add(Song.buildSong(jsonSong));
                        }
                    }
                }
            }
        }

        return songList;
    }
}
