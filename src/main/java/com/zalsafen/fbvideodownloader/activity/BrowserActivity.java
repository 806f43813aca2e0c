/*
 * Hosts an in-app browser that checks each resource a page loads and, when one passes the video
 * URL filter and is not in the ignored set, keeps it and tints the floating download button as
 * enabled. Each page start resets that state, so a detected URL lasts only until the next
 * navigation begins. Tapping the button either passes the stored URL to the video downloader or
 * shows an info dialog when none is held. Toolbar buttons, the options menu and the system back
 * key drive the WebView, and logging out wipes its cache, history and cookies before reloading the
 * start URL.
 */
package com.zalsafen.fbvideodownloader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.common.DialogHelper;
import app.common.VideoUrlFilter;
import app.ui.VideoDownloader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.orhanobut.logger.Logger;
import com.zalsafen.fbvideodownloader.R;

import java.util.HashSet;

public class BrowserActivity extends BaseActivity {

    /**
     * URLs that onVideoFound declines to offer even when both filter checks accept them.
     */
    public HashSet<String> ignoredUrls = new HashSet<>();
    private WebView webView;
    private ProgressBar progressBar;
    private FloatingActionButton downloadButton;
    /**
     * Latest detected downloadable URL, or empty when none; the download click treats an empty
     * value as no video found.
     */
    private String videoUrl = "";
    private MenuItem logoutItem;
    private LinearLayout backButton, forwardButton, homeButton, downloadsButton;
    private String startUrl;
    private VideoDownloader videoDownloader;

    /**
     * Removes all WebView cookies, choosing the API by platform level: from Lollipop MR1 on it
     * uses the CookieManager removal and flush, and older devices run the same removal inside a
     * CookieSyncManager sync cycle so the change is written out.
     */
    private void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            // The null callback means the outcome of the asynchronous removal is not observed;
            // flush then writes the cookie store out.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * Shared by the back toolbar button and the system back key; returning false lets
     * onBackPressed fall through to closing the activity when the WebView has no history.
     */
    private boolean goBackIfPossible() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * Must run after webView and progressBar are bound in onCreate and before the first loadUrl,
     * so the first page already reports its resources and progress.
     */
    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setJavaScriptEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setAppCacheEnabled(true);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        // Every request sends this fixed mobile user-agent instead of the WebView default.
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 6.0.1; SM-G935S Build/MMB29K; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/55.0.2883.91 Mobile Safari/537.36");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, final String url) {
                if (VideoUrlFilter.isVideoUrl(url) && VideoUrlFilter.isDownloadable(url)) {
                    onVideoFound(url);
                } else {
                    super.onLoadResource(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // getCookie can return null when nothing is stored for the URL, which is why
                // isEmpty is checked before contains.
                String cookies = CookieManager.getInstance().getCookie(url);

                // Logout is offered only while the c_user cookie is set
                if (logoutItem != null) {
                    // The null guard covers pages that finish before onCreateOptionsMenu has
                    // created the item.
                    logoutItem.setVisible(!TextUtils.isEmpty(cookies) && cookies.contains("c_user"));
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Disabling also clears videoUrl, so a video found on the previous page cannot be
                // downloaded once a new navigation starts.
                setDownloadEnabled(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Shows the bar again whenever a load reports under 100 and hides it at 100; for
                // example, reports of 30, 70 and 100 show the bar, advance it, then hide it.
                if (progress < 100 && progressBar.getVisibility() == ProgressBar.GONE) {
                    progressBar.setVisibility(ProgressBar.VISIBLE);
                }
                progressBar.setProgress(progress);
                if (progress == 100) {
                    progressBar.setVisibility(ProgressBar.GONE);
                }
            }
        });
    }

    /**
     * A later match overwrites an earlier one, so the button targets the newest non-ignored video
     * URL seen since the page started.
     */
    public void onVideoFound(String url) {
        if (!ignoredUrls.contains(url)) {
            videoUrl = url;
            setDownloadEnabled(true);
        }
    }

    /**
     * Only the tint reflects the state and the button stays clickable either way; the click
     * handler decides by whether videoUrl is empty. Enabling does not set videoUrl, so callers set
     * it first, as onVideoFound does.
     */
    public void setDownloadEnabled(boolean enabled) {
        if (enabled) {
            downloadButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.enable_download_color)));
        } else {
            downloadButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.disable_download_color)));
            videoUrl = "";
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 1011 is acted on, loading the "url" extra from the returned
        // intent; the request code is not checked.
        if (resultCode == 1011) {
            String url = data.getStringExtra("url");

            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (!goBackIfPossible()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.browser_activity);

        Toolbar mToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(mToolbar);

        setupActionBar(getSupportActionBar());

        progressBar = findViewById(R.id.browserProgress);
        webView = findViewById(R.id.webView);
        downloadButton = findViewById(R.id.fab);
        backButton = findViewById(R.id.back_button);
        forwardButton = findViewById(R.id.forward_button);
        homeButton = findViewById(R.id.home_button);
        downloadsButton = findViewById(R.id.downloads_button);
        videoDownloader = new VideoDownloader(this);
        // Starts with the disabled tint and an empty videoUrl before any page loads.
        setDownloadEnabled(false);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBackIfPossible();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                }
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl("http://www.facebook.com");
            }
        });

        downloadsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BrowserActivity.this, DownloadsListActivity.class));
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.i(videoUrl);
                // An empty URL means nothing was detected since the last page start, so an info
                // dialog is shown instead of starting a download.
                if (TextUtils.isEmpty(videoUrl)) {
                    DialogHelper.showDialog(BrowserActivity.this, "Info", getString(R.string.no_video_resource_found), "Got it");
                } else {
                    videoDownloader.download(videoUrl);
                }
            }
        });

        configureWebView();

        // The start page comes from the "url_value" extra; a missing or invalid value falls back
        // to the default home page.
        startUrl = getIntent().getStringExtra("url_value");

        if (!URLUtil.isValidUrl(startUrl)) {
            startUrl = "http://www.facebook.com";
        }

        webView.loadUrl(startUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.browser_activity_menu, menu);
        // Kept so onPageFinished can toggle it; it starts hidden until a finished page carries the
        // c_user cookie.
        logoutItem = menu.findItem(R.id.action_logout);
        logoutItem.setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.action_logout:
                AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.this);
                builder.setMessage("Do you want to Logout from Facebook?");
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cache, history and cookies are cleared before startUrl is reloaded, so
                        // the reload runs without the stored session.
                        webView.clearCache(true);
                        webView.clearHistory();
                        clearCookies(BrowserActivity.this);
                        webView.loadUrl(startUrl);
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            case R.id.action_reload:
                webView.reload();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the activity lifecycle to the WebView, paired with webView.onResume below.
        webView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
    }
}
