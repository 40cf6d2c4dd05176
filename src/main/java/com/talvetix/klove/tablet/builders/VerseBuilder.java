/*
 * Parses a verse response whose "d" member holds the verse fields into a Verse. Text fields are
 * copied with empty-string defaults, and a "/Date(ms)/" style date is converted into a Calendar.
 */
package com.talvetix.klove.tablet.builders;

import com.talvetix.klove.tablet.models.Verse;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a Verse object from a JSON string
 */
public class VerseBuilder implements ModelBuilder<Verse>
{
    /**
     * @see com.talvetix.klove.tablet.builders.ModelBuilder#build(String)
     */
    @Override
    public Verse build(String jsonString) throws JSONException
    {
        // Stays null for null or empty input, so callers receive null in that case.
        Verse verse = null;

        if(jsonString != null
                && jsonString.length() > 0)
        {
            // Build a JSONObject
            JSONObject jsonObject = new JSONObject(jsonString);

            if(jsonObject != null)
            {
                JSONObject jsonVerse = jsonObject.getJSONObject("d");

                if(jsonVerse != null)
                {
                    verse = new Verse();
                    verse.setText(jsonVerse.optString("Text", ""));
                    verse.setDevotional(jsonVerse.optString("Devotional", ""));
                    verse.setContextLink(jsonVerse.optString("ContextLink", ""));
                    verse.setVersion(jsonVerse.optString("Version", ""));
                    verse.setReference(jsonVerse.optString("Reference", ""));

                    // The date starts as the current time and is overwritten only when a positive
                    // timestamp is parsed below.
                    verse.setDate(Calendar.getInstance());

                    long dateLong = -1;

                    try
                    {
                        String dateString = jsonVerse.optString("Date", "");
                        if(dateString.length() > 0)
                        {
                            // Stripping the wrapper leaves the millisecond count, so
                            // "/Date(1000)/" becomes "1000", which parses to 1000.
                            dateString = dateString.replace("/Date(", "");
                            dateString = dateString.replace(")/", "");
                            dateLong = Long.parseLong(dateString);
                        }
                    }
                    catch(Exception e) {}

                    // A parse failure is swallowed and leaves dateLong at -1. That value, like
                    // zero or any negative count, is skipped here, so the current time is kept.
                    if(dateLong > 0)
                    {
                        Date date = new Date(dateLong);
                        verse.getDate().setTime(date);
                    }
                }
            }
        }

        return verse;
    }
}
