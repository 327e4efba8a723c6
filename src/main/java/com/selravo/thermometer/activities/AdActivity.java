/*
 * Manages one interstitial ad shared across activities through the static UtilAds.INTERSTITIAL_AD,
 * and reports screen views to analytics. Subclasses supply a context and a screen name.
 * configureInterstitialAd must run before the load paths, because loadInterstitialAd uses the
 * shared ad directly. manageInterstitialAd counts each call, shows a loaded ad when UtilAds allows
 * it and the device is connected, then requests the next ad.
 */
package com.selravo.thermometer.activities;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selravo.thermometer.utils.ThermometerApplication;
import com.selravo.thermometer.utils.UtilAds;

public abstract class AdActivity extends AppCompatActivity {
    
    // Google Ads
    
    public abstract Context getContext();

    /**
     * Only the first instance passed in is stored, so later activities reuse that same ad. A load
     * is requested whenever the shared ad is not yet loaded.
     */
    private void setInterstitialAd(InterstitialAd interstitialAd) {
        if (UtilAds.INTERSTITIAL_AD == null) {
            UtilAds.INTERSTITIAL_AD = interstitialAd;
        }
        if (!UtilAds.INTERSTITIAL_AD.isLoaded()) {
            loadInterstitialAd();
        }
    }

    private InterstitialAd getInterstitialAd() {
        return UtilAds.INTERSTITIAL_AD;
    }

    protected void loadInterstitialAd() {
        Context context = getContext();
        if (context != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            getInterstitialAd().loadAd(adRequest);
        }
    }

    /**
     * UtilAds.init is called here with false, while resetInterstitialAd passes true.
     */
    protected void configureInterstitialAd() {
        Context context = getContext();
        if (context != null) {
            UtilAds.init(getContext(), false);
            InterstitialAd interstitialAd = new InterstitialAd(context);
            interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            setInterstitialAd(interstitialAd);
        }
    }

    /**
     * Called right after an ad is shown, so a fresh ad is requested for the next display.
     */
    protected void resetAndLoadInterstitialAd() {
        resetInterstitialAd();
        loadInterstitialAd();
    }

    protected void resetInterstitialAd() {
        UtilAds.init(getContext(), true);
    }

    protected void manageInterstitialAd() {
        manageInterstitialAd(true);
    }

    /**
     * With false, the counter still increments and the ad keeps loading, but nothing is shown.
     */
    protected void manageInterstitialAd(boolean displayAdsIfConditionsOK) {
        Context context = getContext();

        if (context != null) {
            UtilAds.incCounter(context);

            InterstitialAd interstitialAd = getInterstitialAd();

            if ((UtilAds.mustBeDisplayed(context)) && (displayAdsIfConditionsOK) && (UtilAds.isConnected(context))) {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        resetAndLoadInterstitialAd();
                    } else {
                        loadInterstitialAd();
                    }
                }
            }

            // Runs whether or not the display conditions held, so an ad that is not ready always
            // gets a load request.
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    loadInterstitialAd();
                }
            }
        }
    }

    /**
     * The activity's application must be a ThermometerApplication, or this cast throws
     * ClassCastException.
     */
    protected void sendScreenView(Activity activity) {
        ThermometerApplication application = (ThermometerApplication) activity.getApplication();

        // Get tracker.
        Tracker tracker = application.getTracker(ThermometerApplication.TrackerName.APP_TRACKER);
        // Set screen name.
        tracker.setScreenName(getScreenName());
        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    public abstract String getScreenName();
   
}
