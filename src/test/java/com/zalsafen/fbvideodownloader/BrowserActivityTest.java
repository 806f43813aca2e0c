/*
 * Robolectric tests of the in-app browser: each starts BrowserActivity with a start URL, then
 * drives its WebView callbacks, buttons, toolbar menu and download button by hand and checks what
 * it loads, shows or starts. Main-looper work is run after each click so posted handlers finish
 * before the asserts. One test serves a file from a local HTTP server and waits for a real
 * download to land on disk.
 */
package com.zalsafen.fbvideodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.webkit.*;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import app.common.*;
import app.data.DownloadHistory;
import app.model.DownloadItem;
import com.downloader.*;
import com.sun.net.httpserver.HttpServer;
import com.zalsafen.fbvideodownloader.activity.*;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    private static final String START = "https://m.facebook.com/";
    /**
     * Matches VideoUrlFilter.isVideoUrl and has no byte-range parameter, so it counts as a
     * downloadable video.
     */
    private static final String VIDEO = "https://video.fbcdn.net/v/a.mp4?oh=1";
    private BrowserActivity activity;
    private WebView web;
    private ShadowWebView shadowWeb;

    private void start() {
        // The url_value extra sets the page the browser opens first.
        activity = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("url_value", START)).setup().get();
        idle();
        web = activity.findViewById(R.id.webView);
        shadowWeb = shadowOf(web);
    }

    private static void idle() {
        // Runs queued main-looper tasks so posted UI work is done before a check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    private int fabColor() {
        int c = activity.findViewById(R.id.fab).getBackgroundTintList().getDefaultColor();
        // Maps the fab tint to 1 for the enabled colour, 0 for the disabled one and -1 for
        // anything else, so an unexpected tint fails either assert.
        return c == ContextCompat.getColor(activity, R.color.enable_download_color) ? 1
                : c == ContextCompat.getColor(activity, R.color.disable_download_color) ? 0 : -1;
    }

    /** Start page, progress bar, navigation buttons, reload and result 1011. */
    @Test
    public void browsesWithProgressButtonsReloadAndResult() {
        start();
        assertEquals(START, shadowWeb.getLastLoadedUrl());
        View bar = activity.findViewById(R.id.browserProgress);
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        // Progress 100 hides the bar and any lower value shows it again.
        chrome.onProgressChanged(web, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Two shadow history entries give back and forward somewhere to go.
        shadowWeb.pushEntryToHistory("a");
        shadowWeb.pushEntryToHistory("b");
        click(R.id.back_button);
        assertEquals("a", web.getUrl());
        click(R.id.forward_button);
        assertEquals("b", web.getUrl());
        click(R.id.home_button);
        assertEquals("http://www.facebook.com", shadowWeb.getLastLoadedUrl());
        click(R.id.downloads_button);
        assertEquals(DownloadsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu().performIdentifierAction(R.id.action_reload, 0);
        assertEquals(1, shadowWeb.getReloadInvocations());
        // A result with code 1011 and a url extra makes the browser load that url.
        activity.onActivityResult(7, 1011, new Intent().putExtra("url", START + "x"));
        assertEquals(START + "x", shadowWeb.getLastLoadedUrl());
    }

    /** A matching loaded resource arms the button unless ignored; a new page disarms it. */
    @Test
    public void loadedVideoArmsDownloadButton() {
        start();
        WebViewClient client = shadowWeb.getWebViewClient();
        // A script URL does not match the video pattern, so the button stays disabled.
        client.onLoadResource(web, "https://c/app.js");
        assertEquals(0, fabColor());
        client.onLoadResource(web, VIDEO);
        assertEquals(1, fabColor());
        client.onPageStarted(web, START, null);
        assertEquals(0, fabColor());
        // Once a URL is ignored, as after its download starts, loading it again leaves the button
        // disabled.
        activity.ignoredUrls.add(VIDEO);
        client.onLoadResource(web, VIDEO);
        assertEquals(0, fabColor());
    }

    /** VideoUrlFilter's rules. */
    @Test
    public void videoUrlFilterRules() {
        assertTrue(VideoUrlFilter.isVideoUrl(VIDEO) && VideoUrlFilter.isDownloadable(VIDEO));
        assertTrue(VideoUrlFilter.isVideoUrl("HTTP://C/A/B.MP4"));
        // A byte-range URL still passes isVideoUrl but fails isDownloadable; the two checks are
        // separate.
        assertTrue(VideoUrlFilter.isVideoUrl("https://c/v.mp4?bytestart=0"));
        assertFalse(VideoUrlFilter.isDownloadable("https://c/v.mp4?bytestart=0"));
        assertFalse(VideoUrlFilter.isVideoUrl("https://c/v.mp4.html"));
        assertFalse(VideoUrlFilter.isVideoUrl("file:///sdcard/v.mp4"));
    }

    /** The fab shows Info without a video and downloads a captured one into the default path. */
    @Test
    public void fabDownloadsCapturedVideo() throws Exception {
        // 11 bytes times 9000 repeats gives a 99,000-byte body.
        byte[] body = "video-bytes".repeat(9000).getBytes();
        // Port 0 lets the system pick a free port, read back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            start();
            click(R.id.fab);
            assertEquals(activity.getString(R.string.no_video_resource_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v/clip.mp4?oh=2";
            // The downloaded name is the URL's last path segment, clip.mp4, since the query is not
            // part of the path; a copy left by an earlier run is deleted so the byte check can't
            // pass on stale data.
            File file = new File(DefaultPaths.defaultPath, "clip.mp4");
            file.delete();
            shadowWeb.getWebViewClient().onLoadResource(web, url);
            click(R.id.fab);
            // The history row is written during the click, before any bytes arrive, so it can be
            // read at once.
            DownloadItem item = new DownloadHistory(activity).getAll().get(0);
            assertEquals(url, item.getUrl());
            assertTrue(activity.ignoredUrls.contains(url));
            assertEquals(0, fabColor());
            long deadline = System.currentTimeMillis() + 15_000;
            // Polls for up to 15 seconds, running the main looper each pass so the downloader's
            // callbacks can be delivered.
            while (PRDownloader.getStatus(item.getId()) != Status.COMPLETED && System.currentTimeMillis() < deadline) {
                idle();
                Thread.sleep(10);
            }
            assertEquals(Status.COMPLETED, PRDownloader.getStatus(item.getId()));
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** Logout shows with the c_user cookie, asks, and clears cookies and reloads the start page. */
    @Test
    public void logoutClearsCookiesAndReloads() {
        start();
        assertFalse(menu().findItem(R.id.action_logout).isVisible());
        CookieManager.getInstance().setCookie(START, "c_user=42");
        shadowWeb.getWebViewClient().onPageFinished(web, START);
        assertTrue(menu().findItem(R.id.action_logout).isVisible());
        // Loading another page first means the final check shows that logout itself reloaded
        // START.
        click(R.id.home_button);
        menu().performIdentifierAction(R.id.action_logout, 0);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        String cookies = CookieManager.getInstance().getCookie(START);
        // Passes whether the cookie is gone altogether or only the c_user entry is.
        assertTrue(cookies == null || !cookies.contains("c_user"));
        assertEquals(START, shadowWeb.getLastLoadedUrl());
    }
}
