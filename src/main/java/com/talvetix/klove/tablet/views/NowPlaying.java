/*
 * A page view that shows the current song's artwork with favourite, lyrics, share and buy actions
 * above a rotating strip of five ad views. Each ad view is paired with a dot in a row whose
 * selected state marks the ad on screen. showNextAd moves that selection forward or back, swaps
 * the container's child and reposts itself every 5 seconds. It is started by onDisplayed and
 * stopped by onPause. Flings on the ad container and taps on a dot move the selection by hand. A
 * slide-in lyrics panel is filled from the Song or from a SongHandler fetch whose reply is matched
 * by song id.
 */
package com.talvetix.klove.tablet.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetix.klove.tablet.KLoveApplication;
import com.talvetix.klove.tablet.MainActivity;
import com.talvetix.klove.tablet.R;
import com.talvetix.klove.tablet.handlers.ModelListener;
import com.talvetix.klove.tablet.handlers.SongHandler;
import com.talvetix.klove.tablet.models.Ads;
import com.talvetix.klove.tablet.models.Song;
import com.talvetix.klove.tablet.utils.PrefHelper;
import com.talvetix.klove.tablet.utils.Utils;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.doubleclick.DfpAdView;

import java.util.List;

public class NowPlaying extends RelativeLayout implements KLoveViewListener {
	
	private Context context;
	private FrameLayout adContainer;
	/**
	 * Index i here pairs with dot child i in adDots, so showNextAd can turn a dot index straight
	 * into the ad to show.
	 */
	private DfpAdView[] adViews;
	private LinearLayout adDots;
	private DfpAdView adView1, adView2, adView3, adView4, adView5;
	private Ads currentAds;
	private ImageView thumb, favButton, lyricsButton;
	private RelativeLayout lyricsLayout;
	private TextView lyricsTitle, lyricsArtist, lyricsText;
	private Song currentSong;
	private Handler adTimer;
	/**
	 * Rotation only advances while this page is selected and the dot row is built; otherwise the
	 * chain simply stops until onDisplayed posts again.
	 */
	private Runnable adRunnable = new Runnable() {
		@Override
		public void run() {
			if (isSelected() && adDots != null && adDots.getChildCount() > 0) {
				showNextAd(false);
			}
		}
	};
	
	public NowPlaying(Context context) {
		super(context);
		init(context);
	}
	
	public NowPlaying(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public void init(Context context) {
		this.context = context;
		LayoutInflater.from(context).inflate(R.layout.now_playing, this, true);
		setupViews();		
	}
	
	public void setupViews() {
		adTimer = new Handler();
		adContainer = (FrameLayout) findViewById(R.id.ad_container);
		final GestureDetector swipeDetector = new GestureDetector(context, new SwipeListener());
		adContainer.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Takes the whole gesture, so the detector sees the fling that ends it.
				swipeDetector.onTouchEvent(event);
				return true;
			}
		});
		// All five ads are created and loaded up front at one fixed size; the cast means this view
		// must live inside MainActivity.
		adView1 = new DfpAdView((MainActivity) this.context, new AdSize(306,238), "/YOUR_NETWORK_CODE/YOUR_AD_UNIT_1");
		adView1.loadAd(new AdRequest());
		adView2 = new DfpAdView((MainActivity) context, new AdSize(306,238), "/YOUR_NETWORK_CODE/YOUR_AD_UNIT_2");
		adView2.loadAd(new AdRequest());
		adView3 = new DfpAdView((MainActivity) context, new AdSize(306,238), "/YOUR_NETWORK_CODE/YOUR_AD_UNIT_3");
		adView3.loadAd(new AdRequest());
		adView4 = new DfpAdView((MainActivity) context, new AdSize(306,238), "/YOUR_NETWORK_CODE/YOUR_AD_UNIT_4");
		adView4.loadAd(new AdRequest());
		adView5 = new DfpAdView((MainActivity) context, new AdSize(306,238), "/YOUR_NETWORK_CODE/YOUR_AD_UNIT_5");
		adView5.loadAd(new AdRequest());
		// Only the first ad is attached, matching dot 0, which starts on.
		adContainer.addView(adView1);
		
		adViews = new DfpAdView[5];
		adViews[0] = adView1;
		adViews[1] = adView2;
		adViews[2] = adView3;
		adViews[3] = adView4;
		adViews[4] = adView5;

		int x;
		adDots = (LinearLayout) findViewById(R.id.ad_dots_layout);
		for (x = 0; x < 5; x++) {
			ImageView dot = new ImageView(context);
			dot.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			dot.setImageResource((x == 0) ? R.drawable.ad_dot_on:R.drawable.ad_dot_off);
			// Converts dp to pixels with rounding, e.g. density 2.0 gives a 12dp dot of 24px and a
			// 15dp gap of 30px; only dots after the first get the left gap.
			final float scale = getContext().getResources().getDisplayMetrics().density;
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (12 * scale + 0.5f),(int)(12 * scale + 0.5f));
			lp.setMargins((x>0)?(int) (15 * scale + 0.5f):0, 0, 0, 0);
			dot.setLayoutParams(lp);
			// The tag carries the dot's ad view, so the click handler needs no index lookup.
			dot.setTag(adViews[x]);
			dot.setSelected(x == 0);
			dot.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Exactly the clicked dot ends up selected; this is the state showNextAd reads
					// to find its next index. A tap does not reset the 5-second timer.
					for (int dotIdx=0; dotIdx<adDots.getChildCount(); dotIdx++) {
						ImageView adDot = (ImageView) adDots.getChildAt(dotIdx);
						adDot.setImageResource((adDot == view)?R.drawable.ad_dot_on:R.drawable.ad_dot_off);
						adDot.setSelected(adDot == view);
					}
					DfpAdView adView = (DfpAdView) view.getTag();
					// Clearing first matters because a view can only have one parent; re-adding
					// the shown ad after the clear is harmless.
					adContainer.removeAllViews();
					adContainer.addView(adView);
				}
			});
			adDots.addView(dot);
		}
		
		thumb = (ImageView) findViewById(R.id.thumb);
		favButton = (ImageView) findViewById(R.id.fav_button);
		favButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentSong != null) {
					// The star flips first, and its new state is what toggleFav receives.
					favButton.setSelected(!favButton.isSelected());
					Utils.toggleFav(context,currentSong,favButton.isSelected());
				}
			}
		});
		
		lyricsButton = (ImageView) findViewById(R.id.lyrics_button);
		lyricsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadLyricsView();
			}
		});
		findViewById(R.id.share_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.shareSong((MainActivity) context, currentSong);
			}
		});
		findViewById(R.id.buy_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentSong != null) {
					KLoveApplication.getInstance().trackEvent("song actions", "buy", currentSong.getTitle() + "-" + currentSong.getArtist(), 0);
					Intent i = new Intent(Intent.ACTION_VIEW);
					// The song's link is handed to whatever activity views that URI.
					i.setData(Uri.parse(currentSong.getLink()));
					context.startActivity(i);
				}
			}
		});
				
		lyricsLayout = (RelativeLayout) findViewById(R.id.lyrics_layout);
		findViewById(R.id.lyrics_handle).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the handle slides the panel out; visibility is only set to
				// INVISIBLE when the animation ends, since the animation alone does not hide it.
				Animation closeAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_to_left);
				closeAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						lyricsLayout.setVisibility(View.INVISIBLE);
					}
				});
				lyricsLayout.startAnimation(closeAnimation);
				return true;
			}
		});
		lyricsText = (TextView)findViewById(R.id.lyrics_text);
		lyricsTitle = (TextView)findViewById(R.id.lyrics_title);
		lyricsArtist = (TextView)findViewById(R.id.lyrics_artist);
	}
	
	/**
	 * A null song shows the no-artwork image and an unset star; otherwise the star reflects
	 * whether the song's id is in the stored favourite list.
	 */
	public void setCurrentSong(Song currentSong) {
		this.currentSong = currentSong;
		if (currentSong == null) {
			favButton.setSelected(false);
			thumb.setImageResource(R.drawable.no_artwork);
		} else {
			List<Integer> favList = PrefHelper.getIntegerListPref(context, "KLOVE_FAV_LIST", ";;");
			favButton.setSelected(favList != null && favList.contains(currentSong.getId()));
			KLoveApplication.getInstance().getImageLoader().DisplayImage(currentSong.getAlbumImage(), thumb);
		}
	}
	
	private void loadLyricsView() {
		if (this.currentSong != null) {
			lyricsTitle.setText(currentSong.getTitle());
			lyricsArtist.setText(currentSong.getArtist());
			// Missing or empty lyrics start an async fetch and show blank text until SongListener
			// fills it in.
			if (currentSong.getLyricsText() == null || currentSong.getLyricsText().length() == 0) {
				SongHandler handler = new SongHandler(new SongListener(), currentSong.getId(), null);
				handler.execute();
				lyricsText.setText("");
			} else {
				lyricsText.setText(currentSong.getLyricsText());
			}
			lyricsLayout.setVisibility(View.VISIBLE);
			lyricsLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_from_left));
		}
	}
	
	private void showNextAd(boolean showPrevious) {
		// Dropping pending posts makes a swipe restart the 5-second clock and collapses duplicate
		// posts into one chain.
		adTimer.removeCallbacks(adRunnable);
		int newSelIdx = -1;
		for (int idx=0; idx<adDots.getChildCount(); idx++) {
			ImageView adDot = (ImageView) adDots.getChildAt(idx);
			if (adDot.isSelected()) {
				// Example with 5 dots: selected index 4 going forward gives 5, which wraps to 0;
				// index 0 going back gives -1, which wraps to 4. If no dot is selected, -1 stays
				// and maps to the last dot.
				newSelIdx = idx + ((showPrevious)?-1:1);
			}
			adDot.setSelected(false);
			adDot.setImageResource(R.drawable.ad_dot_off);
		}
		if (newSelIdx == adDots.getChildCount()) {
			newSelIdx = 0;
		} else if (newSelIdx == -1) {
			newSelIdx = adDots.getChildCount() - 1;
		}
		adDots.getChildAt(newSelIdx).setSelected(true);
		((ImageView) adDots.getChildAt(newSelIdx)).setImageResource(R.drawable.ad_dot_on);
		adContainer.removeAllViews();
		DfpAdView displayAd = adViews[newSelIdx];
		adContainer.addView(displayAd);
		// Reposting here keeps the rotation going.
		adTimer.postDelayed(adRunnable, 5000);
	}
	
	/**
	 * MainActivity selects the page on show; the selection stays with the page, since the
	 * children's selected state is their own (favourite stars, ad dots).
	 */
	@Override
	public void dispatchSetSelected(boolean selected) {
	}

	@Override
	public void onPause() {
		// Stops the rotation chain; nothing advances until onDisplayed posts again.
		adTimer.removeCallbacks(adRunnable);
	}
	
	@Override
	public void onDisplayed() {
		KLoveApplication.getInstance().trackScreen("home");

		if (currentSong != null) {
			// The favourite list is re-read each time the page is shown, so the star matches the
			// stored state.
			List<Integer> favList = PrefHelper.getIntegerListPref(context, "KLOVE_FAV_LIST", ";;");
			favButton.setSelected(favList != null && favList.contains(currentSong.getId()));
		} else {
			thumb.setImageResource(R.drawable.no_artwork);
		}
		adTimer.postDelayed(adRunnable, 5000);
	}

	private class SongListener implements ModelListener<Song> {
		@Override
		public void dataReceived(Uri uri, Song data) {
			// Only applies a reply whose id matches the song still current, so a late reply for an
			// earlier song is ignored; storing the lyrics on the song lets the next open skip the
			// fetch.
			if (data != null && currentSong != null && currentSong.getId() == data.getId()) {
				currentSong.setLyricsText(data.getLyricsText());
				lyricsText.setText(data.getLyricsText());
			}
		}
	}
	
	class SwipeListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// A positive X velocity (a swipe to the right) shows the previous ad, and a swipe to
			// the left shows the next.
			showNextAd(velocityX > 0);

			return true;
		}

	}
}
