/*
 * Horizontal tab bar of five image buttons that keeps exactly one button highlighted and reports
 * taps to one listener as an int code. init inflates the layout into this bar and then looks up
 * each button. Each click handler first moves the highlight with setSelection and then calls the
 * listener if one is set. The player button starts selected, so the bar shows a selection before
 * any tap. Taps made before a listener is set only move the highlight.
 */
package com.talvetix.klove.tablet.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvetix.klove.tablet.R;

public class ActionBar extends LinearLayout {
    /**
     * Codes passed to ActionBarListener.onActionBarClicked; each one matches one of the five
     * buttons below.
     */
    public static final int PLAYER = 0;
    public static final int LAST5 = 1;
    public static final int FAVS = 2;
    public static final int VERSE = 3;
    public static final int CONTACT = 4;
    private ImageView player, last5, contact, favs, verse;
    private ActionBarListener actionBarListener;

    public ActionBar(Context context) {
        super(context);
        init(context);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Must run before any click handler or setSelection, since those read the button fields
     * assigned here. inflate with attachToRoot true adds the layout's children to this bar, so
     * findViewById finds them on this view.
     */
    public void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.action_bar, this, true);
        this.setOrientation(HORIZONTAL);
        // These padding values are raw pixels, not dp.
        this.setPadding(10, 5, 10, 5);
        this.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        this.setBackgroundColor(getResources().getColor(R.color.bars_dark));

        player = (ImageView) findViewById(R.id.player_button);
        player.setSelected(true);
        player.setOnClickListener(playerClicked);

        last5 = (ImageView) findViewById(R.id.last_5_button);
        last5.setOnClickListener(last5Clicked);

        favs = (ImageView) findViewById(R.id.my_favs_button);
        favs.setOnClickListener(favsClicked);

        verse = (ImageView) findViewById(R.id.daily_verse_button);
        verse.setOnClickListener(verseClicked);

        contact = (ImageView) findViewById(R.id.contact_button);
        contact.setOnClickListener(contactClicked);
    }

    public void setActionBarListener(ActionBarListener listener) {
        actionBarListener = listener;
    }

    /**
     * Each handler selects its own button before notifying, so the highlight has already moved
     * when the listener runs; with no listener the tap only changes the highlight.
     */
    private View.OnClickListener contactClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSelection(contact);
            if (actionBarListener != null)
                actionBarListener.onActionBarClicked(CONTACT);
        }
    };

    private View.OnClickListener verseClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSelection(verse);
            if (actionBarListener != null)
                actionBarListener.onActionBarClicked(VERSE);
        }
    };

    private View.OnClickListener favsClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSelection(favs);
            if (actionBarListener != null)
                actionBarListener.onActionBarClicked(FAVS);
        }
    };

    private View.OnClickListener last5Clicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSelection(last5);
            if (actionBarListener != null)
                actionBarListener.onActionBarClicked(LAST5);
        }
    };

    private View.OnClickListener playerClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setSelection(player);
            if (actionBarListener != null)
                actionBarListener.onActionBarClicked(PLAYER);
        }
    };

    /**
     * Clears all five buttons and then selects the given one, so exactly one stays selected; the
     * argument should be one of the five button fields.
     */
    private void setSelection(ImageView selection) {
        player.setSelected(false);
        last5.setSelected(false);
        favs.setSelected(false);
        verse.setSelected(false);
        contact.setSelected(false);

        selection.setSelected(true);
    }


}
