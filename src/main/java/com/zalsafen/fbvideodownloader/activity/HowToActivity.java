/*
 * Shows a fixed three-step usage guide as a vertical RecyclerView list, each row with a title,
 * text and picture. onCreate fills the steps list and hands that same list to the adapter, which
 * inflates one row layout per visible item and binds the step at each position.
 */
package com.zalsafen.fbvideodownloader.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsafen.fbvideodownloader.R;

import java.util.ArrayList;

public class HowToActivity extends BaseActivity {
    private RecyclerView recyclerView;
    /**
     * Filled once in onCreate; the adapter keeps a reference to this same list rather than its own
     * copy.
     */
    private ArrayList<HowToStep> steps = new ArrayList<HowToStep>();

    public void gotItClicked(View view) {
        // Uses the normal back behaviour, so the guide closes and the previous screen returns.
        onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.how_to_activity);
        setSupportActionBar(findViewById(R.id.my_awesome_toolbar));
        setupActionBar(getSupportActionBar());
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        getSupportActionBar().setTitle("How to use?");
        // Adding order sets the display order, since list index and adapter position are the same.
        steps.add(new HowToStep("Step 1:", "Go to your Facebook account, and click the three dot button.", R.drawable.help1));
        steps.add(new HowToStep("Step 2:", "Click the \"Copy Link\" to copy the download URL.", R.drawable.help2));
        steps.add(new HowToStep("Step 3:", "Open this App, Paste your copied URL, then click DOWNLOAD.", R.drawable.help3));
        recyclerView.setAdapter(new HowToAdapter(steps));
    }

    class HowToStep {
        private String title;
        private String description;
        private int imageRes;

        public HowToStep(String title, String description, int imageRes) {
            this.title = title;
            this.description = description;
            this.imageRes = imageRes;
        }

        public String getDescription() {
            return description;
        }

        public int getImageRes() {
            return imageRes;
        }

        public String getTitle() {
            return title;
        }
    }

    private class HowToAdapter extends RecyclerView.Adapter<HowToAdapter.StepViewHolder> {
        private ArrayList<HowToStep> steps;

        public HowToAdapter(ArrayList<HowToStep> steps) {
            this.steps = steps;
        }

        @Override
        public void onBindViewHolder(StepViewHolder holder, int position) {
            // Position maps directly to the list index, so it must stay below getItemCount, which
            // is the list size.
            HowToStep step = steps.get(position);
            holder.title.setText(step.getTitle());
            holder.message.setText(step.getDescription());
            holder.icon.setImageResource(step.getImageRes());
        }

        @Override
        public int getItemCount() {
            return steps.size();
        }

        @Override
        public StepViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Passing the parent with attach=false gives the row the parent's layout params, while
            // RecyclerView does the attaching itself.
            View view = LayoutInflater.from(HowToActivity.this).inflate(R.layout.how_to_activity_items, parent, false);
            return new StepViewHolder(view);
        }

        /**
         * Looks the three views up once when a row is inflated, so rebinding a recycled row only
         * sets new content.
         */
        class StepViewHolder extends RecyclerView.ViewHolder {
            ImageView icon;
            TextView title;
            TextView message;

            public StepViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.image_icon);
                title = itemView.findViewById(R.id.title_text);
                message = itemView.findViewById(R.id.message_text);
            }
        }

    }
}
