package com.talvetix.klove.tablet.handlers;

import android.net.Uri;

/**
 * Definition of a listener that gets a Model
 */
public interface ModelListener<T>
{
    /**
     * Called when a Model is obtained from the web service
     * @param theUri URI that was used to get the model
     * @param theModel Model that was obtained
     */
    public void dataReceived(final Uri theUri, final T theModel);
}
