/*
 * Drives the download screens end to end under Robolectric against a local HTTP server that serves
 * one fixed 200 KB payload. A request without a Range header gets the first half, then its handler
 * blocks on the gate semaphore until the test releases it. Each download therefore parks at
 * exactly half, where it can be paused, resumed with a Range request, deleted or cut off. Each
 * test starts a download through start(), opens the downloads list with open(), then polls with
 * until() while reading rows and tab titles from the two fragments. The player test builds
 * VideoPlayerActivity on its own and checks the shadow video view's state.
 */
package com.zalsafen.fbvideodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.common.DefaultPaths;
import app.data.DownloadHistory;
import app.model.DownloadItem;
import app.storage.StoragePrefs;
import app.ui.*;

import com.downloader.PRDownloader;
import com.downloader.Status;
import com.downloader.request.DownloadRequest;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;
import com.zalsafen.fbvideodownloader.activity.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadFlowTest {
    /**
     * 204800 bytes is 200 KB, so the half point reads as "100 KB / 200 KB" in the row. The static
     * block fills it from a seeded Random, so the content is the same on every run.
     */
    private static final byte[] DATA = new byte[204800];
    private static final int HALF = DATA.length / 2;
    /**
     * Starts with no permits. The handler of an un-ranged request blocks here after sending HALF
     * bytes, and each release lets one such transfer finish.
     */
    private final Semaphore gate = new Semaphore(0);
    /**
     * Holds the Range headers in arrival order. Handler threads in the pool add to it while the
     * test thread reads it, hence the thread-safe list.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * A cached pool means a handler parked on the gate does not stop the server from answering
     * another request, such as a Range resume.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private DownloadsListActivity act;

    static {
        new Random(7).nextBytes(DATA);
    }

    @Before
    public void setUp() throws Exception {
        // Clears the cancel listener of every download still registered and then cancels it, so
        // requests from an earlier test do not run on into this one's screens.
        for (DownloadRequest r : PRDownloader.getDownloads()) r.setOnCancelListener(null).cancel();
        // Sets the static prefs field of StoragePrefs to null through reflection, so a value held
        // from an earlier test is not reused.
        Field f = StoragePrefs.class.getDeclaredField("prefs");
        f.setAccessible(true);
        f.set(null, null);
        // Port 0 lets the system pick a free port; start() reads it back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Strips every non-digit from the header, so "bytes=102400-" parses to 102400.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                ranges.add(range);
                ex.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (DATA.length - 1) + "/" + DATA.length);
            }
            // The length is the count of bytes left from from: 204800 for a fresh request and
            // 102400 for a resume at HALF. Status 206 marks the partial response.
            ex.sendResponseHeaders(range == null ? 200 : 206, DATA.length - from);
            try (OutputStream out = ex.getResponseBody()) {
                // A fresh request writes the first 102400 bytes and flushes so the client sees
                // them, then waits on the gate. Setting from to HALF afterwards makes the final
                // write send only the second half.
                if (range == null) {
                    out.write(DATA, 0, HALF);
                    out.flush();
                    gate.acquireUninterruptibly();
                    from = HALF;
                }
                out.write(DATA, from, DATA.length - from);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Releases enough permits to free any handler still waiting before the server and its pool
        // are shut down.
        gate.release(100);
        server.stop(0);
        pool.shutdownNow();
    }

    /** Pause, Range resume, move into the chosen folder, tab counts, opening from the Finished tab. */
    @Test
    public void downloadPausesResumesFinishesIntoChosenFolder() throws Exception {
        File chosen = new File(RuntimeEnvironment.getApplication().getFilesDir(), "chosen");
        assertTrue(chosen.mkdirs());
        // commit() writes synchronously, so the folder is stored before the download completes.
        prefs().edit().putString("download_path", chosen.getPath()).commit();
        int id = start("walk.mp4");
        open();
        assertTrue(empty(HistoryFragment.class));
        View row = runningRow(id);
        assertEquals("Downloading (1)", tab(0));
        assertEquals("Finished (0)", tab(1));
        // Clicking start_download on a running row pauses it. The row is fetched again afterwards
        // because the list may have rebound it.
        row.findViewById(R.id.start_download).performClick();
        until(() -> "Paused".equals(text(row(), R.id.status_text)));
        row = row();
        // 102400 of 204800 bytes gives 50 percent.
        assertEquals(50, ((ProgressBar) row.findViewById(R.id.download_progressbar)).getProgress());
        assertEquals("100 KB / 200 KB", text(row, R.id.size_text));
        // Frees the handler of the first, paused request. The resumed request carries a Range
        // header and is served without touching the gate.
        gate.release();
        row.findViewById(R.id.start_download).performClick();
        until(() -> "Finished (1)".equals(tab(1)));
        File moved = new File(chosen, "walk.mp4");
        // Exactly one Range request was made, and it started at byte 102400, so the resume
        // continued instead of starting over.
        assertEquals(Collections.singletonList("bytes=" + HALF + "-"), ranges);
        assertArrayEquals(DATA, Files.readAllBytes(moved.toPath()));
        // The file was moved out of the default folder into the chosen one, not copied.
        assertFalse(new File(DefaultPaths.defaultPath, "walk.mp4").exists());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(moved.getAbsolutePath()));
        assertEquals("Downloading (0)", tab(0));
        assertTrue(empty(DownloadsFragment.class));
        row(HistoryFragment.class).performClick();
        Intent next = shadowOf(act).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(moved.getAbsolutePath(), next.getStringExtra("path"));
    }

    /** Delete asks; No keeps the download, Yes cancels it, drops the partial file and history entry. */
    @Test
    public void deleteAsksThenCancelsAndForgets() throws Exception {
        int id = start("del.mp4");
        open();
        File part = new File(DefaultPaths.defaultPath, "del.mp4");
        runningRow(id).findViewById(R.id.delete_download).performClick();
        // The negative button is No; afterwards the download must still be running with its
        // half-written file in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        idle();
        assertEquals(Status.RUNNING, PRDownloader.getStatus(id));
        assertEquals(HALF, part.length());
        row().findViewById(R.id.delete_download).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        until(() -> "Downloading (0)".equals(tab(0)));
        assertEquals(Status.CANCELLED, PRDownloader.getStatus(id));
        assertFalse(part.exists());
        assertTrue(new DownloadHistory(act).getAll().isEmpty());
        assertTrue(empty(DownloadsFragment.class));
    }

    /** A download that breaks mid-transfer redraws its row. */
    @Test
    public void brokenDownloadRedrawsRow() throws Exception {
        int id = start("cut.mp4");
        open();
        runningRow(id);
        // Stopping the server while the handler waits on the gate cuts the connection
        // mid-transfer, and the row must then show "Cancelled".
        server.stop(0);
        until(() -> "Cancelled".equals(text(row(), R.id.status_text)));
    }

    /** No chosen folder or a missing one keeps the file in place; sync_to_gallery off skips the scan. */
    @Test
    public void completionWithoutUsableFolder() throws Exception {
        // Pass 0 has no download_path set; pass 1 sets a folder that does not exist and turns
        // gallery sync off. History keeps both entries, so the Finished count is i + 1.
        for (int i = 0; i < 2; i++) {
            if (i == 1) {
                prefs().edit().putString("download_path", "/missing/dir").putBoolean("sync_to_gallery", false).commit();
            }
            String name = "b" + i + ".mp4";
            int id = start(name);
            open();
            runningRow(id);
            // One permit lets the single un-ranged transfer run to the end without any pause.
            gate.release();
            String done = "Finished (" + (i + 1) + ")";
            until(() -> done.equals(tab(1)));
            File file = new File(DefaultPaths.defaultPath, name);
            assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
            // Only pass 0, with sync left at its default, expects a media scan of the file.
            assertEquals(i == 0, ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        }
    }

    /** Plays the file once prepared, closes at the end, pauses when left, releases on destroy. */
    @Test
    public void playerPlaysClosesPausesReleases() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "v.mp4");
        ActivityController<VideoPlayerActivity> c = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent().putExtra("path", file.getPath())).setup();
        // The VideoView is the first child of the player container.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) c.get().findViewById(R.id.player)).getChildAt(0));
        assertEquals(Uri.fromFile(file).toString(), video.getVideoURIString());
        // Firing the prepared listener by hand must start playback. The completion listener must
        // then finish the activity, and each later lifecycle step is checked against the video
        // state.
        video.getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(c.get().isFinishing());
        c.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        c.stop();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        c.destroy();
        assertEquals(ShadowVideoView.STOP, video.getCurrentVideoState());
    }

    /**
     * Opens a BrowserActivity with the URL and starts the download through VideoDownloader. It
     * returns the id of the last DownloadHistory entry, which the tests take to be this download.
     */
    private int start(String name) {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent().putExtra("url_value", url)).setup().get();
        new VideoDownloader(browser).download(url);
        List<DownloadItem> all = new DownloadHistory(browser).getAll();
        return all.get(all.size() - 1).getId();
    }

    private void open() {
        // Builds a new list activity on each call; act always refers to the latest one.
        act = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
    }

    private View runningRow(int id) throws InterruptedException {
        // Waits until the download has stopped at exactly HALF bytes, blocked on the gate, and its
        // row shows "Downloading".
        until(() -> PRDownloader.getDownload(id).getDownloadedBytes() == HALF
                && "Downloading".equals(text(row(), R.id.status_text)));
        return row();
    }

    private View page(Class<?> type) {
        // Returns the root view of the first attached fragment of the given type, or fails the
        // test if there is none.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return f.getView();
        throw new AssertionError(type);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    private boolean empty(Class<?> type) {
        return page(type).findViewById(R.id.no_items).getVisibility() == View.VISIBLE;
    }

    private View row() {
        return row(DownloadsFragment.class);
    }

    private View row(Class<?> type) {
        RecyclerView list = page(type).findViewById(R.id.recyclerView);
        // Measures and lays the list out by hand at 1080x1920 so the RecyclerView creates its
        // rows. The result is the first row, or null when the list is empty.
        list.measure(1080 | View.MeasureSpec.EXACTLY, 1920 | View.MeasureSpec.EXACTLY);
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    private static String text(View row, int id) {
        // A null row yields null instead of throwing, so until() keeps polling while the list is
        // still empty.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private String tab(int i) {
        return ((TabLayout) act.findViewById(R.id.sliding_tabs)).getTabAt(i).getText().toString();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs pending main-looper tasks, then checks the condition. It sleeps 5 ms between checks so
     * background download threads can progress, and fails after 10 seconds.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
