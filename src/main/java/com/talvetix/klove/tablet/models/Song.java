package com.talvetix.klove.tablet.models;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A song as the station's services describe it; it travels as an intent extra and is stored as
 * its JSON for favourites.
 */
public class Song implements Serializable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String title;
    private String artist;
    private String link;
    private String albumImage;
    private String lyricsText;

    /**
     * Reads the station's song keys; a missing key leaves an empty value (id 0).
     */
    public static Song buildSong(JSONObject json) {
        Song song = new Song();
        // optInt also accepts a numeric string such as "103"; anything else, or no key, gives 0.
        song.id = json.optInt("SongID", 0);
        // Empty defaults mean a song built here never holds a null string, so getJsonString writes
        // every key.
        song.title = json.optString("Title", "");
        song.artist = json.optString("Artist", "");
        song.link = json.optString("Link", "");
        song.albumImage = json.optString("AlbumImage", "");
        song.lyricsText = json.optString("LyricsText", "");
        return song;
    }

    /**
     * The song under the same keys that buildSong reads.
     */
    public String getJsonString() {
        JSONObject json = new JSONObject();
        // put throws only for a null key or a non-finite number, and neither can occur here, so
        // the catch stays empty.
        try {
            json.put("SongID", id);
            json.put("Title", title);
            json.put("Artist", artist);
            json.put("Link", link);
            json.put("AlbumImage", albumImage);
            json.put("LyricsText", lyricsText);
        } catch (JSONException e) {
        }
        return json.toString();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getLink() {
        return link;
    }

    public String getAlbumImage() {
        return albumImage;
    }

    public String getLyricsText() {
        return lyricsText;
    }

    public void setLyricsText(String lyricsText) {
        this.lyricsText = lyricsText;
    }
}
