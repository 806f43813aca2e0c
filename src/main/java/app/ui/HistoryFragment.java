/*
 * Lists finished downloads and opens a player for the one tapped. refresh reads every row of the
 * host activity's download history, keeps those whose downloader status is not queued, running or
 * paused, and has the adapter redraw from that list; onStart calls it each time the fragment
 * starts. Each bound row finds its file through locate, trying the recorded folder first and the
 * saved download folder second. The host must be a DownloadsListActivity, whose downloadHistory
 * and prefs this code reads.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.PRDownloader;
import com.downloader.Status;
import com.zalsafen.fbvideodownloader.R;
import com.zalsafen.fbvideodownloader.activity.DownloadsListActivity;
import com.zalsafen.fbvideodownloader.activity.VideoPlayerActivity;

import java.io.File;
import java.util.ArrayList;

import app.model.DownloadItem;

/**
 * The Finished tab: downloads of the history that the downloader no longer has queued, running or
 * paused. Tapping one plays it.
 */
public class HistoryFragment extends Fragment {
    /**
     * Shared by refresh, which rebuilds it, and the adapter, which reads its rows and count from
     * it.
     */
    private ArrayList<DownloadItem> finished = new ArrayList<>();
    private DownloadsListActivity activity;
    private RecyclerView recyclerView;
    private TextView emptyView;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast holds only inside a DownloadsListActivity; any other host throws
        // ClassCastException here.
        activity = (DownloadsListActivity) getActivity();
        View view = inflater.inflate(R.layout.downloads_fragment, container, false);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new HistoryAdapter());
        emptyView = view.findViewById(R.id.no_items);
        return view;
    }

    public void onStart() {
        super.onStart();
        refresh();
    }

    /**
     * Re-reads the history, shows the list or the empty text, and updates the tab titles.
     */
    public void refresh() {
        finished.clear();
        for (DownloadItem item : activity.downloadHistory.getAll()) {
            Status status = PRDownloader.getStatus(item.getId());
            // Any other status, COMPLETED for one, counts as finished.
            if (status != Status.QUEUED && status != Status.RUNNING && status != Status.PAUSED) {
                finished.add(item);
            }
        }
        // The adapter reads finished directly, so the redraw must come after the rebuild.
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.setVisibility(finished.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(finished.isEmpty() ? View.VISIBLE : View.GONE);
        // Called last, once finished holds the count that getHistoryCount reports.
        activity.updateTabTitles();
    }

    public int getHistoryCount() {
        return finished.size();
    }

    /**
     * Where the file is now: the chosen download folder once it was moved there, else where it
     * was downloaded.
     */
    private File locate(DownloadItem item) {
        // Example: a file recorded under the default folder but since moved to the chosen one no
        // longer exists at its first path, so the second is built; that second File is returned
        // even if it does not exist either.
        File file = new File(item.getDirPath(), item.getFileName());
        if (!file.exists()) {
            file = new File(activity.prefs.getString("download_path", ""), item.getFileName());
        }
        return file;
    }

    /**
     * Rows of the file name and its path, reusing the how-to screen's row layout.
     */
    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HistoryViewHolder(LayoutInflater.from(activity).inflate(R.layout.how_to_activity_items, parent, false));
        }

        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            // Resolved at bind time, so a row shows where the file is when it comes into view, not
            // when refresh ran.
            final File file = locate(finished.get(position));
            holder.title.setText(file.getName());
            holder.path.setText(file.getParent());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent(activity, VideoPlayerActivity.class);
                    // The player receives the file's absolute path as the path extra.
                    intent.putExtra("path", file.getAbsolutePath());
                    startActivity(intent);
                }
            });
        }

        public int getItemCount() {
            return finished.size();
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView title;
            TextView path;

            HistoryViewHolder(View view) {
                super(view);
                // title_text takes the file name and message_text the folder it sits in.
                title = view.findViewById(R.id.title_text);
                path = view.findViewById(R.id.message_text);
            }
        }
    }
}
