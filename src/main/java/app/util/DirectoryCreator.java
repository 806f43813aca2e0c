package app.util;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.zalsafen.fbvideodownloader.activity.MyApplication;

import java.io.File;

import app.storage.StoragePrefs;

/**
 * Makes folders. Below the storage root that can't be written directly (the SD card), it goes
 * through the document tree the user granted for that root.
 */
public class DirectoryCreator {

    public void createDirectory(File dir) {
        if (isOnGrantedTree(dir)) {
            getTreeFolder(dir);
        } else {
            dir.mkdirs();
        }
    }

    /**
     * True for a path below the storage test root once access to its tree is granted.
     */
    public boolean isOnGrantedTree(File file) {
        return StoragePrefs.hasStorageTestRoot() && StoragePrefs.hasExternalStoragePermission()
                && file.getAbsolutePath().startsWith(StoragePrefs.getStorageTestRoot() + "/");
    }

    /**
     * The granted tree's folder for dir, found or made one level at a time below the root. Null
     * when a level can't be made.
     */
    public DocumentFile getTreeFolder(File dir) {
        DocumentFile folder = DocumentFile.fromTreeUri(MyApplication.getContext(), Uri.parse(StoragePrefs.getStorageTestExternalUri()));
        String relative = dir.getAbsolutePath().substring(StoragePrefs.getStorageTestRoot().length());
        for (String name : relative.split("/")) {
            if (folder == null) {
                break;
            }
            if (!name.isEmpty()) {
                DocumentFile child = folder.findFile(name);
                folder = child != null ? child : folder.createDirectory(name);
            }
        }
        return folder;
    }
}
