/*
 * Callback for ActionBar taps, where button is one of ActionBar's five int codes.
 */
package com.talvetix.klove.tablet.views;

public interface ActionBarListener {
    public void onActionBarClicked(int button);
}
