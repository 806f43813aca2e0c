/*
 * Checks HomeActivity under Robolectric: the storage permission request with its grant and denial
 * paths, the rating prompt counted over starts, banner ads, home buttons and menu, and back. The
 * helpers build the activity with or without the two storage permissions. They also drain the main
 * looper before taking the latest alert dialog, and check the next started activity's class.
 * Preferences are shared across starts within a test, so counts and flags carry from one start()
 * to the next.
 */
package com.zalsafen.fbvideodownloader;

import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.core.content.ContextCompat;

import com.downloader.PRDownloader;
import com.google.android.gms.ads.AdView;
import com.zalsafen.fbvideodownloader.activity.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Listed in the order in which the first request's permissions are compared.
     */
    private static final String[] PERMS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private static HomeActivity start(boolean granted) {
        // Permissions are granted before setup(), so the activity already holds them while it is
        // created.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    private static AlertDialog dialog() {
        // Drains the main looper first so a dialog posted there is shown. The result is null if no
        // dialog has been shown yet.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent opened(Activity a, Class<?> c) {
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return i;
    }

    private static Intent click(Activity a, String text, Class<?> c) {
        ArrayList<View> found = new ArrayList<>();
        // Clicks the first view in the window whose text contains the given text.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        return opened(a, c);
    }

    private void await(String root) throws InterruptedException {
        // Polls up to 100 times at 50 ms each, about 5 seconds. String.valueOf turns a null root
        // into "null", which matches the default used when the key is absent, so await(null) waits
        // for the key to be unset.
        for (int i = 0; i < 100 && !String.valueOf(root).equals(prefs.getString("storage_test_root", "null")); i++) Thread.sleep(50);
        assertEquals(root, prefs.getString("storage_test_root", null));
    }

    /** Storage permission request, probe of the roots on grant, explanation on denial. */
    @Test
    public void storagePermission() throws Exception {
        HomeActivity home = start(false);
        var first = shadowOf(home).getLastRequestedPermission();
        assertEquals(2909, first.requestCode);
        assertArrayEquals(PERMS, first.requestedPermissions);

        String dir = ContextCompat.getExternalFilesDirs(home, "external")[0].getPath();
        // root is the part of the external files path before "/Android/data", which is the storage
        // root the probe is expected to report.
        String root = dir.substring(0, dir.lastIndexOf("/Android/data"));
        // test.txt is created as a directory. While it exists, a grant must record root under
        // storage_test_root; after it is deleted, the next grant must leave the key unset.
        var blocker = new File(root, "test.txt");
        int[] granted = {PERMISSION_GRANTED, PERMISSION_GRANTED};
        assertTrue(blocker.mkdirs());
        home.onRequestPermissionsResult(2909, PERMS, granted);
        await(root);
        assertTrue(blocker.delete());
        home.onRequestPermissionsResult(2909, PERMS, granted);
        await(null);

        // Denial must show the "Permission needed" dialog, and its positive button must issue a
        // new request with the same code.
        home.onRequestPermissionsResult(2909, PERMS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("Permission needed", shadowOf(dialog()).getTitle().toString());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        var again = shadowOf(home).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(2909, again.requestCode);
    }

    /** Rating prompt on the fifth start; Not now restarts the count, Yes opens the store for good. */
    @Test
    public void ratingPrompt() {
        // Four starts show no prompt and the fifth does. Not now must reset the stored count to 1.
        for (int i = 0; i < 4; i++) start(true);
        assertNull(dialog());
        start(true);
        press(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, prefs.getInt("value", 0));

        // A stored count of 5 makes the next start prompt again. After Yes, status is set and a
        // later start shows no new dialog, so the latest dialog is still the same prompt.
        prefs.edit().putInt("value", 5).commit();
        HomeActivity home = start(true);
        var prompt = dialog();
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        var store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zalsafen.fbvideodownloader", store.getDataString());
        assertTrue(prefs.getBoolean("status", false));
        start(true);
        assertSame(prompt, dialog());
    }

    /** Banner ads on the home and downloads screens. */
    @Test
    public void bannerAds() {
        ViewGroup container = start(true).findViewById(R.id.adContainer);
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof AdView);
        var list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        assertTrue(list.findViewById(R.id.adView) instanceof AdView);
    }

    /** Home buttons, menu and back. */
    @Test
    public void homeButtonsMenuAndBack() {
        HomeActivity home = start(true);
        assertEquals("http://www.facebook.com", click(home, "Facebook", BrowserActivity.class).getStringExtra("url_value"));
        click(home, "How to use", HowToActivity.class);
        // The https link is loaded as given, while "not a link" falls back to the default home
        // page.
        for (String link : new String[]{"https://example.com/v", "not a link"}) {
            ((EditText) home.findViewById(R.id.link_edit_text)).setText(link);
            var go = click(home, "Go", BrowserActivity.class);
            assertEquals(link, go.getStringExtra("url_value"));
            var browser = Robolectric.buildActivity(BrowserActivity.class, go).setup().get();
            assertEquals(link.startsWith("https") ? link : "http://www.facebook.com",
                    shadowOf(browser.<WebView>findViewById(R.id.webView)).getLastLoadedUrl());
        }
        shadowOf(home).clickMenuItem(R.id.action_settings);
        opened(home, MySettingsActivity.class);
        shadowOf(home).clickMenuItem(R.id.action_downloads);
        opened(home, DownloadsListActivity.class);

        // With every download cancelled, back finishes the activity at once.
        for (var r : PRDownloader.getDownloads()) PRDownloader.cancel(r.getDownloadId());
        home.onBackPressed();
        assertTrue(home.isFinishing());

        home = start(true);
        // A paused download at an unreachable local port makes back ask for confirmation; only the
        // positive button finishes the activity.
        int id = PRDownloader.download("http://127.0.0.1:1/v.mp4", home.getCacheDir().getPath(), "v.mp4").build().start(null);
        PRDownloader.pause(id);
        home.onBackPressed();
        assertFalse(home.isFinishing());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(home.isFinishing());
        PRDownloader.cancel(id);
    }
}
