package com.talvetix.klove.tablet.handlers;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.talvetix.klove.tablet.WebService;
import com.talvetix.klove.tablet.builders.ModelBuilder;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

/**
 * Handler to deliver a Model back to a listener
 */
public abstract class ModelHandler<T> extends AsyncTask<Void, Void, T>
{
    private static final String TAG = "ModelHandler";
    /**
     * Total attempts, passed to WebService as retryTimes.
     */
    private static final int DEFAULT_RETRY_TIMES = 3;
    private static final int DEFAULT_TIMEOUT_SECONDS = 15;

    private View waitView;

    //
    // Abstract Methods
    //

    protected abstract ModelBuilder<T> getBuilder();
    protected abstract ModelListener<T> getListener();
    public abstract Uri getUri();


    //
    // Constructors
    //

    /**
     * Constructor
     * @param waitView View shown while the web service call is running, may be null
     */
    public ModelHandler(final View waitView)
    {
        this.waitView = waitView;
    }

    //
    // AsyncTask Methods
    //

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        if(waitView != null)
        {
            waitView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls the web service and builds the model
     */
    @Override
    protected T doInBackground(Void... theParams)
    {
        T model = null;

        Uri theUri = getUri();

        // Get the JSON from the web service
        try
        {
            // Built for each run, so subclasses can override the timeout and retries.
            WebService webService = new WebService(theUri.toString(), getTimeoutSeconds(), getRetries());
            String theJson = webService.invoke();

            // Clean up the JSON if necessary
            if(theJson != null
                    && theJson.length() > 3
                    && theJson.charAt(theJson.length() - 1) != '}')
            {
                theJson = theJson.substring(1, theJson.length() - 2);
            }

            // Build the object
            final ModelBuilder<T> builder = getBuilder();
            // A null builder leaves the model null, and the listener still receives null.
            if(builder != null)
            {
                // A null body from WebService reaches the builder as null; each builder decides
                // whether that means null or an empty model.
                model = builder.build(theJson);
            }
        }
        catch(MalformedURLException anURLException)
        {
            Log.w(TAG, String.format("Failed to build URL from string: %1s", theUri), anURLException);
        }
        catch(IOException anIOException)
        {
            Log.w(TAG, String.format("Web Service call failed for url: %1s", theUri), anIOException);
        }
        catch(JSONException aJSONException)
        {
            Log.w(TAG, String.format("Failed to parse JSON for url: %1s", theUri), aJSONException);
        }
        catch(IllegalArgumentException anIllegalArgumentException)
        {
            Log.w(TAG, String.format("Illegal Argument: %1s", theUri), anIllegalArgumentException);
        }
        // On any failure caught above, the listener gets null and never sees the exception.
        return model;
    }

    /**
     * Update the UI on the UI thread and send back to the listener
     * @param theObject The model that was obtained
     */
    @Override
    protected final void onPostExecute(T theObject)
    {
        super.onPostExecute(theObject);

        if(waitView != null)
        {
            waitView.setVisibility(View.GONE);
        }

        // Deliver the model back to the listener
        ModelListener<T> listener = getListener();
        if(listener != null)
        {
            // getUri() is called again here. It returns an equal URI as long as the fields it uses
            // have not changed since the request.
            listener.dataReceived(getUri(), theObject);
        }
    }

    /**
     * Called when this handler's task is cancelled
     */
    @Override
    protected void onCancelled()
    {
        super.onCancelled();

        if(waitView != null)
        {
            waitView.setVisibility(View.GONE);
        }

        ModelListener<T> listener = getListener();
        if(listener != null)
        {
            listener.dataReceived(getUri(), null);
        }
    }

    //
    // Settings Methods
    //

    /**
     * Gets the seconds to wait for the web service call
     * @return Seconds to wait for the web service call
     */
    protected int getTimeoutSeconds()
    {
        return DEFAULT_TIMEOUT_SECONDS;
    }

    /**
     * Gets the times to try the web service call
     * @return Times to try the web service call
     */
    protected int getRetries()
    {
        return DEFAULT_RETRY_TIMES;
    }

    /**
     * Gets a string representation of this object
     * @return String representation of this object
     */
    @Override
    public final String toString()
    {
        return getClass().getName() + "{" + getUri() + "}";
    }
}
