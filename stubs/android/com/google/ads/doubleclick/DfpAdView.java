// Stand-in for the old Google ads SDK's DfpAdView, which no registry serves: a plain view of the
// ad's size that loadAd fills with a solid colour of its own ad unit.
package com.google.ads.doubleclick;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;

public class DfpAdView extends View {
    private final String adUnitId;
    private final int width;
    private final int height;

    public DfpAdView(Activity activity, AdSize size, String adUnitId) {
        super(activity);
        this.adUnitId = adUnitId;
        float density = activity.getResources().getDisplayMetrics().density;
        width = (int) (size.getWidth() * density);
        height = (int) (size.getHeight() * density);
    }

    public void loadAd(AdRequest request) {
        // golden-angle steps keep units with neighbouring names apart in colour
        float hue = (adUnitId.hashCode() & 0x7fffffffL) * 137 % 360;
        setBackgroundColor(Color.HSVToColor(new float[] {hue, 0.6f, 0.8f}));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(width, height);
    }
}
