package com.talvetix.klove.tablet.views;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.talvetix.klove.tablet.MainActivity;
import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.models.Verse;
import com.talvetix.klove.tablet.twitter.TwitterManager;
import com.talvetix.klove.tablet.utils.PrefHelper;

/**
 * Lets the user edit a message and post it: as a tweet, or to the Facebook wall with its tag
 * (the Song, Verse or general message it was made from). For Twitter the tag is the message.
 */
public class ShareDialog extends Dialog {

	public ShareDialog(final MainActivity activity, final boolean isTwitter, final Object tag) {
		super(activity);
		// Must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.share_dialog);

		final EditText messageText = (EditText) findViewById(R.id.share_message);
		// For Twitter the tag already is the text; for Facebook the text is built from the tag.
		messageText.setText(isTwitter ? (String) tag : facebookMessage(activity, tag));

		findViewById(R.id.post_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = messageText.getText().toString();
				if (isTwitter) {
					try {
						// A failed tweet is only logged; the dialog closes either way.
						TwitterManager.sendTweet(PrefHelper.getSharedPreferences(activity), message);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					// The edited text goes together with the original tag.
					activity.postToWall(message, tag);
				}
				dismiss();
			}
		});
		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Made the way launchTwitterDialog makes a tweet: a song, a verse, or the general message.
	 */
	private static String facebookMessage(MainActivity activity, Object tag) {
		if (tag instanceof Song) {
			Song song = (Song) tag;
			return activity.getString(R.string.listening_specific, song.getTitle(), song.getArtist()) + "\n\n" + song.getLink();
		} else if (tag instanceof Verse) {
			Verse verse = (Verse) tag;
			return activity.getString(R.string.read_verse) + "\n\n" + verse.getText() + "\n" + verse.getReference();
		}
		// A null tag or one of another type gets the general listening message.
		return tag instanceof String ? (String) tag : activity.getString(R.string.listening_general);
	}
}
