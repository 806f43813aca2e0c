// Plain stand-in for Google's mobile ads SDK (ad services are not rebuilt here): shows no ads and makes no network calls.
package com.google.android.gms.ads;

/** An ad request with no settings. */
public class AdRequest {
    private AdRequest() {
    }

    /** Makes an {@link AdRequest}. */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
