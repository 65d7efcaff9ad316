package studio.galtalin.ycmpro.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import studio.galtalin.ycmpro.R;
import studio.galtalin.ycmpro.model.entity.Channel;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

/**
 * Rows of the stored channels. The filter keys "all", "live" and "dead" pick rows from
 * sourceItems by isError().
 */
public class ChannelAdapter extends BaseAdapter<Channel> implements Filterable {

    private Context context;
    private OnItemActionListener actionListener;
    private Filter filter;

    public ChannelAdapter(Context context, OnItemClickListener listener, OnItemActionListener actionListener) {
        super(listener);
        this.context = context;
        this.actionListener = actionListener;
    }

    @Override
    protected BaseViewHolder<Channel> createViewHolder(View itemView, int viewType) {
        return new ChannelViewHolder(itemView);
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        return R.layout.item_channel;
    }

    @Override
    boolean canRemoveItem(int position) {
        return true;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    String key = String.valueOf(constraint);
                    List<Channel> result = new ArrayList<>();
                    if (sourceItems != null) {
                        for (Channel channel : sourceItems) {
                            if ("all".equals(key)
                                    || ("live".equals(key) && !channel.isError())
                                    || ("dead".equals(key) && channel.isError())) {
                                result.add(channel);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    items = (List<Channel>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    /**
     * A missing delta reads as +0.
     */
    private static String formatDelta(BigInteger delta) {
        if (delta == null) delta = BigInteger.ZERO;
        return (delta.signum() < 0 ? "-" : "+") + ChannelUtils.formatCount(delta.abs());
    }

    private class ChannelViewHolder extends BaseViewHolder<Channel> {

        ImageView thumbnail;
        TextView titleText;
        TextView statusText;
        TextView subscriberText;
        TextView subscriberDeltaText;
        TextView viewText;
        TextView viewDeltaText;
        View removeButton;

        ChannelViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initViews() {
            thumbnail = (ImageView) itemView.findViewById(R.id.channel_thumbnail);
            titleText = (TextView) itemView.findViewById(R.id.channel_title);
            statusText = (TextView) itemView.findViewById(R.id.channel_status);
            subscriberText = (TextView) itemView.findViewById(R.id.channel_subscribers);
            subscriberDeltaText = (TextView) itemView.findViewById(R.id.channel_subscriber_delta);
            viewText = (TextView) itemView.findViewById(R.id.channel_views);
            viewDeltaText = (TextView) itemView.findViewById(R.id.channel_view_delta);
            removeButton = itemView.findViewById(R.id.channel_remove);
        }

        @Override
        protected void bind(Channel item, int position) {
            ChannelInfo channel = (ChannelInfo) item;
            String url = channel.getThumbnailUrl();
            Picasso.with(context)
                    .load(TextUtils.isEmpty(url) ? null : url)
                    .error(R.drawable.error_image)
                    .into(thumbnail);
            titleText.setText(channel.getTitle());
            statusText.setText(channel.getStatus());
            subscriberText.setText(ChannelUtils.formatCount(channel.getSubscriberCount()));
            subscriberDeltaText.setText(formatDelta(channel.getSubscriberDelta()));
            viewText.setText(ChannelUtils.formatCount(channel.getViewCount()));
            viewDeltaText.setText(formatDelta(channel.getViewDelta()));
            removeButton.setVisibility(canRemoveItem(position) ? View.VISIBLE : View.GONE);
            removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int current = getAdapterPosition();
                    if (current != -1) {
                        actionListener.onItemRemove(current);
                    }
                }
            });
        }
    }
}
