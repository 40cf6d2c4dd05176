package com.talvetix.klove.tablet;

import android.app.AlarmManager;
import android.app.Application;

import com.talvetix.klove.tablet.utils.ImageLoader;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Application singleton: the constructor runs once per process before any activity, so
 * getInstance() is set for every caller that runs after process start.
 */
public class KLoveApplication extends Application {
    private static KLoveApplication instance;

    public static KLoveApplication getInstance() {
        return instance;
    }

    public KLoveApplication() {
        instance = this;
    }

    private MainActivity activity;

    private ImageLoader imageLoader;

    /**
     * The image loader is rebuilt around each new activity, so getImageLoader() returns null until
     * the first activity registers itself.
     */
    public void setActivity(MainActivity activity) {
        this.activity = activity;
        imageLoader = new ImageLoader(activity);
    }
    
	/**
	 * Sends a screen view to analytics and dispatches it right away.
	 * 
	 * @param screenName
	 */
	public void trackScreen(String screenName) {
		EasyTracker.getTracker().sendView(screenName);
		EasyTracker.getInstance().dispatch();
	}

	/**
	 * Sends an event to analytics and dispatches it right away.
	 * @param category
	 * @param action
	 * @param label
	 * @param value
	 */
	public void trackEvent(String category, String action, String label, long value) {
		EasyTracker.getTracker().sendEvent(category, action, label, value);
		EasyTracker.getInstance().dispatch();
	}
	
    public ImageLoader getImageLoader() {
        return imageLoader;
    }
    
    private AlarmManager alarmManager;
    
    /**
     * Lazily fetched and cached; the system service is the same for the whole process, so one
     * lookup is enough.
     */
    public AlarmManager getAlarmManager() {
    	if (alarmManager == null) {
    		alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
    	}
    	return alarmManager;
    }
}
