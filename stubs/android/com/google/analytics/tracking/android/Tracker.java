// Stand-in for Google Analytics v2's Tracker, which no registry serves: logs each hit under the
// tag "Tracker" instead of sending it.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    static final String TAG = "Tracker";

    public void setCampaign(String campaign) {
        Log.i(TAG, "campaign " + campaign);
    }

    public void setReferrer(String referrer) {
        Log.i(TAG, "referrer " + referrer);
    }

    public void sendView(String screen) {
        Log.i(TAG, "view " + screen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
