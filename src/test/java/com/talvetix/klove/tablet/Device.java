package com.talvetix.klove.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Plays the device's part under Robolectric and no more: runs the services the app starts and
 * stops, knows a stream for any URL (unless told it fails), keeps today's date, and lets the main
 * looper run in step with real time, so work off the main thread (web calls, image loads) comes back to it.
 */
public class Device {
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public Device() {
        // The device's clock shows today's date (Robolectric's starts in 1970).
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // Every URL is a 3,600,000 ms (one hour) stream that takes 300 ms to prepare.
        ShadowMediaPlayer.setMediaInfoProvider(url -> new ShadowMediaPlayer.MediaInfo(3600000, 300));
    }

    /** Runs the device for about this many milliseconds. */
    public void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            // Sleeping and idling the same 20 ms keeps looper time in step with real time and
            // gives background threads time to post back.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            serviceCalls();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the device until the condition holds, for ten seconds at most. */
    public boolean runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms make the ten-second cap.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            run(20);
        }
        return condition.getAsBoolean();
    }

    @SuppressWarnings("unchecked")
    private void serviceCalls() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        // Stops go first: a queued stop destroys the running instance before any queued start
        // builds a new one.
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> running = services.remove(intent.getComponent().getClassName());
            if (running != null) {
                running.destroy();
            }
        }
        while ((intent = app.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> running = services.get(name);
            // One instance per class, as on a device: a later start reuses it and only gets
            // onStartCommand.
            if (running == null) {
                try {
                    running = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, running);
            }
            // Every start is passed flags 0 and startId 1.
            running.withIntent(intent).startCommand(0, 1);
        }
        // A service that called stopSelf is destroyed, just like one stopped from outside.
        services.values().removeIf(running -> {
            boolean stopped = shadowOf(running.get()).isStoppedBySelf();
            if (stopped) {
                running.destroy();
            }
            return stopped;
        });
    }
}
