package com.facebook;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's HTTP stack for the Facebook SDK. The SDK opens every connection in chunked
 * streaming mode; Android's HttpURLConnection takes that on a GET, the JDK's (which Robolectric
 * runs on) refuses to read a GET in it. On this host the SDK's connections are opened without that mode.
 */
@Implements(value = Request.class, isInAndroidSdk = false)
public class ShadowRequest {
    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        // Opened without chunked mode, so the JDK connection can read the response to a GET.
        return (HttpURLConnection) url.openConnection();
    }
}
