package com.talvetix.klove.tablet;

import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpVersion;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Utility class to make a web service call to a given URL
 */
public final class WebService
{
    private static final String TAG = WebService.class.getName();
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;
    /**
     * Shared by every WebService instance, so all calls draw from one pool of up to 100
     * connections.
     */
    private static final DefaultHttpClient CLIENT;

    private final String url;
    private final int timeoutSeconds;
    private final int retryTimes;

    static
    {
        // Create and initialize HTTP parameters
        HttpParams params = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(params, 100);
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme(HTTP, PlainSocketFactory.getSocketFactory(), HTTP_PORT));
        schemeRegistry.register(
                new Scheme(HTTPS, SSLSocketFactory.getSocketFactory(), HTTPS_PORT));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        // This connection manager must be used if more than one thread will
        // be using the HttpClient.
        ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

        CLIENT = new DefaultHttpClient(cm, params);
    }

    /**
     * Constructs new web service call to the given URL
     * @param pUrl URL to access
     */
    public WebService(final String pUrl, final int pTimeoutSeconds, final int pRetryTimes)
    {
        url = pUrl;
        timeoutSeconds = pTimeoutSeconds;
        retryTimes = pRetryTimes;
    }

    /**
     * Makes a web service call to the given URL
     * @return Response from web server, if any
     * @throws IOException Thrown if there is networking issue
     */
    public String invoke() throws IOException
    {
        // The read timeout is set on this request's own params, which take precedence over the
        // shared client's, so calls from other threads keep theirs. For example, 15 seconds
        // becomes 15000 milliseconds.
        HttpGet httpGet = new HttpGet(url);
        HttpConnectionParams.setSoTimeout(httpGet.getParams(), timeoutSeconds*1000);
        ResponseHandler<String> responseHandler = new BasicResponseHandler();
        // retryTimes is the total number of attempts, not extra retries after the first. A value
        // of 0 or less makes no request and returns null.
        for(int i = 0; i < retryTimes; i++)
        {
            String theResponse = null;

            try
            {
                // Send the HTTP GET request to the specified URL and return the response as a string
                theResponse = CLIENT.execute(httpGet, responseHandler);

                // BasicResponseHandler throws an HttpResponseException, an IOException, for any
                // status of 300 or above, so error statuses are retried as well.
                return theResponse;
            }
            catch(IOException anIOException)
            {
                // Couldn't connect, try again
                Log.i(TAG, "Web Service call failed for url: " + url, anIOException);

                // The last failure is rethrown so the caller sees the real cause; earlier failures
                // are only logged.
                if(i == retryTimes - 1)
                {
                    throw anIOException;
                }
            }
        }

        // This is reached only when retryTimes is 0 or less.
        return null;
    }
}
