package app.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

/**
 * Banner ads through the mobile ads SDK.
 */
public class AdHelper {

    /**
     * Readies the ads SDK.
     */
    public static void preload(Activity activity) {
        MobileAds.initialize(activity);
    }

    /**
     * Adds a new banner to the container at index, -1 for the end, and loads it.
     */
    public static void showBanner(Activity activity, ViewGroup container, int index) {
        AdView adView = new AdView(activity);
        container.addView(adView, index);
        loadAd(adView, activity);
    }

    /**
     * Loads a banner into an AdView that a layout holds.
     */
    public static void loadAd(AdView adView, Activity activity) {
        adView.loadAd(new AdRequest.Builder().build());
    }
}
