/*
 * Shows a video's comments in a RecyclerView: each row is inflated from item_comment, its five
 * views are looked up once in CommentViewHolder, and onBindViewHolder fills them from the Comment
 * at that position. The list and Context given to the constructor serve every row, and setItems
 * swaps the list and redraws them all.
 */
package studio.galtalin.ycmpro.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import studio.galtalin.ycmpro.R;
import studio.galtalin.ycmpro.model.entity.Comment;
import studio.galtalin.ycmpro.util.ChannelUtils;

/**
 * Rows of a video's comments. The adapter shows the list object it was given, so a caller that
 * appends to that list only needs notifyDataSetChanged.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {

    /**
     * May be null, which getItemCount reports as zero rows, so onBindViewHolder is then never
     * asked for an item.
     */
    private List<Comment> items;
    private Context context;

    public CommentAdapter(List<Comment> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Replaces the whole list reference and rebinds every row; no per-item change is reported.
     */
    public void setItems(List<Comment> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent still
        // supplies the layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false);
        return new CommentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommentViewHolder holder, int position) {
        Comment comment = items.get(position);
        String url = comment.getAuthorImageUrl();
        // An empty URL is sent as null because Picasso rejects an empty path; the error drawable
        // only covers URLs that fail to load.
        Picasso.with(context)
                .load(TextUtils.isEmpty(url) ? null : url)
                .error(R.drawable.error_image)
                .into(holder.authorImage);
        holder.authorText.setText(comment.getAuthorName());
        holder.commentText.setText(comment.getText());
        holder.likeText.setText(ChannelUtils.formatCount(comment.getLikeCount()));
        holder.dateText.setText(comment.getPublishedAt());
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    static class CommentViewHolder extends RecyclerView.ViewHolder {

        ImageView authorImage;
        TextView authorText;
        TextView commentText;
        TextView likeText;
        TextView dateText;

        /**
         * Each view is looked up once here, so binding a reused row does no further searches.
         */
        CommentViewHolder(View itemView) {
            super(itemView);
            authorImage = (ImageView) itemView.findViewById(R.id.comment_author_image);
            authorText = (TextView) itemView.findViewById(R.id.comment_author);
            commentText = (TextView) itemView.findViewById(R.id.comment_text);
            likeText = (TextView) itemView.findViewById(R.id.comment_likes);
            dateText = (TextView) itemView.findViewById(R.id.comment_date);
        }
    }
}
