/*
 * Callbacks a row uses to hand its actions back to the screen: showing tags, opening details,
 * choosing an option, and removing or moving the row at a position.
 */
package studio.galtalin.ycmpro.view;

import java.util.List;

import studio.galtalin.ycmpro.data.model.VideoItem;

/**
 * Actions started from inside a list row.
 */
public interface OnItemActionListener {
    void onShowTagsClicked(String thumbnailUrl, String title, List<String> tags);

    void onMoreDetailClicked(VideoItem video);

    void onOptionsSelected(String name, String[] options, int position);

    void onItemRemove(int position);

    void onItemMove(int position);
}
