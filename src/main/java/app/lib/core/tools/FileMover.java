package app.lib.core.tools;

import androidx.documentfile.provider.DocumentFile;

import com.orhanobut.logger.Logger;
import com.zalsafen.fbvideodownloader.activity.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.util.DirectoryCreator;

/**
 * Moves a finished download into the chosen folder.
 */
public class FileMover {

    /**
     * A target below the granted SD card root is written through its document tree; elsewhere
     * the file is renamed, or copied and deleted where a rename can't cross volumes.
     */
    public void moveFile(File src, File target) {
        DirectoryCreator creator = new DirectoryCreator();
        try {
            if (creator.isOnGrantedTree(target)) {
                DocumentFile folder = creator.getTreeFolder(target.getParentFile());
                if (folder == null) {
                    Logger.i("no tree folder for " + target);
                    return;
                }
                DocumentFile file = folder.createFile("application/octet-stream", target.getName());
                copy(src, MyApplication.getContext().getContentResolver().openOutputStream(file.getUri()));
                src.delete();
            } else if (!src.renameTo(target)) {
                copy(src, new FileOutputStream(target));
                src.delete();
            }
        } catch (IOException e) {
            Logger.i("move failed :: " + e);
        }
    }

    private static void copy(File src, OutputStream outputStream) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = outputStream) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
