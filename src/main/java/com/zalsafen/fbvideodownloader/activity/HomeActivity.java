/*
 * Runs the start screen: it takes a pasted link or a Facebook shortcut and opens BrowserActivity
 * with it in the "url_value" extra. On creation it asks for storage permissions first. Only when
 * nothing had to be requested does it refresh the storage root and advance the rating counter kept
 * in the shared prefs. The permission answer comes back through onRequestPermissionsResult under
 * request code 2909. Back presses are intercepted while PRDownloader still lists downloads.
 */
package com.zalsafen.fbvideodownloader.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.storage.StorageUtils;
import app.common.DialogHelper;
import app.util.AdHelper;
import app.util.StoreLauncher;

import com.downloader.PRDownloader;
import com.orhanobut.logger.Logger;
import com.zalsafen.fbvideodownloader.R;

public class HomeActivity extends BaseActivity {
    /**
     * Holds the link typed or pasted by the user; onStart empties it each time the screen becomes
     * visible.
     */
    private AppCompatEditText linkEditText;

    private RelativeLayout adContainer;

    /**
     * Returns true only when a request was actually sent, on API 23+ with either permission
     * missing; below M, or with both granted, it returns false so the caller can go ahead with
     * storage setup. The 2909 code must match the case in onRequestPermissionsResult.
     */
    private boolean requestStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final boolean needsRead = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            final boolean needsWrite = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED;
            Logger.i("needsRead :: " + needsRead + ", " + needsWrite);
            if (needsRead || needsWrite) {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,}, 2909);
                return true;
            }
        }
        return false;
    }

    // Shows the rating dialog once the launch counter reaches 5, until the user agrees to rate
    private void showRatingPrompt() {
        // "value" defaults to 1 and goes up by one per call, so calls 1 to 4 raise it to 5 and the
        // fifth call shows the dialog. "Not now" resets it to 1, so four more calls are needed.
        // Closing the dialog without a button leaves it at 5, so the dialog shows again on the
        // next call.
        if (!prefs.getBoolean("status", false)) {
            int value = prefs.getInt("value", 1);
            if (value == 5) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.rating_string));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        StoreLauncher.openStoreListing(HomeActivity.this);
                        prefs.edit().putBoolean("status", true).commit();
                    }
                });
                builder.setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putInt("value", 1).commit();
                    }
                });
                builder.show();
            } else
                prefs.edit().putInt("value", value + 1).commit();
        }
    }


    public void facebookClicked(View view) {
        Intent browserIntent = new Intent(this, BrowserActivity.class);
        browserIntent.putExtra("url_value", "http://www.facebook.com");
        startActivity(browserIntent);
    }

    public void goClicked(View view) {
        Intent browserIntent = new Intent(this, BrowserActivity.class);
        browserIntent.putExtra("url_value", linkEditText.getText().toString());
        startActivity(browserIntent);
    }

    public void howToUseClicked(View view) {
        startActivity(new Intent(this, HowToActivity.class));
    }


    @Override
    public void onBackPressed() {
        // The count shown in the message is the size of the same PRDownloader list; with no list,
        // or an empty one, the app closes straight away.
        if (PRDownloader.getDownloads() != null && PRDownloader.getDownloads().size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Warning");
            builder.setMessage(PRDownloader.getDownloads().size() + " download(s) are active, Closing app may lost downloads.\nDo you really want to close the App?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Calls the superclass directly so this check is skipped and the activity
                    // really closes; Cancel, with a null listener, only dismisses.
                    HomeActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton("Cancel", null);
            builder.create().show();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        setSupportActionBar(findViewById(R.id.my_awesome_toolbar));
        getSupportActionBar().setTitle(R.string.app_name);
        linkEditText = findViewById(R.id.link_edit_text);
        adContainer = findViewById(R.id.adContainer);
        // When a request is sent, the grant branch of onRequestPermissionsResult refreshes the
        // storage root, but the rating counter is not advanced on that launch.
        if (!requestStoragePermissions()) {
            StorageUtils.refreshStorageTestRoot(this, prefs);
            showRatingPrompt();
        }
        // The banner and ad preload run whether or not permissions were requested.
        AdHelper.showBanner(this, adContainer, -1);
        AdHelper.preload(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {

            case R.id.action_settings:
                intent = new Intent(this, MySettingsActivity.class);
                startActivity(intent);
                break;

            case R.id.action_downloads:
                intent = new Intent(this, DownloadsListActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2909:
                // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE because of the
                // array order in requestStoragePermissions. On denial, "Got it" asks again, so
                // each denial brings the dialog back; if both are granted by then, the request
                // call does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Logger.i("Granted");
                    StorageUtils.refreshStorageTestRoot(this, prefs);
                } else {
                    Logger.i("Denied");
                    DialogHelper.showDialog(this, "Permission needed", getString(R.string.without_this_permission_app_will_never_work), "Got it", new DialogHelper.ClickListener() {
                        @Override
                        public void onClick() {
                            requestStoragePermissions();
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clearing here means that coming back from BrowserActivity shows an empty field rather
        // than the last link.
        linkEditText.setText("");
    }
}
