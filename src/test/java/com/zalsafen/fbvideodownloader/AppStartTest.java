/*
 * Robolectric test that boots the app as Android would and checks the first screen. It reads the
 * launcher component from the package manager instead of naming the activity, so a manifest change
 * that moves the launcher fails here.
 */
package com.zalsafen.fbvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsafen.fbvideodownloader.activity.HomeActivity;
import com.zalsafen.fbvideodownloader.activity.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Android creates MyApplication and starts the launcher activity that the manifest names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsHomeActivityFromTheManifest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        assertNotNull(MyApplication.getContext());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName plus asSubclass turns the component name into a launchable class, failing
        // if it is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(HomeActivity.class, launcher);

        // setup drives the activity through create, start and resume with the real launch intent
        // before the views are checked.
        AppCompatActivity home = (AppCompatActivity) Robolectric.buildActivity(launcher, launch).setup().get();
        assertEquals("Video Downloader", home.getSupportActionBar().getTitle());
        assertNotNull(home.findViewById(R.id.link_edit_text));
        assertNotNull(home.findViewById(R.id.adContainer));
    }
}
