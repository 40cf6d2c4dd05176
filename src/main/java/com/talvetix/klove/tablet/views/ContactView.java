/*
 * Contact page with two buttons: one opens an email compose screen and the other opens the station
 * website, and each first logs an analytics event through KLoveApplication. Its KLoveViewListener
 * methods are empty, so being shown or paused does nothing.
 */
package com.talvetix.klove.tablet.views;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talvetix.klove.tablet.KLoveApplication;
import com.talvetix.klove.tablet.R;

public class ContactView extends LinearLayout implements KLoveViewListener {
    /**
     * Kept from init so the click handlers can start activities.
     */
    private Context context;

    public ContactView(Context context) {
        super(context);
        init(context);
    }

    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void init(Context context) {
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.contact, this, true);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        findViewById(R.id.email_klove).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The event is logged before the intent is started, so it is recorded even when no
                // email app opens.
                KLoveApplication.getInstance()
                        .trackEvent("contact us", "contact", "email", 0L);
                				
				 final Uri uri=Uri.parse("mailto:contact@radio.example");
        	     // ACTION_SENDTO with a mailto URI limits the chooser to email apps; with no such
        	     // app startActivity throws ActivityNotFoundException, and the user is told so.
        	     final Intent emailIntent=new Intent(android.content.Intent.ACTION_SENDTO, uri);
        	     try {
        	         context.startActivity(emailIntent);
        	     } catch (ActivityNotFoundException e) {
        	         Toast.makeText(context, R.string.no_email_app, Toast.LENGTH_LONG).show();
        	     }
            }
        });
        
        findViewById(R.id.klovewebsitebutton).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				 KLoveApplication.getInstance()
                .trackEvent("contact us", "contact", "website", 0L);
				 
				 // ACTION_VIEW with an http URI lets the system pick an app that handles web
				 // links, usually a browser.
				 String url = "http://www.radio.example";
        		 Intent i = new Intent(Intent.ACTION_VIEW);
        		 i.setData(Uri.parse(url));
        		 context.startActivity(i);
				
			}
		});
    }

    /**
     * Nothing to stop or reload here, because the page content is fixed.
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onDisplayed() {

    }
}
