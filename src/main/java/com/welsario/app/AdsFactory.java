/*
 * Loads a banner ad into a view the caller supplies, and loads a full-screen interstitial for the
 * activity given at construction. Each loadInterstitial call builds a new interstitial, which
 * shows itself once its ad has loaded.
 */
package com.welsario.app;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the AdMob banner of a row and the interstitial of a screen; with no fill nothing shows.
 */
public class AdsFactory {

    private Activity activity;
    private InterstitialAd interstitialAd;

    public AdsFactory(Activity activity) {
        this.activity = activity;
    }

    public void loadBanner(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void loadInterstitial() {
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(activity.getString(R.string.ad_unit_id_interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Showing from onAdLoaded means the ad appears only after a completed load; if the
                // request gets no fill, this callback never runs.
                interstitialAd.show();
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
