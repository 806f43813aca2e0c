/*
 * Lets the user browse folders on a chosen storage root and save one as the download location. A
 * spinner lists the external roots; choosing one sets storageRoot and lists its subfolders, and
 * tapping a row or pressing back moves currentDir down or up, stopping at the selected root.
 * listFolders rebuilds the shared folders list and passes it to the RecyclerView adapter. The
 * options menu creates folders, toggles hidden ones and, on done, stores currentDir's absolute
 * path under "download_path" in the preferences. When a root under the storage test root is chosen
 * without recorded SD card permission, an access dialog appears and the Storage Access Framework
 * result is handled in onActivityResult.
 */
package com.zalsafen.fbvideodownloader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.model.FolderItem;
import app.storage.CancelListener;
import app.storage.StoragePrefs;
import app.storage.StorageUtils;
import app.util.DirectoryCreator;

import com.orhanobut.logger.Logger;
import com.zalsafen.fbvideodownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class DirectoryChooserActivity extends BaseActivity {

    private TextView noItemsText, selectedFolderText;
    /**
     * Directory whose subfolders are shown; set only after a successful listing, so it is null
     * until the first root has been listed.
     */
    private File currentDir;
    private FolderListAdapter folderAdapter;
    private RecyclerView recyclerView;
    /**
     * One list reused for every listing; the adapter holds this same instance, so clearing and
     * refilling it changes what the adapter shows once it is notified.
     */
    private ArrayList<FolderItem> folders = new ArrayList<>();
    Spinner storageSpinner;
    /**
     * Root path chosen in the spinner; onBackPressed stops going up once currentDir's path equals
     * it.
     */
    String storageRoot;
    /**
     * When true, listings skip entries that File.isHidden reports; toggled from the options menu.
     */
    private boolean hideHidden = true;
    private DirectoryCreator directoryCreator;

    /**
     * Lists only subdirectories, and on success makes the directory currentDir and refreshes the
     * path label and the list. A non-directory argument changes nothing, and when listFiles
     * returns null, currentDir, the label and the view keep their previous values.
     */
    private void listFolders(File directory) {
        if (directory.isDirectory()) {

            folders.clear();

            File[] files = directory.listFiles();
            if (files != null) {
                // Sorting by File's natural order compares path strings, so on Android "Movies"
                // comes before "music" because uppercase sorts first.
                Arrays.sort(files);
                for (File file : files) {
                    if (!file.isDirectory()) {
                        continue;
                    }
                    if (hideHidden && file.isHidden()) {
                        continue;
                    }

                    FolderItem item = new FolderItem();
                    item.setName(file.getName());
                    item.setPath(file.getAbsolutePath());
                    folders.add(item);
                }

                currentDir = directory;
                selectedFolderText.setText(directory.getAbsolutePath());
                updateFolderList();
            }
        }
    }

    /**
     * Creates the adapter on the first non-empty listing and afterwards only swaps items and
     * notifies; an empty listing shows the no-items text instead of the list.
     */
    private void updateFolderList() {
        if (folders != null && folders.size() > 0) {
            if (folderAdapter == null) {
                folderAdapter = new FolderListAdapter(this, folders);
                recyclerView.setAdapter(folderAdapter);
            } else {
                folderAdapter.setItems(folders);
                folderAdapter.notifyDataSetChanged();
            }
            recyclerView.setVisibility(View.VISIBLE);
            noItemsText.setVisibility(View.GONE);
        } else {
            noItemsText.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Creates the typed folder inside currentDir, then relists so it appears; an empty name does
     * nothing.
     */
    public void showCreateFolderDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.create_new_folder));

        // Set up the input
        final EditText input = new EditText(this);

        // Specify the type of input expected
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton(getString(R.string.create), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!TextUtils.isEmpty(input.getText())) {
                    // The name is appended as typed, so currentDir /storage/emulated/0 and input
                    // "Videos" give /storage/emulated/0/Videos, and a name containing "/" gives a
                    // nested path.
                    String path = currentDir + "/" +input.getText();
                    directoryCreator.createDirectory(new File(path));
                    listFolders(currentDir);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request code matched in onActivityResult for the document tree picker.
     */
    static final int REQUEST_CODE_OPEN_DOCUMENT_TREE = 42;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked tree is kept only when the result is OK and the URI is on removable storage, in
        // which case access is persisted and the URI and a granted flag go into the preferences.
        // Any other outcome for this request resets the spinner to position 0 and shows a toast
        // asking for the SD card.
        if (requestCode == REQUEST_CODE_OPEN_DOCUMENT_TREE) {
            if (resultCode == Activity.RESULT_OK) {
                // Get Uri from Storage Access Framework.
                Uri treeUri = data.getData();

                if (StoragePrefs.isRemovableStorageUri(data.getData())) {
                    grantUriPermission(getPackageName(), treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // A persistable grant keeps read and write access to the tree after the app
                    // restarts, instead of only for this session.
                    getContentResolver().takePersistableUriPermission(treeUri,
                            (Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION));

                    // Persist access permissions.
                    prefs.edit().putString("storage_test_external_uri", treeUri.toString()).commit();
                    // commit writes synchronously; the URI and the flag are saved in two separate
                    // edits.
                    prefs.edit().putBoolean("storage_test_external_storage_permission", true).commit();
                    return;
                }
            }

            storageSpinner.setSelection(0);
            Toast.makeText(this, getString(R.string.please_select_only_sdcard), Toast.LENGTH_LONG).show();

        } else {
            Logger.i("failed");
        }
    }

    @Override
    public void onBackPressed() {
        // Moves up one level instead of leaving while currentDir has a parent and is not the
        // selected root; with root /storage/emulated/0 and currentDir /storage/emulated/0/DCIM,
        // one back lists the root and a second back closes the activity.
        if (currentDir != null) {
            File upDir = currentDir.getParentFile();
            if (upDir != null && !currentDir.getPath().equals(storageRoot)) {
                listFolders(upDir);
                return;
            }
        }
        super.onBackPressed();
    }

    /**
     * Runs when the SD card access dialog is cancelled and moves the spinner to another root.
     */
    private static class StorageCancelListener implements CancelListener {
        final StorageSpinnerListener spinnerListener;

        StorageCancelListener(StorageSpinnerListener spinnerListener) {
            this.spinnerListener = spinnerListener;
        }

        @Override
        public void onCancel() {
            // The loop keeps the last index whose root differs from getStorageRoot's value,
            // defaulting to 0; with roots [A, B, C] and that value B, cancelPosition ends at 2.
            String previousRoot = StorageUtils.getStorageRoot(spinnerListener.chooser);
            int cancelPosition = 0;
            for (int i = 0; i < spinnerListener.roots.length; i++) {
                if (!spinnerListener.roots[i].equals(previousRoot)) {
                    cancelPosition = i;
                }
            }
            // Selecting a different position fires onItemSelected again, which lists that root.
            spinnerListener.chooser.storageSpinner.setSelection(cancelPosition);
        }
    }

    /**
     * Spinner callback that switches storageRoot, lists its folders, and shows the SD card access
     * dialog when the root starts with the storage test root and no external storage permission
     * has been recorded.
     */
    private static class StorageSpinnerListener implements AdapterView.OnItemSelectedListener {
        final DirectoryChooserActivity chooser;
        final String[] roots;

        StorageSpinnerListener(DirectoryChooserActivity chooser, String[] roots) {
            this.chooser = chooser;
            this.roots = roots;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
            this.chooser.storageRoot = roots[pos];
            // The root is listed before the permission check, so its folders are already shown
            // behind any access dialog.
            chooser.listFolders(new File(this.chooser.storageRoot));
            if (StoragePrefs.hasStorageTestRoot() && this.chooser.storageRoot.startsWith(StoragePrefs.getStorageTestRoot())
                    && !StoragePrefs.hasExternalStoragePermission()) {
                StorageUtils.showSdCardAccessDialog(this.chooser, new StorageCancelListener(this));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_chooser_activity);

        Toolbar mToolbar = findViewById(R.id.my_awesome_toolbar);
        setSupportActionBar(mToolbar);

        setupActionBar(getSupportActionBar());

        // Roots come from a HashSet, so the spinner follows the set's iteration order, not a
        // sorted one; the spinner's initial selection of position 0 triggers the first listing.
        HashSet<String> roots = StorageUtils.getExternalRoots(this);
        final String[] externalRoots = new String[roots.size()];
        roots.toArray(externalRoots);

        storageSpinner = findViewById(R.id.spinner_storage);

        ArrayAdapter<String> storageSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, externalRoots);
        storageSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        storageSpinner.setAdapter(storageSpinnerAdapter);
        storageSpinner.setOnItemSelectedListener(new StorageSpinnerListener(this, externalRoots));
        noItemsText = findViewById(R.id.no_items);
        selectedFolderText = findViewById(R.id.selected_folder_text);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        directoryCreator = new DirectoryCreator();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.directory_chooser_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass result is ignored; every item returns true.
        super.onOptionsItemSelected(item);

        int id = item.getItemId();
        switch(id) {
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_create_folder:
                showCreateFolderDialog();
                break;
            case R.id.action_done:
                // Saves the shown folder's absolute path under "download_path" with a synchronous
                // commit, then closes.
                Logger.i("Selected path : " + currentDir.getAbsolutePath());

                prefs.edit().putString("download_path", currentDir.getAbsolutePath()).commit();

                finish();

                break;
            case R.id.action_show_hidden_folders:
                // Flips hideHidden, sets the menu title to the opposite action and relists
                // currentDir with the new filter.
                String title = "";
                if (hideHidden) {
                    hideHidden = false;
                    title = "Hide hidden folders";
                } else {
                    hideHidden = true;
                    title = "Show hidden folders";
                }
                item.setTitle(title);
                listFolders(currentDir);
                break;
        }
        return true;
    }

    /**
     * An inner class so row clicks can call the activity's listFolders; each bind installs a
     * listener that opens that row's folder.
     */
    private class FolderListAdapter extends RecyclerView.Adapter<FolderListAdapter.FolderViewHolder> {


        private ArrayList<FolderItem> items;
        private Activity context;

        public FolderListAdapter(Activity context, ArrayList<FolderItem> items) {
            this.context = context;
            this.items = items;
        }

        /**
         * Only swaps the reference; the caller must notify afterwards, as updateFolderList does.
         */
        public void setItems(ArrayList<FolderItem> items) {
            this.items = items;
        }

        @Override
        public void onBindViewHolder(FolderViewHolder holder, int position) {
            final FolderItem item = items.get(position);
            holder.titleText.setText(item.getName());
            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opening a folder rebuilds the list this adapter shows through listFolders.
                    listFolders(new File(item.getPath()));
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.directory_chooser_activity_items, parent, false);
            return new FolderViewHolder(view);
        }

        /**
         * Holds the row views; onBindViewHolder sets only the title text and the click listener.
         */
        class FolderViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout parentLayout;

            ImageView iconView;

            TextView titleText;

            public FolderViewHolder(View v) {
                super(v);
                parentLayout = v.findViewById(R.id.parent);
                iconView = v.findViewById(R.id.image_icon);
                titleText = v.findViewById(R.id.title_text);
            }
        }



    }
}
