package com.talvetix.klove.tablet.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad list of app.json and the seconds each ad is shown.
 */
public class Ads {
    private List<Ad> ads = new ArrayList<Ad>();
    /**
     * Seconds per ad until setDelay replaces it; the stub app.json sets 5.
     */
    private int delay = 3;

    public List<Ad> getAds() {
        return ads;
    }

    public void addAd(Ad ad) {
        ads.add(ad);
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }
}
