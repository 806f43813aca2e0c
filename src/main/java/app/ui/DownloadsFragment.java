/*
 * Lists in-progress downloads from PRDownloader in a RecyclerView and lets the user pause, resume
 * or delete each one. refresh(true) rebuilds the list from the downloader's requests and notifies
 * the host activity, while refresh(false) only redraws; every bind asks the downloader for the
 * live status, so redrawing is enough to show a pause or resume. The fragment and its adapter
 * share one ArrayList, and onCreateView must run before refresh because refresh uses the views it
 * finds; onStart meets this by refreshing each time the fragment starts.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.PRDownloader;
import com.downloader.Status;
import com.downloader.request.DownloadRequest;
import com.orhanobut.logger.Logger;
import com.zalsafen.fbvideodownloader.R;
import com.zalsafen.fbvideodownloader.activity.DownloadsListActivity;
import com.zalsafen.fbvideodownloader.activity.MyApplication;

import java.util.ArrayList;
import java.util.List;

import app.data.DownloadHistory;
import app.model.DownloadItem;

public class DownloadsFragment extends Fragment {
    /**
     * Filled in place by refresh(true) and handed to the adapter by reference, so the adapter
     * always sees this same list.
     */
    private ArrayList<DownloadItem> downloads = new ArrayList<>();
    private RecyclerView recyclerView;
    private DownloadsAdapter adapter;
    DownloadsListActivity activity;
    /**
     * Created lazily on the first confirmed delete.
     */
    DownloadHistory history;
    private TextView emptyView;

    /**
     * firstTime=true reloads from the downloader and calls updateTabTitles; false keeps the
     * current items and only rebinds them.
     */
    public void refresh(boolean firstTime) {
        if (firstTime) {
            downloads.clear();
            List<DownloadRequest> downloadRequests = PRDownloader.getDownloads();
            if (downloadRequests != null) {
                Logger.i("downloadRequests :: " + downloadRequests.size());
                for (DownloadRequest request : downloadRequests) {
                    // Keeps paused, running, queued and cancelled requests; any other status,
                    // completed included, is left out of this list.
                    if (request.getStatus() == Status.PAUSED || request.getStatus() == Status.RUNNING || request.getStatus() == Status.QUEUED || request.getStatus() == Status.CANCELLED) {
                        DownloadItem download = new DownloadItem();
                        download.setId(request.getDownloadId());
                        download.setDirPath(request.getDirPath());
                        download.setFileName(request.getFileName());
                        download.setUrl(request.getUrl());
                        downloads.add(download);
                    }
                }
            }
            activity.updateTabTitles();
        }
        // An empty list shows the empty view and hides the RecyclerView; otherwise the adapter is
        // created once and afterwards only notified.
        if (downloads != null && downloads.size() > 0) {
            if (adapter == null) {
                adapter = new DownloadsAdapter(downloads);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.setDownloads(downloads);
                adapter.notifyDataSetChanged();
            }
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

    }

    /**
     * Counts the filtered list, so it is 0 before the first refresh(true) and leaves out completed
     * downloads.
     */
    public int getDownloadCount() {
        return downloads.size();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException unless the host is DownloadsListActivity, which refresh and
        // the adapter rely on.
        activity = (DownloadsListActivity) getActivity();
        View view = inflater.inflate(R.layout.downloads_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        emptyView = view.findViewById(R.id.no_items);
        // Hidden until refresh decides which of the two views to show.
        emptyView.setVisibility(View.GONE);
        return view;
    }

    public void onStart() {
        super.onStart();
        // The list is rebuilt from the downloader whenever the fragment starts again.
        refresh(true);
    }

    class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.DownloadViewHolder> {
        private ArrayList<DownloadItem> downloads;

        public DownloadsAdapter(ArrayList<DownloadItem> downloads) {
            this.downloads = downloads;
        }

        public void onBindViewHolder(final DownloadsAdapter.DownloadViewHolder viewHolder, int position) {
            final DownloadItem download = downloads.get(position);
            viewHolder.title.setText(download.getFileName());

            // Status is read live rather than stored in DownloadItem, so the row reflects a pause
            // or resume after any rebind.
            Status status = PRDownloader.getStatus(download.getId());
            switch (status) {
                // Unknown rows get no button and no progress binding.
                case UNKNOWN:
                    viewHolder.statusText.setText("Unknown");
                    viewHolder.toggleButton.setVisibility(View.GONE);
                    break;
                case QUEUED:
                    viewHolder.statusText.setText("Queued");
                    viewHolder.toggleButton.setVisibility(View.GONE);
                    // Queued, running, paused, completed and cancelled rows all pass the id,
                    // progress bar and size text to MyApplication.bindDownloadProgress together
                    // with this fragment.
                    MyApplication.bindDownloadProgress(activity, DownloadsFragment.this, download.getId(), viewHolder.progressBar, viewHolder.size);
                    break;
                case RUNNING:
                    viewHolder.statusText.setText("Downloading");
                    viewHolder.toggleButton.setVisibility(View.VISIBLE);
                    viewHolder.toggleButton.setImageResource(R.drawable.ic_download_pause);
                    // The tag records which action the button performs; the click handler reads it
                    // back instead of querying the status again.
                    viewHolder.toggleButton.setTag("running");
                    MyApplication.bindDownloadProgress(activity, DownloadsFragment.this, download.getId(), viewHolder.progressBar, viewHolder.size);
                    break;
                case PAUSED:
                    viewHolder.statusText.setText("Paused");
                    viewHolder.toggleButton.setVisibility(View.VISIBLE);
                    viewHolder.toggleButton.setImageResource(R.drawable.ic_download_start);
                    viewHolder.toggleButton.setTag("paused");
                    MyApplication.bindDownloadProgress(activity, DownloadsFragment.this, download.getId(), viewHolder.progressBar, viewHolder.size);
                    break;
                case COMPLETED:
                    viewHolder.statusText.setText("Completed");
                    viewHolder.toggleButton.setVisibility(View.GONE);
                    MyApplication.bindDownloadProgress(activity, DownloadsFragment.this, download.getId(), viewHolder.progressBar, viewHolder.size);
                    break;
                case CANCELLED:
                    viewHolder.statusText.setText("Cancelled");
                    viewHolder.toggleButton.setVisibility(View.GONE);
                    MyApplication.bindDownloadProgress(activity, DownloadsFragment.this, download.getId(), viewHolder.progressBar, viewHolder.size);
                    break;
            }
            viewHolder.toggleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A null tag skips the click; running pauses, any other tag resumes, then
                    // refresh(false) rebinds so the icon follows the new status.
                    if (v.getTag() != null) {
                        if (v.getTag().toString().equals("running")) {
                            PRDownloader.pause(download.getId());
                        } else {
                            PRDownloader.resume(download.getId());
                        }
                        refresh(false);
                    }

                }
            });
            // Set on every bind with the current item, so a recycled row deletes the download it
            // now shows.
            viewHolder.deleteButton.setOnClickListener(new DeleteClickListener(this, download));
        }

        /**
         * Replaces the reference only; the caller must then call notifyDataSetChanged.
         */
        public void setDownloads(ArrayList<DownloadItem> downloads) {
            this.downloads = downloads;
        }

        public int getItemCount() {
            return downloads.size();
        }

        public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches rows itself.
            View view = LayoutInflater.from(activity).inflate(R.layout.downloading_fragment_items, parent, false);
            return new DownloadViewHolder(view);
        }

        /**
         * Asks for confirmation before deleting; No just dismisses.
         */
        class DeleteClickListener implements View.OnClickListener {
            final DownloadsAdapter adapter;
            final DownloadItem download;

            DeleteClickListener(DownloadsAdapter adapter, DownloadItem download) {
                this.adapter = adapter;
                this.download = download;
            }

            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DownloadsFragment.this.activity);
                builder.setTitle("Confirm");
                builder.setMessage("Do you really want to delete this download?");
                builder.setPositiveButton("Yes", new ConfirmDeleteListener(this));
                builder.setNegativeButton("No", null);
                builder.create().show();
            }

            class ConfirmDeleteListener implements DialogInterface.OnClickListener {
                final DeleteClickListener listener;

                ConfirmDeleteListener(DeleteClickListener listener) {
                    this.listener = listener;
                }

                public void onClick(DialogInterface dialog, int which) {
                    // Cancels the download, removes its history entry by URL, then rebuilds the
                    // whole list from the downloader.
                    PRDownloader.cancel(listener.download.getId());
                    if (history == null) {
                        history = new DownloadHistory(activity);
                    }
                    history.deleteByUrl(listener.download.getUrl());
                    refresh(true);
                }
            }
        }

        /**
         * Looks up all row views once per inflated item layout.
         */
        class DownloadViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView size;
            TextView statusText;
            ImageView toggleButton;
            ProgressBar progressBar;
            ImageView deleteButton;

            public DownloadViewHolder(View view) {
                super(view);
                title = view.findViewById(R.id.title_text);
                progressBar = view.findViewById(R.id.download_progressbar);
                size = view.findViewById(R.id.size_text);
                statusText = view.findViewById(R.id.status_text);
                toggleButton = view.findViewById(R.id.start_download);
                deleteButton = view.findViewById(R.id.delete_download);
            }
        }
    }
}
