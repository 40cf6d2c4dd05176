/*
 * Splits sign-in across two async steps that share the twitter client and the request token.
 * onCreate fetches the token and opens the browser, and onNewIntent later uses that same token
 * together with the verifier. A failure in either step ends the activity, and only a successful
 * exchange writes the two token preferences.
 */
package com.talvetix.klove.tablet.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.talvetix.klove.tablet.utils.PrefHelper;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

/**
 * Twitter sign-in: gets a request token for OAUTH_CALLBACK_URL, opens the authorization page in
 * the browser, takes the callback (this activity is single task, so it arrives in onNewIntent),
 * trades the verifier for an access token, saves it for TwitterManager and finishes.
 */
public class PrepareRequestTokenActivity extends Activity
{
	private Twitter twitter;
	/**
	 * Null until the first step succeeds; onNewIntent ignores any callback that arrives while it
	 * is still null.
	 */
	private RequestToken requestToken;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(TwitterManager.CONSUMER_KEY, TwitterManager.CONSUMER_SECRET);

		new AsyncTask<Void, Void, RequestToken>()
		{
			@Override
			protected RequestToken doInBackground(Void... voids)
			{
				try
				{
					return twitter.getOAuthRequestToken(TwitterManager.OAUTH_CALLBACK_URL);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(RequestToken token)
			{
				if (token == null)
				{
					finish();
					return;
				}
				requestToken = token;
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(token.getAuthorizationURL())));
			}
		}.execute();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// An intent with no data, one that comes before the request token, or one aimed at another
		// address leaves the activity open and waiting.
		if (uri == null || requestToken == null || !uri.toString().startsWith(TwitterManager.OAUTH_CALLBACK_URL))
		{
			return;
		}
		new AsyncTask<Void, Void, AccessToken>()
		{
			@Override
			protected AccessToken doInBackground(Void... voids)
			{
				try
				{
					// The verifier is read from the callback's query string; any exception in the
					// exchange returns null instead of a token.
					return twitter.getOAuthAccessToken(requestToken, uri.getQueryParameter("oauth_verifier"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(AccessToken token)
			{
				if (token != null)
				{
					PrefHelper.savePref(PrepareRequestTokenActivity.this, "oauth_token", token.getToken());
					PrefHelper.savePref(PrepareRequestTokenActivity.this, "oauth_token_secret", token.getTokenSecret());
				}
				finish();
			}
		}.execute();
	}
}
