package com.talvetix.klove.tablet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Fired by the wake-up alarm that MainActivity.setAlarm schedules: opens the app, which then
 * turns the alarm off and plays.
 */
public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent start = new Intent(context, MainActivity.class);
        // A receiver is not an activity, so starting one from it needs a new task; Android throws
        // without this flag.
        start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start.putExtra("start_player", true);
        context.startActivity(start);
    }
}
