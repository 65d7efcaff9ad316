/*
 * Shows channel search results as list rows by filling in BaseAdapter's hooks: one row layout for
 * every view type, a SearchViewHolder per row, and no removable rows. The click listener is passed
 * straight on to BaseAdapter.
 */
package studio.galtalin.ycmpro.view;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import studio.galtalin.ycmpro.R;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

/**
 * Rows of channel search results.
 */
public class ChannelSearchAdapter extends BaseAdapter<ChannelInfo> {

    public ChannelSearchAdapter(OnItemClickListener listener) {
        super(listener);
    }

    @Override
    protected BaseViewHolder<ChannelInfo> createViewHolder(View itemView, int viewType) {
        return new SearchViewHolder(itemView);
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.item_channel_search;
    }

    /**
     * Answers false for every position, so no search row is treated as removable.
     */
    @Override
    boolean canRemoveItem(int position) {
        return false;
    }

    private static class SearchViewHolder extends BaseViewHolder<ChannelInfo> {

        ImageView thumbnail;
        TextView titleText;
        TextView subscriberText;

        SearchViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initViews() {
            // bind writes to these three fields, so they must hold the views of
            // item_channel_search found here.
            thumbnail = (ImageView) itemView.findViewById(R.id.channel_thumbnail);
            titleText = (TextView) itemView.findViewById(R.id.channel_title);
            subscriberText = (TextView) itemView.findViewById(R.id.channel_subscribers);
        }

        @Override
        protected void bind(ChannelInfo channel, int position) {
            // Picasso throws on an empty path string, so an empty URL is passed as null instead,
            // which cancels any earlier load into this reused row. error_image appears only when a
            // real URL fails to load.
            String url = channel.getThumbnailUrl();
            Picasso.with(itemView.getContext())
                    .load(TextUtils.isEmpty(url) ? null : url)
                    .error(R.drawable.error_image)
                    .into(thumbnail);
            titleText.setText(channel.getTitle());
            subscriberText.setText(ChannelUtils.formatCount(channel.getSubscriberCount()));
        }
    }
}
