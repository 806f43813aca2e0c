/*
 * Builds the settings screen from a preference XML and wires its entries to actions: choosing a
 * download folder, toggling gallery sync, opening the store listing and opening the privacy policy
 * page. Values are read through the prefs field of the hosting MySettingsActivity, so that
 * activity must host the fragment. The folder summary is refreshed in onStart, which also runs
 * after returning from the folder chooser.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.zalsafen.fbvideodownloader.R;
import com.zalsafen.fbvideodownloader.activity.DirectoryChooserActivity;
import com.zalsafen.fbvideodownloader.activity.MySettingsActivity;

import app.common.DefaultPaths;
import app.util.StoreLauncher;

public class SettingsFragment extends PreferenceFragmentCompat {
    private MySettingsActivity activity;
    private Preference downloadFolderPref;

    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        activity = (MySettingsActivity) getActivity();
        addPreferencesFromResource(R.xml.preferences);
        // findPreference returns null for a key missing from the XML, and the listener setup below
        // would then throw.
        downloadFolderPref = findPreference("download_folder");
        downloadFolderPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(activity, DirectoryChooserActivity.class));
                return true;
            }
        });
        SwitchPreference syncToGalleryPref = findPreference("sync_to_gallery");
        // Shows On when sync_to_gallery has never been saved.
        syncToGalleryPref.setSummary(activity.prefs.getBoolean("sync_to_gallery", true) ? "On" : "Off");
        syncToGalleryPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The switch is toggled by hand and the automatic change is rejected
                ((SwitchPreference) preference).setChecked(!((SwitchPreference) preference).isChecked());
                ((SwitchPreference) preference).setSummary(((SwitchPreference) preference).isChecked() ? "On" : "Off");
                // The summary is taken from the state after the flip, so switching a checked
                // switch shows Off.
                return false;
            }
        });
        Preference myPref = findPreference("moreapps");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                StoreLauncher.openStore(SettingsFragment.this.activity);
                return true;
            }
        });

        myPref = findPreference("privacypolicy");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Any failure to start the viewer, such as no app handling the link, is swallowed
                // and the click still counts as handled.
                try {
                    Intent browse = new Intent("android.intent.action.VIEW", Uri.parse("https://apps.example/legal"));
                    startActivity(browse);
                    return true;
                } catch (Exception e) {
                    return true;
                }
            }
        });
    }

    public void onStart() {
        super.onStart();
        // Falls back to DefaultPaths.defaultPath when download_path has never been saved.
        if (downloadFolderPref != null) {
            downloadFolderPref.setSummary(activity.prefs.getString("download_path", DefaultPaths.defaultPath));
        }
    }
}
