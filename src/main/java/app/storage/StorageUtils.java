/*
 * Finds the app-visible roots of external storage volumes, probes whether they can be written
 * directly, and shows a prompt that sends the user to the system folder-tree picker to grant
 * access. Roots come from getExternalFilesDirs by cutting each path at its last /Android/data
 * segment. refreshStorageTestRoot runs the probe on a background thread and saves an unwritable
 * root under storage_test_root, the same key StoragePrefs reads. Both dialog variants launch the
 * picker with request code 42, so the caller's onActivityResult must handle that code.
 */
package app.storage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.common.DialogHelper;
import app.util.SdkUtils;

import com.orhanobut.logger.Logger;
import com.zalsafen.fbvideodownloader.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

/**
 * Misc functions for getting information about storage
 */
public class StorageUtils {

    /**
     * Returns a secondary volume's root, or an empty string when only primary storage is present.
     */
    public static String getStorageRoot(Context context) {
        return findExternalRoot(context);
    }

    /**
     * The negative button runs cancelListener, so it must be non-null; the positive button starts
     * the picker from the activity.
     */
    public static void showSdCardAccessDialog(final Activity activity, final CancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    activity.startActivityForResult(intent, 42);
                    return;
                } catch (ActivityNotFoundException e) {
                    // Devices with no handler for the tree picker land here and get an
                    // informational dialog instead.
                    DialogHelper.showDialog(activity, "Sorry", "Some problem are there, It happens in only few devices, We will fix this issue as soon as possible.", "Understood");
                }
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelListener.onCancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setView(activity.getLayoutInflater().inflate(R.layout.sdcard_access_layout, null));
        // Called before show(), while the dialog's window content is not yet created.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                // Scale the hint image to the dialog width, keeping its aspect ratio
                ImageView imageView = dialog.findViewById(R.id.goProDialogImage);
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), R.drawable.sd_card_permission);
                float imageWidth = imageView.getWidth();
                // Example: a 600 px wide view and a 400x300 bitmap give 600 x 450, since the float
                // width keeps the division exact before rounding.
                imageView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(imageWidth), Math.round(imageWidth * bitmap.getHeight() / bitmap.getWidth())));
            }
        });
        dialog.show();
    }

    /**
     * Does nothing below API 21; otherwise returns at once and finishes later, so callers cannot
     * read the result right after the call.
     */
    public static void refreshStorageTestRoot(final Context context, final SharedPreferences prefs) {
        if (SdkUtils.isAtLeast(21)) {
            new Thread() {
                public void run() {
                    try {
                        // Waits one second before probing; an interrupt only prints its trace and
                        // the probe goes on.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    HashSet<String> roots = StorageUtils.getExternalRoots(context);

                    // Remember a storage root that cannot be written directly
                    prefs.edit().remove("storage_test_root").commit();
                    Logger.i("writable false old deleted");
                    // Each unwritable root overwrites the previous one, so with several only the
                    // last one visited is kept, and HashSet iteration order is unspecified; if
                    // every root is writable the key stays absent.
                    for (String root : roots) {
                        if (!StorageUtils.isWritable(root)) {
                            prefs.edit().putString("storage_test_root", root).commit();
                            Logger.i("writable false :: " + root);
                        }
                    }
                }
            }.start();
        }
    }

    private static String findExternalRoot(Context context) {
        // One entry per volume; an entry is null when its volume is not currently available, hence
        // the null check.
        File[] listOfDirs = ContextCompat.getExternalFilesDirs(context, "external");
        for (File dir : listOfDirs) {
            // Skips the primary directory, so the first remaining volume wins.
            if (dir != null && !dir.equals(context.getExternalFilesDir("external"))) {
                int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    // Example: /storage/ABCD-1234/Android/data/<package>/files/external becomes
                    // /storage/ABCD-1234.
                    String path = new File(dir.getAbsolutePath().substring(0, index)).getPath();
                    Logger.i("1st :: " + path);
                    return path;
                }
                Log.w("asd", "Unexpected external file dir: " + dir.getAbsolutePath());
            }
        }
        return "";
    }

    /**
     * Unlike findExternalRoot, keeps the primary volume too; the set drops duplicate roots, and
     * paths without /Android/data are only logged.
     */
    private static HashSet<String> collectExternalRoots(Context context) {
        HashSet<String> set = new HashSet<String>();
        File[] listOfDirs = ContextCompat.getExternalFilesDirs(context, "external");
        for (File dir : listOfDirs) {
            if (dir != null) {
                int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
                if (index >= 0) {
                    set.add(dir.getAbsolutePath().substring(0, index));
                } else {
                    Log.w("asd", "Unexpected external file dir: " + dir.getAbsolutePath());
                }
            }
        }
        return set;
    }

    public static HashSet<String> getExternalRoots(Context context) {
        return collectExternalRoots(context);
    }

    /**
     * Same prompt as the activity variant, but the picker result goes to the fragment, and Cancel
     * just dismisses with no callback.
     */
    public static void showSdCardAccessDialog(final Fragment fragment) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setPositiveButton(R.string.continue_txt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                    fragment.startActivityForResult(intent, 42);
                    return;
                } catch (ActivityNotFoundException e) {
                    DialogHelper.showDialog(fragment.getActivity(), "Sorry", "Some problem are there, It happens in only few devices, We will fix this issue as soon as possible.", "Understood");
                }
            }
        }).setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        dialog.setView(fragment.getActivity().getLayoutInflater().inflate(R.layout.sdcard_access_layout, null));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                ImageView imageView = dialog.findViewById(R.id.goProDialogImage);
                // Resources come from the fragment, so it must still be attached when the dialog
                // shows.
                Bitmap bitmap = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.sd_card_permission);
                float imageWidth = imageView.getWidth();
                imageView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(imageWidth), Math.round(imageWidth * bitmap.getHeight() / bitmap.getWidth())));
            }
        });
        dialog.show();
    }

    // Probes the path by creating and deleting a test file
    public static boolean isWritable(String path) {
        // The probe writes test.txt directly under the path, so an existing file of that name is
        // truncated and then removed on success.
        File file = new File(path + "/test.txt");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
        } catch (Exception ioe) {
            // Any failure to open, such as a missing directory or denied permission, counts as not
            // writable.
            return false;
        }
        try {
            // Close errors are ignored; the existence check below decides the result.
            fos.close();
        } catch (Exception e) {

        }
        if (file.exists()) {
            Logger.i("file.exists() :: " + file.getAbsolutePath());
            // The path is reported writable whatever delete() returns.
            file.delete();
            return true;
        } else {
            Logger.i("file.exists()-false :: " + file.getAbsolutePath());
        }
        return false;
    }
}
