// Stand-in for Google Analytics v2's EasyTracker, which no registry serves: only the members the
// app calls. It hands out one Tracker that logs each hit.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    public void setContext(Context context) {
    }

    public void dispatch() {
        Log.i(Tracker.TAG, "dispatch");
    }
}
