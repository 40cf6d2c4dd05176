/*
 * A settings page with two toggles, play on launch and alarm, an alarm-time picker, and Twitter
 * and Facebook connect rows; toggles and time are read from and written to shared preferences. The
 * alarm time is kept as a 12-hour string such as "7:05 am", converted to a 24-hour hour for the
 * picker and back on save. On display the social rows are hidden. LoginStatusTask fetches the
 * Facebook name from MainActivity, then starts a Twitter auth check whose callback,
 * twitterAuthenticated, sets the Twitter name and reveals the rows. The alarm toggle and time
 * changes call MainActivity.setAlarm after saving the preference.
 */
package com.talvetix.klove.tablet.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talvetix.klove.tablet.KLoveApplication;
import com.talvetix.klove.tablet.MainActivity;
import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.twitter.PrepareRequestTokenActivity;
import com.talvetix.klove.tablet.twitter.TwitterManager;
import com.talvetix.klove.tablet.utils.PrefHelper;

import twitter4j.Twitter;
import twitter4j.User;

public class SettingsView extends LinearLayout implements KLoveViewListener, TwitterManager.ITwitterAuthListener {

	private TextView twitterText, facebookText;
	private ImageView playOnLaunchView, alarmView;
	private String twitterName, facebookName;
	private Context context;
	private TextView alarmTimeView;
	private LinearLayout socialLayout;
	
	/**
	 * Each toggle flips its selected state, logs the new state, swaps the on/off image and saves
	 * the flag, in that order, so the saved value is the new one.
	 */
	View.OnClickListener playOnLaunchClicked = new OnClickListener() {
		@Override
		public void onClick(View view) {
			playOnLaunchView.setSelected(!playOnLaunchView.isSelected());
			KLoveApplication.getInstance().trackEvent("settings", (playOnLaunchView.isSelected())?"on":"off", "playonlaunch", 0);

			playOnLaunchView.setImageResource((playOnLaunchView.isSelected())?R.drawable.settings_on:R.drawable.settings_off);
			PrefHelper.savePref(context, "PLAY_ON_LAUNCH", playOnLaunchView.isSelected());
		}
	};
	
	View.OnClickListener alarmClicked = new OnClickListener() {
		@Override
		public void onClick(View view) {
			alarmView.setSelected(!alarmView.isSelected());
			KLoveApplication.getInstance().trackEvent("settings", (alarmView.isSelected())?"on":"off", "alarm", 0);
			alarmView.setImageResource((alarmView.isSelected())?R.drawable.settings_on:R.drawable.settings_off);
			// The new state is saved before MainActivity.setAlarm is called.
			PrefHelper.savePref(context, "ALARM_STATE", alarmView.isSelected());
			((MainActivity) context).setAlarm();
		}
	};
	
	View.OnClickListener alarmTimeClicked = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// The stored text must be "h:mm am|pm"; with none saved the default "12:00 pm" is
			// used.
			String alarmTime = PrefHelper.getSharedPreferences(context).getString("ALARM_TIME", "12:00 pm");
			String ampm = alarmTime.split(" ")[1];
			alarmTime = alarmTime.split(" ")[0];
			
			int hour = Integer.parseInt(alarmTime.split(":")[0]);
			// Converts to the picker's 24-hour clock: "12:00 pm" gives 0 then 12, "12:30 am" gives
			// 0, "3:15 pm" gives 15.
			if (hour == 12) {
				hour = 0;
			}
			if ("pm".equals(ampm)) {
				hour += 12;
			}
			int minute = Integer.parseInt(alarmTime.split(":")[1]);
			
			TimePickerDialog dialog = new TimePickerDialog(context, timeSetListener, hour, minute, false);
			dialog.show();
		}
	};

	TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker timePicker, int hour, int minute) {
			String ampm = "am";
			// Converts back: hour 15 becomes "3:15 pm", hour 0 becomes "12:00 am", hour 12 becomes
			// "12:00 pm".
			if (hour >= 12) {
				ampm = "pm";
				hour -= 12;
			}
			
			String alarmTime = String.format("%d:%02d %s", (hour==0)?12:hour, minute, ampm);
			PrefHelper.savePref(context, "ALARM_TIME", alarmTime);
			alarmTimeView.setText(context.getString(R.string.set_alarm) + alarmTime);
			((MainActivity) context).setAlarm();
		}
	};
	
	/**
	 * Turns the alarm off in the view and in preferences without logging an event or calling
	 * setAlarm.
	 */
	public void disableAlarm() {
		alarmView.setSelected(false);
		alarmView.setImageResource(R.drawable.settings_off);
		PrefHelper.savePref(context, "ALARM_STATE", false);
	}
	
	public SettingsView(Context context) {
		super(context);
		init(context);
	}

	public SettingsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.settings, this, true);
		setupViews();		
	}
	
	public void setupViews() {
		socialLayout = (LinearLayout) findViewById(R.id.social_layout);
		facebookText = (TextView) findViewById(R.id.facebook_text);
		twitterText = (TextView) findViewById(R.id.twitter_text);
		playOnLaunchView = (ImageView) findViewById(R.id.play_on_launch);
		// Play on launch defaults to on and the alarm defaults to off when no preference exists.
		boolean playOnLaunch = PrefHelper.getSharedPreferences(context).getBoolean("PLAY_ON_LAUNCH", true);
		playOnLaunchView.setOnClickListener(playOnLaunchClicked);
		playOnLaunchView.setSelected(playOnLaunch);
		playOnLaunchView.setImageResource((playOnLaunch)?R.drawable.settings_on:R.drawable.settings_off);
		
		alarmView = (ImageView) findViewById(R.id.alarm_button);
		alarmView.setOnClickListener(alarmClicked);
		boolean alarmState = PrefHelper.getSharedPreferences(context).getBoolean("ALARM_STATE", false);
		alarmView.setSelected(alarmState);
		alarmView.setImageResource((alarmState)?R.drawable.settings_on:R.drawable.settings_off);
		alarmTimeView = (TextView) findViewById(R.id.alarm_time);
		String alarmTime = PrefHelper.getSharedPreferences(context).getString("ALARM_TIME", "12:00 pm");
		alarmTimeView.setText(context.getString(R.string.set_alarm) + alarmTime);
		alarmTimeView.setOnClickListener(alarmTimeClicked);
		
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// absorb stray events, ie. clicks in the settings padding
			}
		});
		
		findViewById(R.id.twitter_disconnect_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A known name means connected: a confirmed logout deletes both stored OAuth
				// tokens; otherwise the token-request activity starts the connect flow.
				if (twitterName != null) {
					new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.logout))
		            .setMessage(context.getString(R.string.logout_confirm))
		            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                	PrefHelper.removePref(context, "oauth_token");
		    				PrefHelper.removePref(context, "oauth_token_secret");
		                	twitterName = null;
		    				twitterText.setText(context.getString(R.string.not_connected));
		    				KLoveApplication.getInstance().trackEvent("settings", "off", "twittershare", 0);
		                }
		            })
		            .setNegativeButton(context.getString(R.string.no), null)
		            .show();
				} else {
					Intent i = new Intent(context.getApplicationContext(), PrepareRequestTokenActivity.class);
					context.startActivity(i);					
				}
			}
		});
		
		findViewById(R.id.facebook_disconnect_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The Facebook row has the same connected and not-connected split, but logout and
				// login go through MainActivity.
				if (facebookName != null) {
					new AlertDialog.Builder(context)
					.setTitle(context.getString(R.string.logout))
		            .setMessage(context.getString(R.string.logout_confirm))
		            .setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) { 
		                	((MainActivity) context).fbLogout();
		                	facebookName = null;
		    				facebookText.setText(context.getString(R.string.not_connected));
		    				KLoveApplication.getInstance().trackEvent("settings", "off", "fbshare", 0);
		                }
		            })
		            .setNegativeButton(context.getString(R.string.no), null)
		            .show();
				} else {
					((MainActivity) context).fbAuthenticateOrConfirm();
				}
			}
		});
	}
	
	@Override
	public void onPause() {}

	@Override
	public void onDisplayed() {
		KLoveApplication.getInstance().trackScreen("settings");
		// The rows stay hidden until both names are resolved and showSocialLayout runs from the
		// Twitter callback.
		socialLayout.setVisibility(View.GONE);
		new LoginStatusTask().execute();
	}
	
	private void showSocialLayout() {
		// A null name shows the not-connected text; otherwise it shows the name followed by the
		// tap-to-disconnect hint.
		twitterText.setText((twitterName==null)?context.getString(R.string.not_connected):twitterName + context.getString(R.string.tap_to_disconnect));
		facebookText.setText((facebookName==null)?context.getString(R.string.not_connected):facebookName + context.getString(R.string.tap_to_disconnect));
		socialLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void twitterAuthenticated(Twitter twitter, Object tag, User user) {
		// A null client or an empty user name both leave Twitter shown as not connected.
		if (twitter != null) {
			String username = user.getName();
			if (username != null && username.length() > 0) {
				twitterName = username;
			} else {
				twitterName = null;
			}
		}
		if (twitter == null) {
			twitterName = null;
		}
		showSocialLayout();
	}
	
	private class LoginStatusTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			// Only reads the name already held by MainActivity; an empty string is treated like
			// null in onPostExecute.
			return ((MainActivity) context).facebookUserName;
		}
		@Override
	    protected void onPostExecute(final String name) {
			if (name != null && name.length() != 0) {
				facebookName = name;
			} else {
				facebookName = null;
			}
			// The Twitter check starts only after the Facebook name is set, so showSocialLayout
			// sees both.
			TwitterManager.TwitterAuthTask authTask = new TwitterManager.TwitterAuthTask(PrefHelper.getSharedPreferences(context), SettingsView.this,1);
			authTask.execute();
		}
	}
}
