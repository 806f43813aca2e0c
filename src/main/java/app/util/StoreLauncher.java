package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages. setup picks the store by its index in STORES; each store gives its app's
 * links, then the web pages used when no app takes them, for an app's listing and for the
 * maker's page.
 */
public class StoreLauncher {
    /**
     * 0: Google Play, the only store the app is published in.
     */
    private static final String[][] STORES = {{
            "market://details?id=", "https://play.google.com/store/apps/details?id=",
            "market://search?q=pub:", "https://play.google.com/store/apps/developer?id="}};
    private static final String PUBLISHER = "Zalsafen";
    private static String[] store = STORES[0];

    public static void setup(int index) {
        store = STORES[index];
    }

    /**
     * The maker's page, listing its other apps.
     */
    public static void openStore(Activity activity) {
        open(activity, store[2] + PUBLISHER, store[3] + PUBLISHER);
    }

    /**
     * This app's own page, where it can be rated.
     */
    public static void openStoreListing(Activity activity) {
        String packageName = activity.getPackageName();
        open(activity, store[0] + packageName, store[1] + packageName);
    }

    private static void open(Activity activity, String appLink, String webLink) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appLink)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
        }
    }
}
