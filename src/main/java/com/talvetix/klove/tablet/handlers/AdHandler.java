/*
 * Fetches the ad configuration from a fixed URL and hands the parsed Ads to a listener through the
 * ModelHandler task flow, using an AdsBuilder created once per handler.
 */
package com.talvetix.klove.tablet.handlers;

import android.net.Uri;
import android.view.View;

import com.talvetix.klove.tablet.builders.AdsBuilder;
import com.talvetix.klove.tablet.builders.ModelBuilder;
import com.talvetix.klove.tablet.models.Ads;

public class AdHandler extends ModelHandler<Ads>
{

    private static final String URI = "http://cdn.radio.example/designservices/mobileapps/app/app.json";

    private ModelListener<Ads> listener;
    private AdsBuilder builder;

    /**
     * waitView goes to ModelHandler, which shows it before the request and hides it when the task
     * finishes or is cancelled.
     */
    public AdHandler(final ModelListener<Ads> listener, final View waitView)
    {
        super(waitView);
        this.listener = listener;
        builder = new AdsBuilder();
    }

    @Override
    public Uri getUri() {
        return Uri.parse(URI);
    }

    @Override
    protected ModelBuilder<Ads> getBuilder() {
        return builder;
    }

    @Override
    protected ModelListener<Ads> getListener() {
        return listener;
    }

}
