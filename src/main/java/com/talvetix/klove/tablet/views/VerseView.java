/*
 * Shows a daily verse for today or one of the six days before it, with arrows to step between days
 * and buttons to share the verse, open its context link or open a sign-up page. Each time the view
 * is displayed, onDisplayed resets to today and starts a VerseHandler request for every day in the
 * seven-day window whose verse is not cached. VerseListener stores each reply in the verses map
 * under an M/D/YY key and refreshes the text if the reply is for the day on screen. The arrow
 * handlers work from the now snapshot set in onDisplayed, so that method must run before any arrow
 * click.
 */
package com.talvetix.klove.tablet.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetix.klove.tablet.KLoveApplication;
import com.talvetix.klove.tablet.MainActivity;
import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.handlers.ModelListener;
import com.talvetix.klove.tablet.handlers.VerseHandler;
import com.talvetix.klove.tablet.models.Verse;
import com.talvetix.klove.tablet.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class VerseView extends LinearLayout implements KLoveViewListener {
	private Context context;
	
	private TextView verseText, 
					 currentDate, 
					 referenceText;
	/**
	 * Date keys with a request in flight; a key can be added again if onDisplayed runs before its
	 * reply arrives, and the listener then removes every copy.
	 */
	private ArrayList<String> outstandingRequests;
	/**
	 * Verses cached by date key; a missing entry, a null entry or one with empty text all count as
	 * not loaded.
	 */
	private HashMap<String, Verse> verses;
	private Verse currentVerse;
	
	private RelativeLayout prevArrow, 
						   nextArrow;
	private ImageView shareButton,
					  contextButton,
					  signupButton;
	
	/**
	 * How many days before now are on screen, from 0 to 6; the arrow visibility keeps clicks
	 * within that range.
	 */
	private int currentDaysAgo;
	/**
	 * now is the moment captured by onDisplayed, and currentTime is the day on screen, which the
	 * arrows move.
	 */
	private Time now,
				 currentTime;
	
	public VerseView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.verse, this, true);
		setOrientation(LinearLayout.VERTICAL);
		
		verses = new HashMap<String, Verse>();
		outstandingRequests = new ArrayList<String>();
		
		this.context = context;
		verseText = (TextView) findViewById(R.id.verse_text);
		currentDate = (TextView) findViewById(R.id.verse_date_text);
		referenceText = (TextView) findViewById(R.id.reference_text);
		
		prevArrow = (RelativeLayout) findViewById(R.id.verse_left_button);
		prevArrow.setOnClickListener(prevVerseClicked);
		nextArrow = (RelativeLayout) findViewById(R.id.verse_right_button);
		nextArrow.setOnClickListener(nextVerseClicked);
		
		shareButton = (ImageView) findViewById(R.id.share_button);
		shareButton.setOnClickListener(shareClicked);
		contextButton = (ImageView) findViewById(R.id.context_button);
		contextButton.setOnClickListener(contextClicked);
		signupButton = (ImageView) findViewById(R.id.sign_up_button);
		signupButton.setOnClickListener(signUpClicked);
	}
	
	public void setDateString(Time date) {
		currentDate.setText(date.format("%A, %B %e, %Y"));
	}

	@Override
	public void onPause() { }

	@Override
	public void onDisplayed() {
		KLoveApplication.getInstance().trackScreen("daily verse");
		// Every display resets navigation to today, with the arrows as they stand at today.
		currentDaysAgo = 0;
		prevArrow.setVisibility(View.VISIBLE);
		nextArrow.setVisibility(View.INVISIBLE);
		
		// handle archived verses.
		now = new Time();
		now.setToNow();
		currentTime = new Time();
		// currentTime is a separate object built from now's millis, so the arrows can change it
		// without changing now.
		currentTime.set(now.toMillis(false));
		setDateString(now);
		// Month is 0-based and the year keeps its last two digits, with no zero padding; for
		// example, 5 March 2014 gives "3/5/14".
		final String todayDateKey = Integer.toString(now.month+1) + "/" + Integer.toString(now.monthDay) + "/" + Integer.toString(now.year).substring(2);
		// x from 0 to 6 covers today and the six earlier days that the prev arrow can reach.
		for (int x = 0; x < 7; x++) {
			Time time = new Time();
			// Whole calendar days are subtracted, so a daylight-saving change skips or repeats none.
			time.set(now.second, now.minute, now.hour, now.monthDay - x, now.month, now.year);
			// Normalizing rolls a day of 0 or below into the previous month; for example, monthDay
			// 3 minus 5 gives -2, which becomes the 29th after a 31-day month.
			time.normalize(false);
			
			String dateKey = Integer.toString(time.month+1) + "/" + Integer.toString(time.monthDay) + "/" + Integer.toString(time.year).substring(2);

			if ((!verses.containsKey(dateKey) || verses.get(dateKey) == null || verses.get(dateKey).getText().length() == 0)) {
				outstandingRequests.add(dateKey);
				new VerseHandler(new VerseListener(), dateKey, null).execute();
			}
		}

		// Today's verse is shown only if it is already cached; otherwise the text is cleared until
		// VerseListener receives it.
		if (verses.containsKey(todayDateKey) &&
			verses.get(todayDateKey) != null && 
			verses.get(todayDateKey).getText().length() > 0) {
						setVerse(verses.get(todayDateKey));
		} else {
			setVerse(null);
		}
	}

	private void setVerse(Verse verse) {
		currentVerse = verse;
		// A null verse leaves both text views empty.
		verseText.setText(currentVerse == null ? "" : (currentVerse.getText()));
		referenceText.setText(currentVerse == null ? "" : (currentVerse.getReference()));
	}
	
	/**
	 * Matches each reply to every pending key that appears in the request URI, caches the data
	 * under that key and stops tracking it; a null reply changes nothing and leaves the key
	 * pending.
	 */
	private class VerseListener implements ModelListener<Verse> {
		@Override
		public void dataReceived(Uri uri, Verse data) {
			if (data != null) {
				Iterator<String> i = outstandingRequests.iterator();
				while(i.hasNext()) {
					String s = i.next();
					if (uri.toString().contains(s)) {
						i.remove();
						verses.put(s, data);
					}
				}
			
				// Compares against the day on screen rather than today, because the user may have
				// moved with the arrows while the request was running.
				final String currentDateKey = Integer.toString(currentTime.month+1) + "/" + Integer.toString(currentTime.monthDay) + "/" + Integer.toString(currentTime.year).substring(2);
				if (uri.toString().contains(currentDateKey)) { 
					setVerse(verses.get(currentDateKey));
				}
			}
		}
	}
	
	private OnClickListener signUpClicked = new OnClickListener()
	{
		public void onClick(View v)
		{
			KLoveApplication.getInstance().trackEvent("daily verse", "sign up", "daily verse", 0L);
			String url = "http://www.radio-station.example/m/verse/signup.aspx?n=1";
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i); 
		}
	};
	
	private OnClickListener contextClicked = new OnClickListener()
	{
		public void onClick(View v)
		{
			// The button does nothing when no verse is shown or the verse has no context link.
			if (currentVerse != null && currentVerse.getContextLink() != null && currentVerse.getContextLink().length() > 0) {
				KLoveApplication.getInstance().trackEvent("daily verse", "context", "daily verse", 0L);
				String url = currentVerse.getContextLink();
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				context.startActivity(i); 
			}
		}
	};
	
	private OnClickListener shareClicked = new OnClickListener()
	{
		public void onClick(View v)
		{
			// Works only when the view's context is a MainActivity; currentVerse is passed even
			// when it is null.
			Utils.shareVerse(((MainActivity)context), currentVerse);
		}
	};
	
	private OnClickListener prevVerseClicked = new OnClickListener()
	{
		public void onClick(View v)
		{
			currentDaysAgo++;
			// Example: from today, one click sets currentDaysAgo to 1 and shows both arrows; at 6
			// the prev arrow hides.
			prevArrow.setVisibility(currentDaysAgo == 6 ? View.INVISIBLE : View.VISIBLE);
			nextArrow.setVisibility(currentDaysAgo == 0 ? View.INVISIBLE : View.VISIBLE);
			// The day is recomputed from now each time rather than stepped from currentTime, so
			// repeated clicks always land on whole days relative to the snapshot.
			currentTime.set(now.second, now.minute, now.hour, now.monthDay - currentDaysAgo, now.month, now.year);
			currentTime.normalize(false);
			setDateString(currentTime);
			
			final String currentDateKey = Integer.toString(currentTime.month+1) + "/" + Integer.toString(currentTime.monthDay) + "/" + Integer.toString(currentTime.year).substring(2);
			if (verses.containsKey(currentDateKey) && 
				verses.get(currentDateKey) != null &&
				verses.get(currentDateKey).getText().length() > 0) {
							setVerse(verses.get(currentDateKey));
			} else {
				setVerse(null);
			}
		}
	};
	
	private OnClickListener nextVerseClicked = new OnClickListener() 
	{
		public void onClick(View v)
		{
			// The reverse of the prev arrow: at 0 the next arrow hides again, because the view is
			// back on today.
			currentDaysAgo--;
			prevArrow.setVisibility(currentDaysAgo == 6 ? View.INVISIBLE : View.VISIBLE);
			nextArrow.setVisibility(currentDaysAgo == 0 ? View.INVISIBLE : View.VISIBLE);
			currentTime.set(now.second, now.minute, now.hour, now.monthDay - currentDaysAgo, now.month, now.year);
			currentTime.normalize(false);
			setDateString(currentTime);
			
			final String currentDateKey = Integer.toString(currentTime.month+1) + "/" + Integer.toString(currentTime.monthDay) + "/" + Integer.toString(currentTime.year).substring(2);
			if (verses.containsKey(currentDateKey) && 
				verses.get(currentDateKey) != null &&
				verses.get(currentDateKey).getText().length() > 0) {
							setVerse(verses.get(currentDateKey));
			} else {
				setVerse(null);
			}
		}
	};
}
