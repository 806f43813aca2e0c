/*
 * Checks the settings screen under Robolectric. It covers the folder summary and chooser, the
 * summary's refresh after download_path changes, the gallery sync switch and its summary, the
 * links for more apps and the privacy policy, and that recreation does not add a second fragment.
 */
package com.zalsafen.fbvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.zalsafen.fbvideodownloader.activity.DirectoryChooserActivity;
import com.zalsafen.fbvideodownloader.activity.MySettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.common.DefaultPaths;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** Folder summary and chooser, sync switch with its summary, more apps, privacy policy. */
    @Test
    public void settingsShowAndChangeTheirValues() {
        ActivityController<MySettingsActivity> controller = Robolectric.buildActivity(MySettingsActivity.class).setup();
        MySettingsActivity activity = controller.get();
        // The preference fragment is the one hosted in content_frame.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);

        Preference folder = fragment.findPreference("download_folder");
        // With no download_path stored, the summary shows the default path.
        assertEquals(DefaultPaths.defaultPath, folder.getSummary());
        folder.performClick();
        assertEquals(DirectoryChooserActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.prefs.edit().putString("download_path", "/sdcard/Movies").commit();
        // The pref is written directly, and the summary must pick up the new value when the screen
        // comes back through pause, stop and start.
        controller.pause().stop().start();
        assertEquals("/sdcard/Movies", folder.getSummary());

        SwitchPreference sync = fragment.findPreference("sync_to_gallery");
        assertEquals("On", sync.getSummary());
        // One click turns the switch off, which must change the summary to "Off" and store false.
        sync.performClick();
        assertEquals("Off", sync.getSummary());
        assertFalse(activity.prefs.getBoolean("sync_to_gallery", true));

        fragment.findPreference("moreapps").performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://search?q=pub:Zalsafen", store.getDataString());

        fragment.findPreference("privacypolicy").performClick();
        Intent browse = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals("https://apps.example/legal", browse.getDataString());
        controller.recreate();
        // After recreation exactly one fragment is attached, so restoring state must not add the
        // settings fragment a second time.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().size());
    }
}
