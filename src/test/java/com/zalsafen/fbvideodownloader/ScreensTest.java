/*
 * Smoke tests for secondary screens under Robolectric: the how-to list with its pictures and Got
 * it button, and the toolbar up arrow on each screen other than home.
 */
package com.zalsafen.fbvideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsafen.fbvideodownloader.activity.BrowserActivity;
import com.zalsafen.fbvideodownloader.activity.DirectoryChooserActivity;
import com.zalsafen.fbvideodownloader.activity.DownloadsListActivity;
import com.zalsafen.fbvideodownloader.activity.HomeActivity;
import com.zalsafen.fbvideodownloader.activity.HowToActivity;
import com.zalsafen.fbvideodownloader.activity.MySettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** The how-to screen lists the three steps with their pictures, and "Got it" goes back. */
    @Test
    public void howToShowsThreeStepsAndGotItGoesBack() {
        HowToActivity activity = Robolectric.buildActivity(HowToActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Sizes passed with no mode bits are UNSPECIFIED measure specs, so the list may be as tall
        // as its rows need and all three rows get laid out.
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getAdapter().getItemCount());
        TextView title = list.getChildAt(2).findViewById(R.id.title_text);
        assertEquals("Step 3:", title.getText().toString());
        // The picture is checked through the resource id the drawable was created from.
        assertEquals(R.drawable.help3, shadowOf(((ImageView) list.getChildAt(2).findViewById(R.id.image_icon)).getDrawable()).getCreatedFromResId());

        activity.gotItClicked(null);
        assertTrue(activity.isFinishing());
    }

    /** The toolbar's up arrow goes back on every screen but Home, which has none. */
    @Test
    public void upArrowGoesBackOnEveryScreenButHome() {
        Class<?>[] screens = {BrowserActivity.class, DownloadsListActivity.class, HowToActivity.class,
                MySettingsActivity.class, DirectoryChooserActivity.class};
        for (Class<?> screen : screens) {
            // asSubclass turns the Class<?> into the Activity subtype that buildActivity takes.
            AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            assertTrue(screen.getSimpleName(), (activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(activity).clickMenuItem(android.R.id.home);
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
        AppCompatActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Home must not show the up arrow, and building it must not finish it.
        assertEquals(0, home.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertFalse(home.isFinishing());
    }
}
