/*
 * Robolectric tests of the folder chooser and of writes below an SD card. One test walks the
 * chooser over real folders under the primary storage root; another adds a second root through the
 * SdVolume shadow and serves its document tree from the FakeSd provider, so tree writes land in a
 * temporary folder while the card path stays empty. A third checks how StoragePrefs classifies
 * tree URIs. setUp clears static state a test would otherwise inherit.
 */
package com.zalsafen.fbvideodownloader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static android.view.View.MeasureSpec.*;
import static app.storage.StoragePrefs.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.widget.*;
import androidx.recyclerview.widget.RecyclerView;
import app.lib.core.tools.FileMover;
import app.storage.StoragePrefs;
import app.util.DirectoryCreator;
import com.zalsafen.fbvideodownloader.activity.DirectoryChooserActivity;
import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class DirectoryChooserTest {
    /**
     * Prefix of tree URIs from the external storage documents provider; %3A is an encoded colon
     * ending the volume id.
     */
    static final String TREE = "content://com.android.externalstorage.documents/tree/";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // StoragePrefs keeps its preferences in a static field; nulling it by reflection makes
        // each test read the current application's preferences, and the same assignment clears
        // SdVolume.sd.
        Field f = StoragePrefs.class.getDeclaredField("prefs");
        f.setAccessible(true);
        f.set(null, SdVolume.sd = null);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The chooser lists, enters, creates and stores folders. */
    @Test
    public void choosesFolder() throws Exception {
        File root = primaryRoot();
        // b gets a child so entering it shows a list, and .hid starts with a dot to test hidden
        // folders.
        for (String d : new String[] {"a", "b/inner", ".hid"}) new File(root, d).mkdirs();
        var a = start();
        Spinner sp = a.findViewById(R.id.spinner_storage);
        assertEquals(root.getPath(), sp.getSelectedItem());
        // Android is listed because asking for the app's external files folder created it under
        // the root.
        assertEquals(List.of("Android", "a", "b"), rows(a));
        menu(a, R.id.action_show_hidden_folders);
        assertEquals(List.of(".hid", "Android", "a", "b"), rows(a));
        // Row 3 is b once the hidden .hid is listed first.
        tap(a, 3);
        assertEquals(root + "/b", text(a));
        // An empty name makes no folder, so only New appears after both attempts.
        createFolder(a, "");
        createFolder(a, "New");
        assertEquals(List.of("New", "inner"), rows(a));
        assertTrue(new File(root, "b/New").isDirectory());
        // Back climbs to the parent while inside a subfolder instead of closing.
        a.onBackPressed();
        assertEquals(root.getPath(), text(a));
        assertFalse(a.isFinishing());
        menu(a, R.id.action_cancel);
        assertTrue(a.isFinishing());

        var d = start();
        // A new chooser shows no hidden folders, so row 1 is a.
        tap(d, 1);
        menu(d, R.id.action_done);
        assertEquals(root + "/a", prefs.getString("download_path", null));
        assertTrue(d.isFinishing());
    }

    /** SD card access dialog and picker; folders and moves below the card use the granted tree. */
    @Test
    @Config(shadows = SdVolume.class)
    public void sdCardGoesThroughGrantedTree() throws Exception {
        File phone = primaryRoot();
        // Prefer a card folder that the roots' HashSet puts first; where none does, the card comes second.
        String name = "sd";
        for (int i = 0; i < 40 && name.equals("sd"); i++)
            if (new HashSet<>(List.of(phone.getPath(), tmp.getRoot() + "/sd" + i)).iterator().next().endsWith("/sd" + i)) name = "sd" + i;
        // sd is the card as the file system sees it and FakeSd.base is where the provider really
        // writes, so files in base and none in sd show that writes went through the tree.
        File sd = SdVolume.sd = tmp.newFolder(name);
        FakeSd.base = tmp.newFolder("card");
        // Registers the fake under the external storage documents authority, the one that URIs
        // built from TREE point at.
        Robolectric.buildContentProvider(FakeSd.class).create("com.android.externalstorage.documents");
        // Naming sd as the storage test root makes paths below it go through the granted tree.
        prefs.edit().putString("storage_test_root", sd.getPath()).commit();

        var a = start();
        Spinner sp = a.findViewById(R.id.spinner_storage);
        int card = sd.getPath().equals(sp.getItemAtPosition(0)) ? 0 : 1;
        sp.setSelection(card);
        idle();
        assertEquals(sd.getPath(), sp.getSelectedItem());
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        var image = dialog.findViewById(R.id.goProDialogImage).getLayoutParams();
        assertTrue(image.width > 0);
        // The dialog image's height is three quarters of its width.
        assertEquals(image.width * 3 / 4, image.height);
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(phone.getPath(), text(a));

        sp.setSelection(card);
        idle();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        var pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
        assertEquals(42, pick.requestCode);
        // A tree below the card's root and a cancelled pick are both refused: each puts the
        // spinner back on the first root and stores no URI.
        for (Intent bad : new Intent[] {new Intent().setData(Uri.parse(TREE + "1234-5678%3ADCIM")), null}) {
            sp.setSelection(1);
            a.onActivityResult(42, bad == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, bad);
            assertEquals(0, sp.getSelectedItemPosition());
            assertFalse(prefs.contains("storage_test_external_uri"));
        }
        // Two toasts in all across the two refusals, the last asking for the card itself.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.please_select_only_sdcard), ShadowToast.getTextOfLatestToast());

        // The card's root tree, with nothing after the encoded colon, is accepted.
        Uri tree = Uri.parse(TREE + "1234-5678%3A");
        a.onActivityResult(42, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), prefs.getString("storage_test_external_uri", null));
        assertTrue(prefs.getBoolean("storage_test_external_storage_permission", false));
        // The grant is persisted with the content resolver, so it survives a restart of the app.
        assertEquals(tree, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());

        // Movies and New are both made through the provider, one level at a time.
        new DirectoryCreator().createDirectory(new File(sd, "Movies/New"));
        assertTrue(new File(FakeSd.base, "Movies/New").isDirectory());
        assertFalse(new File(sd, "Movies").exists());
        move(new File(sd, "Movies/New/clip.mp4"), new File(FakeSd.base, "Movies/New/clip.mp4"));
        // Off the card the target is written in place, so target and landed file are the same.
        move(new File(phone, "clip.mp4"), new File(phone, "clip.mp4"));
    }

    /** Which document trees count as the SD card's root. */
    @Test
    public void treeUriRules() {
        // One letter per StoragePrefs check: E isExternalStorageUri, P isPrimaryStorageUri, T
        // isTreeRoot, R isRemovableStorageUri. Example: the card root gives E, T and R, but a
        // folder below it gives only E, so R holds only at the card's root.
        assertEquals("EPT", rules(TREE + "primary%3A"));
        assertEquals("EP", rules(TREE + "primary%3ADCIM"));
        assertEquals("ETR", rules(TREE + "1234-5678%3A"));
        assertEquals("E", rules(TREE + "1234-5678%3ADCIM"));
        assertEquals("T", rules("content://com.example.docs/tree/1234-5678%3A"));
    }

    static String rules(String s) {
        Uri u = Uri.parse(s);
        return (isExternalStorageUri(u) ? "E" : "") + (isPrimaryStorageUri(u) ? "P" : "") + (isTreeRoot(u) ? "T" : "")
                + (isRemovableStorageUri(u) ? "R" : "");
    }

    static File primaryRoot() {
        String ext = RuntimeEnvironment.getApplication().getExternalFilesDir("external").getPath();
        // Cuts the app's external files path at /Android/data to get the storage root it lies
        // under.
        return new File(ext.substring(0, ext.indexOf("/Android/data")));
    }

    void move(File target, File landed) throws IOException {
        byte[] bytes = {1, 2, 3};
        // A 3-byte source in the temporary folder; after the move its bytes must be at landed and
        // the source gone.
        File src = Files.write(tmp.newFile().toPath(), bytes).toFile();
        new FileMover().moveFile(src, target);
        assertArrayEquals(bytes, Files.readAllBytes(landed.toPath()));
        assertFalse(src.exists());
    }

    static DirectoryChooserActivity start() {
        var a = Robolectric.buildActivity(DirectoryChooserActivity.class).setup().get();
        idle();
        return a;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        idle();
    }

    static void createFolder(Activity a, String name) {
        menu(a, R.id.action_create_folder);
        var d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(name);
        click(d, AlertDialog.BUTTON_POSITIVE);
    }

    static String text(Activity a) { return ((TextView) a.findViewById(R.id.selected_folder_text)).getText().toString(); }

    static List<String> rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerView);
        // Measuring and laying out at 480 by 800 makes the RecyclerView create its row views, so
        // only rows that fit are read.
        rv.measure(makeMeasureSpec(480, EXACTLY), makeMeasureSpec(800, EXACTLY));
        rv.layout(0, 0, 480, 800);
        var out = new ArrayList<String>();
        for (int i = 0; i < rv.getChildCount(); i++) out.add(((TextView) rv.getChildAt(i).findViewById(R.id.title_text)).getText().toString());
        return out;
    }

    static void tap(Activity a, int row) {
        rows(a);
        ((RecyclerView) a.findViewById(R.id.recyclerView)).getChildAt(row).findViewById(R.id.parent).performClick();
    }

    @Implements(className = "android.app.ContextImpl")
    public static class SdVolume extends ShadowContextImpl {
        static File sd;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Adds a second external files folder shaped like an app folder on another volume,
            // under sd, so the chooser offers sd as a second storage root.
            return new File[] {getExternalFilesDir(type), new File(sd, "Android/data/x/files/" + type)};
        }
    }

    public static class FakeSd extends ContentProvider {
        static File base;

        static File file(String id) {
            // A document id is volume:path; the part after the colon is taken relative to base, so
            // 1234-5678:Movies/New maps to base/Movies/New.
            return new File(base, id.substring(id.indexOf(':') + 1));
        }

        static String child(String parent, String name) {
            // A root id ends in a colon and takes no slash: the child of 1234-5678: named Movies
            // is 1234-5678:Movies.
            return parent.endsWith(":") ? parent + name : parent + "/" + name;
        }

        public Cursor query(Uri u, String[] projection, String s, String[] args, String order) {
            String id = DocumentsContract.getDocumentId(u);
            // A URI ending in /children asks for the folder's entries, each with an id built by
            // child; otherwise one row describes the document itself.
            boolean children = u.getPath().endsWith("/children");
            MatrixCursor c = new MatrixCursor(projection);
            for (String name : children ? file(id).list() : new String[] {file(id).getName()})
                c.newRow().add("document_id", children ? child(id, name) : id).add("_display_name", name);
            return c;
        }

        public Bundle call(String method, String arg, Bundle in) {
            Uri parent = in.getParcelable("uri");
            String id = child(DocumentsContract.getDocumentId(parent), in.getString("_display_name"));
            // Directory documents are made on disk and a failed mkdir returns null; other
            // documents only get a URI, and the file appears when openFile first writes it.
            if (in.getString("mime_type").endsWith("directory") && !file(id).mkdir()) return null;
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
            // parseMode turns the mode string into ParcelFileDescriptor flags, so a write mode
            // creates the file when it is missing.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(u)), ParcelFileDescriptor.parseMode(mode));
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }
}
