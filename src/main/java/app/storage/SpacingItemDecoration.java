/*
 * Pads each RecyclerView item by a fixed spacing on every side, doubling the gap below it.
 */
package app.storage;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    public void getItemOffsets(Rect outRect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        // Spacing 8 gives 8 left, right and top and 16 below, so stacked items sit 24 apart.
        outRect.bottom = spacing * 2;
        outRect.top = spacing;
    }
}
