/*
 * Shows the settings screen by hosting a SettingsFragment in the content frame under a titled
 * toolbar.
 */
package com.zalsafen.fbvideodownloader.activity;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import app.ui.SettingsFragment;

import com.zalsafen.fbvideodownloader.R;

public class MySettingsActivity extends BaseActivity {

    private Toolbar toolbar;
    /**
     * Assigned only on first creation; after a recreation the restored fragment is shown, but this
     * field stays null.
     */
    private SettingsFragment settingsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_settings_activity);
        toolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(toolbar);
        setupActionBar(getSupportActionBar());
        getSupportActionBar().setTitle(R.string.settings);
        // A recreated activity gets its fragment back from the saved state.
        if (savedInstanceState == null) {
            settingsFragment=new SettingsFragment();
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.add(R.id.content_frame, settingsFragment);
            trans.commit();
        }
    }
}
