/*
 * Fetches the verse for a given date string and delivers the parsed Verse to a listener through
 * the ModelHandler task flow.
 */
package com.talvetix.klove.tablet.handlers;

import android.net.Uri;
import android.view.View;

import com.talvetix.klove.tablet.builders.ModelBuilder;
import com.talvetix.klove.tablet.builders.VerseBuilder;
import com.talvetix.klove.tablet.models.Verse;

/**
 * Handler to deliver a Verse back to a listener
 */
public class VerseHandler extends ModelHandler<Verse> {
    private ModelListener<Verse> listener;
    private VerseBuilder builder;
    private String date;

    /**
     * The date is stored here and used only when getUri builds the request URL.
     */
    public VerseHandler(ModelListener<Verse> listener, final String date, final View waitView) {
        super(waitView);
        this.listener = listener;
        builder = new VerseBuilder();
        this.date = date;
    }

    //
    // ModelHandler Methods
    //

    @Override
    public Uri getUri() {
        // The date is concatenated as given between %22 sequences, which are URL-encoded double
        // quotes, so the service receives the date wrapped in quotes.
        String url = "http://objects.radio.example/services/verses.asmx/GetVerse?SiteId=1&date=%22" + date + "%22&format=json";
        return Uri.parse(url);
    }

    @Override
    protected ModelBuilder<Verse> getBuilder() {
        return builder;
    }

    @Override
    protected ModelListener<Verse> getListener() {
        return listener;
    }
}
