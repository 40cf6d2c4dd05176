/*
 * Converts an ad JSON response into an Ads model. Each object in the "ads" array becomes an Ad,
 * added in array order, and the top-level "delay" is stored with them.
 */
package com.talvetix.klove.tablet.builders;

import com.talvetix.klove.tablet.models.Ad;
import com.talvetix.klove.tablet.models.Ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsBuilder implements ModelBuilder<Ads>
{

    @Override
    public Ads build(String response) throws JSONException
    {
        Ads ads = new Ads();
        // A null response returns an empty Ads without parsing anything or setting a delay.
        if(response != null)
        {
            JSONObject jsonObject = new JSONObject(response);

            if(jsonObject != null)
            {
                // getJSONArray throws JSONException when "ads" is absent, which ends the build
                // rather than giving an empty list.
                JSONArray jsonAds = jsonObject.getJSONArray("ads");
                if(jsonAds != null)
                {
                    JSONObject jsonAd;
                    for(int index = 0; index < jsonAds.length(); index++)
                    {
                        jsonAd = jsonAds.getJSONObject(index);
                        if(jsonAd != null)
                        {
                            Ad ad = new Ad();
                            // optString with a "" default leaves a missing key's field empty
                            // instead of failing the build.
                            ad.setId(jsonAd.optString("id", ""));
                            ad.setImagePhoneLow(jsonAd.optString("image_android_low", ""));
                            ad.setImagePhoneHigh(jsonAd.optString("image_android_high", ""));
                            ad.setImageTabletLow(jsonAd.optString("image_android_low", ""));
                            ad.setImageTabletHigh(jsonAd.optString("image_android_high", ""));
                            ad.setLink(jsonAd.optString("link_android", ""));
                            ads.addAd(ad);
                        }
                    }
                }

                // A missing "delay" falls back to 3, so {"ads":[]} gives no ads and a delay of 3.
                ads.setDelay(jsonObject.optInt("delay", 3));
            }
        }

        return ads;
    }

}
