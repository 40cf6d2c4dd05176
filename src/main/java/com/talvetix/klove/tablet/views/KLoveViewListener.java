/*
 * Lifecycle hooks a page view receives when it is paused or put on screen.
 */
package com.talvetix.klove.tablet.views;

public interface KLoveViewListener {
    public void onPause();

    public void onDisplayed();
}
