package com.talvetix.klove.tablet.builders;

import com.talvetix.klove.tablet.models.Song;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a Song object from a JSON string
 */
public class SongBuilder implements ModelBuilder<Song>
{
    /**
     * @see ModelBuilder#build(String)
     */
    @Override
    public Song build(String theString) throws JSONException
    {
        // A null input returns null, not an empty Song.
        if(theString != null)
        {
            // Build a JSONObject
            JSONObject jsonObject = new JSONObject(theString);

            if(jsonObject != null)
            {
                //
                // Get the Song from the JSON
                //

                JSONObject jsonSong = jsonObject.getJSONObject("d");
                if(jsonSong != null)
                {
                    return Song.buildSong(jsonSong);

                }
            }
        }

        return null;
    }
}
