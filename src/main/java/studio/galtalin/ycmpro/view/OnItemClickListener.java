package studio.galtalin.ycmpro.view;

import android.view.View;

/**
 * Receives a tap on a list row together with the item bound to it.
 */
public interface OnItemClickListener {
    void onItemClick(View v, Object data);
}
