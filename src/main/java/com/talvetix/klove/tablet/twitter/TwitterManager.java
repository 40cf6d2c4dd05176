/*
 * Posts tweets and checks stored Twitter credentials with twitter4j, reading the OAuth token and
 * secret from the given SharedPreferences under oauth_token and oauth_token_secret. sendTweet
 * makes the network call on a new thread and posts a toast back through a Handler. TwitterAuthTask
 * checks the credentials on an AsyncTask and hands the result to an ITwitterAuthListener. Both
 * build a fresh Twitter instance per call with the same consumer key and secret, and the auth task
 * stores the user it looks up in the shared static currentUser.
 */
package com.talvetix.klove.tablet.twitter;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.talvetix.klove.tablet.KLoveApplication;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterManager
{

	// Application Constants
	public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY"; // TODO: Enter your consumer key here
	public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET"; // TODO: Enter your consumer secret key here

	// OAuth callback target
	public static final String OAUTH_CALLBACK_SCHEME = "x-oauthflow-twitter";
	public static final String OAUTH_CALLBACK_HOST = "callback";
	public static final String OAUTH_CALLBACK_URL = OAUTH_CALLBACK_SCHEME + "://" + OAUTH_CALLBACK_HOST;

	public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
	public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";

	public static User currentUser;


	public static void sendTweet(SharedPreferences prefs, final String msg) throws Exception
	{
		// The Handler binds to the calling thread's Looper, so sendTweet must be called from a
		// thread that has one, such as the UI thread; the toast then shows on that thread rather
		// than on the worker.
		final Handler mTwitterHandler = new Handler();

		final Runnable mUpdateTwitterNotification = new Runnable()
		{
			public void run()
			{
				Toast.makeText(KLoveApplication.getInstance(), "Tweet sent!", Toast.LENGTH_LONG).show();
			}
		};

		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// Missing prefs fall back to empty strings; any failure up to updateStatus is
					// printed below and no toast is shown.
					String token = prefs.getString("oauth_token", "");
					String secret = prefs.getString("oauth_token_secret", "");

					AccessToken accessToken = new AccessToken(token, secret);
					Twitter twitter = new TwitterFactory().getInstance();
					twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
					twitter.setOAuthAccessToken(accessToken);

					twitter.updateStatus(msg);

					mTwitterHandler.post(mUpdateTwitterNotification);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}
		};
		t.start();
	}

	public interface ITwitterAuthListener
	{
		void twitterAuthenticated(Twitter t, Object tag, User user);
	}

	public static class TwitterAuthTask extends AsyncTask<Void, Void, Twitter>
	{
		SharedPreferences prefs;
		ITwitterAuthListener callback;
		Object tag;

		public TwitterAuthTask(SharedPreferences prefs, ITwitterAuthListener callback, Object tag)
		{
			this.prefs = prefs;
			this.callback = callback;
			this.tag = tag;
		}

		@Override
		protected Twitter doInBackground(Void... voids)
		{
			try
			{
				String token = prefs.getString("oauth_token", "");
				String secret = prefs.getString("oauth_token_secret", "");

				AccessToken accessToken = new AccessToken(token, secret);
				Twitter twitter = new TwitterFactory().getInstance();
				twitter.setOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
				twitter.setOAuthAccessToken(accessToken);

				try
				{
					twitter.getAccountSettings();
					// Any TwitterException from these two calls makes the task return null;
					// currentUser is only written on success, so otherwise it keeps any earlier
					// value.
					currentUser = twitter.showUser(twitter.getId());
				}
				catch(TwitterException e)
				{
					return null;
				}
				return twitter;
			}
			catch(Exception ex)
			{
				return null;
			}
		}

		@Override
		protected void onPostExecute(Twitter twitter)
		{
			// Runs on the UI thread; twitter is null when the check failed, and currentUser may
			// then still hold a user from an earlier run.
			callback.twitterAuthenticated(twitter, tag, currentUser);
		}
	}
}
