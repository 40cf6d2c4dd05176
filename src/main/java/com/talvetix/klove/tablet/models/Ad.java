/*
 * Holds one ad entry as plain values: an id, four image addresses that pair phone or tablet with
 * low or high resolution, and the link the ad leads to. Each field starts null and is filled only
 * through its own setter.
 */
package com.talvetix.klove.tablet.models;

/**
 * One entry of the station's app.json ad list.
 */
public class Ad {
    private String id;
    private String imagePhoneLow;
    private String imagePhoneHigh;
    private String imageTabletLow;
    private String imageTabletHigh;
    private String link;

    public void setId(String id) {
        this.id = id;
    }

    public void setImagePhoneLow(String imagePhoneLow) {
        this.imagePhoneLow = imagePhoneLow;
    }

    public void setImagePhoneHigh(String imagePhoneHigh) {
        this.imagePhoneHigh = imagePhoneHigh;
    }

    public void setImageTabletLow(String imageTabletLow) {
        this.imageTabletLow = imageTabletLow;
    }

    public void setImageTabletHigh(String imageTabletHigh) {
        this.imageTabletHigh = imageTabletHigh;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
