/*
 * Adds a fixed gap of the given pixel count under each list row.
 */
package studio.galtalin.ycmpro.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves spacePx pixels below every row.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public SpaceItemDecoration(int spacePx) {
        this.space = spacePx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so the last row gets the gap too and the other sides stay
        // at zero.
        outRect.bottom = space;
    }
}
