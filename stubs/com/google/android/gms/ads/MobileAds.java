// Plain stand-in for Google's mobile ads SDK (ad services are not rebuilt here): shows no ads and makes no network calls.
package com.google.android.gms.ads;

import android.content.Context;

/** Ads set-up entry point. */
public class MobileAds {
    /** Does nothing. */
    public static void initialize(Context context) {
    }
}
