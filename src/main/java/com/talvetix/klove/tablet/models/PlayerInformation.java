package com.talvetix.klove.tablet.models;

import java.io.Serializable;

/**
 * The stream URLs read from the station's playlist: url1 is played, url2 is the fallback.
 */
public class PlayerInformation implements Serializable {
    /**
     * Fixed id for the Serializable extra that PlayerService reads.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Either URL may be null; PlayerService skips a null one.
     */
    private String url1;
    private String url2;

    public String getUrl1() {
        return url1;
    }

    public void setUrl1(String url1) {
        this.url1 = url1;
    }

    public String getUrl2() {
        return url2;
    }

    public void setUrl2(String url2) {
        this.url2 = url2;
    }
}
