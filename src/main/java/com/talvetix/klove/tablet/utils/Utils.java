/*
 * Builds share chooser intents for songs and verses and puts tailored Facebook and Twitter intents
 * at the top of the chooser. Favourites and once-a-day play and pause tracking are kept in the
 * app's preferences through PrefHelper. Favourites are stored as a ";;"-joined id list under
 * KLOVE_FAV_LIST plus one JSON entry per song under KLOVE_FAV_ENTRY_<id>, and toggleFav updates
 * both. The tracking methods keep a running count and a last-reported timestamp for each event
 * type and call the application's trackEvent at most once per calendar day.
 */
package com.talvetix.klove.tablet.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Parcelable;
import android.text.format.DateUtils;

import com.talvetix.klove.tablet.KLoveApplication;
import com.talvetix.klove.tablet.MainActivity;
import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.models.Verse;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {

	/**
	 * Issues an Android Share intent for the specified song object and prompts the user with a Chooser
	 * @param context
	 * @param song
	 */
	public static void shareSong(MainActivity context, Song song)
	{
		String shareBody;
		if(song == null)
		{
			shareBody = context.getString(R.string.listening_general);
		}
		else
		{
			String text = String.format(context.getString(R.string.listening_specific), song.getTitle(), song.getArtist());
			shareBody = text + "\n\n" + song.getLink();
		}
		String shareHeader = context.getString(R.string.song_share_header);

		// create the send intent
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
		shareIntent.setType("text/plain");

		// The lookup is run on the plain send intent before createChooser wraps it, so it finds
		// the real share targets; a null song passes a null link, which Facebook then gets as its
		// text.
		final List<Intent> organizedList = Utils.organizeChooser(context, shareIntent, shareBody, song == null ? null : song.getLink());

		// create the intent for a chooser dialog
		shareIntent = Intent.createChooser(shareIntent, shareHeader);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.check_out));
		shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, organizedList.toArray(new Parcelable[0]));
		context.startActivity(shareIntent);
	}

	/**
	 * Issues an Android Share intent for the specified verse object and prompts the user with a Chooser
	 * @param context
	 * @param verse
	 */
	public static void shareVerse(MainActivity context, Verse verse)
	{
		String text = context.getString(R.string.read_verse) + "\n\n" + verse.getText() + "\n" + verse.getReference();
		String shareHeader = context.getString(R.string.verse_share_header);

		// create the send intent
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		shareIntent.setType("text/plain");

		final List<Intent> organizedList = Utils.organizeChooser(context, shareIntent, text, verse.getContextLink());

		// create the intent for a chooser dialog
		shareIntent = Intent.createChooser(shareIntent, shareHeader);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getString(R.string.daily_verse));
		shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, organizedList.toArray(new Parcelable[0]));
		context.startActivity(shareIntent);
	}

	/*
	 * Builds targeted share intents: Facebook receives only the link, Twitter the full message.
	 */
	private static List<Intent> organizeChooser(MainActivity context, Intent shareIntent, String postMessage, String contextLink)
	{
		final List<Intent> targetedShareIntents = new ArrayList<Intent>();
		// Only Facebook and Twitter get a tailored intent; other apps still appear through the
		// chooser's base intent, and the list is empty when neither is installed.
		List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(shareIntent, 0);

		if (!resInfo.isEmpty())
		{
			for (ResolveInfo resolveInfo : resInfo)
			{
				String packageName = resolveInfo.activityInfo.packageName;
				Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
				targetedShareIntent.setType("text/plain");

				if (packageName.equals("com.facebook.katana"))
				{
					targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, contextLink);
					targetedShareIntent.setPackage(packageName);
					// Inserting at index 0 puts each match before any found earlier, so the two
					// targets end up in reverse resolve order.
					targetedShareIntents.add(0, targetedShareIntent);
				}
				else if (packageName.equals("com.twitter.android"))
				{
					targetedShareIntent.putExtra(android.content.Intent.EXTRA_TEXT, postMessage);
					targetedShareIntent.setPackage(packageName);
					targetedShareIntents.add(0, targetedShareIntent);
				}
			}
		}
		return targetedShareIntents;
	}

	public static int convertDPtoPX(Context c, int dp)
	{
		final float scale = c.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to the nearest pixel: 11 dp at density 1.5 is 16.5,
		// plus 0.5 is 17.0, giving 17 px.
		return (int) (dp * scale + 0.5f);
	}

	public static void toggleFav(Context c, Song s, boolean isFav)
	{
		List<Integer> favList = PrefHelper.getIntegerListPref(c, "KLOVE_FAV_LIST", ";;");
		if(favList == null)
		{
			favList = new ArrayList<Integer>();
		}

		if(isFav)
		{
			KLoveApplication.getInstance().trackEvent("song actions", "fav", s.getTitle() + "-" + s.getArtist(), 0);
			if(!favList.contains(s.getId()))
			{
				favList.add(s.getId());
			}
			PrefHelper.savePref(c, "KLOVE_FAV_ENTRY_" + s.getId(), s.getJsonString());
		}
		else
		{
			KLoveApplication.getInstance().trackEvent("song actions", "remove", s.getTitle() + "-" + s.getArtist(), 0);

			if(favList.contains(s.getId()))
			{
				// Integer.valueOf selects remove(Object), so id 5 in [12, 5, 7] removes the value
				// 5 rather than the element at index 5.
				favList.remove(Integer.valueOf(s.getId()));
			}
			PrefHelper.removePref(c, "KLOVE_FAV_ENTRY_" + s.getId());
		}
		// The whole list is rewritten on every toggle; for example [12, 7] is saved as "12;;7".
		PrefHelper.saveIntegerListPref(c, "KLOVE_FAV_LIST", favList, ";;");
	}

	public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size = 1024;
        try
        {
            byte[] bytes = new byte[buffer_size];
            for(;;)
            {
              // Copies in 1024-byte chunks until read returns -1; any exception ends the copy
              // quietly, and neither stream is closed here.
              int count = is.read(bytes, 0, buffer_size);
              if(count == -1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(Exception ex){}
    }
	
	public static void trackPlayEvent(Context c, String song)
	{
		int numPlays = PrefHelper.getSharedPreferences(c).getInt("LAST_PLAY_COUNT", 0);
		numPlays++;

		long ms = PrefHelper.getSharedPreferences(c).getLong("LAST_PLAY_TRACKED", 0);		

		// A stored 0 is never today, so the first call reports. The reported count includes this
		// play: three plays yesterday and then one today sends 4. The saved count then restarts at
		// 0, and later plays today only add to it until the first play of the next day.
		if(!DateUtils.isToday(ms))
		{
			KLoveApplication.getInstance().trackEvent("default player", "play", song, numPlays);			
			PrefHelper.savePref(c, "LAST_PLAY_TRACKED", System.currentTimeMillis());			
			numPlays = 0;
		}
		
		PrefHelper.savePref(c, "LAST_PLAY_COUNT", numPlays);
	}
	
	public static void trackPauseEvent(Context c, String song)
	{
		int numPauses = PrefHelper.getSharedPreferences(c).getInt("LAST_PAUSE_COUNT", 0);
		numPauses++;

		long ms = PrefHelper.getSharedPreferences(c).getLong("LAST_PAUSE_TRACKED", 0);
		
		// Uses the same once-a-day scheme as trackPlayEvent, with its own count and timestamp keys
		// for pauses.
		if(!DateUtils.isToday(ms))
		{
			KLoveApplication.getInstance().trackEvent("default player", "pause", song, numPauses);			
			PrefHelper.savePref(c, "LAST_PAUSE_TRACKED", System.currentTimeMillis());			
			numPauses = 0;
		}
		
		PrefHelper.savePref(c, "LAST_PAUSE_COUNT", numPauses);
	}
}
