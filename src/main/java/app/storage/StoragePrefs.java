/*
 * Reads storage-test values from the default shared preferences and classifies document-tree URIs
 * from the platform's external storage provider. Each preference getter lazily caches one static
 * SharedPreferences taken from the application context, so MyApplication.getContext() must be
 * ready by the first call. The URI checks build on one another: the authority test gates the
 * primary test, and removable storage means an external tree root that is not primary.
 */
package app.storage;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import com.zalsafen.fbvideodownloader.activity.MyApplication;

public class StoragePrefs {
    private static SharedPreferences prefs;

    public static String getStorageTestRoot() {
        if (StoragePrefs.prefs == null) {
            StoragePrefs.prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        }
        // Empty string when no root has been stored; hasStorageTestRoot tells a missing key apart
        // from a stored value.
        return StoragePrefs.prefs.getString("storage_test_root", "");
    }

    @SuppressLint("NewApi")
    public static boolean isPrimaryStorageUri(Uri uri) {
        // Authority is tested first so getTreeDocumentId, which needs a tree URI, only sees this
        // provider's URIs; a tree id like primary:Download passes.
        return isExternalStorageUri(uri) && DocumentsContract.getTreeDocumentId(uri).contains("primary");
    }

    public static boolean isExternalStorageUri(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static String getStorageTestExternalUri() {
        if (StoragePrefs.prefs == null) {
            StoragePrefs.prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        }
        return StoragePrefs.prefs.getString("storage_test_external_uri", "");
    }

    public static boolean hasExternalStoragePermission() {
        if (StoragePrefs.prefs == null) {
            StoragePrefs.prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        }
        return StoragePrefs.prefs.getBoolean("storage_test_external_storage_permission", false);
    }

    public static boolean isRemovableStorageUri(Uri uri) {
        // Because && stops early, isTreeRoot only runs once the authority has matched.
        return isExternalStorageUri(uri) && isTreeRoot(uri) && !isPrimaryStorageUri(uri);
    }

    public static boolean hasStorageTestRoot() {
        if (StoragePrefs.prefs == null) {
            StoragePrefs.prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getContext());
        }
        return StoragePrefs.prefs.contains("storage_test_root");
    }

    @SuppressLint("NewApi")
    public static boolean isTreeRoot(Uri uri) {
        // A tree id such as 1234-5678: names a volume root, while 1234-5678:Movies names a folder
        // inside it.
        return DocumentsContract.getTreeDocumentId(uri).endsWith(":");
    }
}
