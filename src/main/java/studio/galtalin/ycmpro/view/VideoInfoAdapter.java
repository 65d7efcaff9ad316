/*
 * Shows a list of video rows. Each row has a thumbnail, counts, the upload date, the network name,
 * a monetization icon tinted by whether ads are enabled, and a badge for new videos. The adapter
 * keeps two lists it inherits from BaseAdapter: items for the rows on screen and sourceItems as a
 * backing copy. setItems, addItem, addItems and removeItem change both lists and then notify the
 * view. Every view type uses the same holder and layout. Tapping a row's options icon opens a
 * popup whose two entries pass the video to the OnItemActionListener and then close the popup.
 */
package studio.galtalin.ycmpro.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import studio.galtalin.ycmpro.R;
import studio.galtalin.ycmpro.data.model.ListItem;
import studio.galtalin.ycmpro.data.model.VideoItem;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.util.DrawableUtils;

public class VideoInfoAdapter extends BaseAdapter<ListItem> {

    /**
     * Used only to get the LayoutInflater that builds the options popup.
     */
    Context context;
    int pendingCount = 0;

    /**
     * Holds the most recently opened options popup, so dismissPopup can only reach the latest one.
     */
    private PopupWindow popupWindow;
    OnItemActionListener optionListener;

    /**
     * The click listener goes to BaseAdapter, while actionListener is kept for the two popup
     * entries.
     */
    public VideoInfoAdapter(Context context, OnItemClickListener listener, OnItemActionListener actionListener) {
        super(listener);
        this.context = context;
        optionListener = actionListener;
    }

    @Override
    public int getItemViewType(int position) {
        // The row's own type value becomes the view type that is passed on to createViewHolder and
        // getItemLayoutId.
        return items.get(position).getType();
    }

    @Override
    protected BaseViewHolder<ListItem> createViewHolder(View itemView, int viewType) {
        if (viewType == 0) {
            return new VideoInfoViewHolder(itemView);
        } else {
            return new VideoInfoViewHolder(itemView);
        }
    }

    @Override
    protected int getItemLayoutId(int viewType) {
        // One layout serves every view type, so every holder finds the same view ids during
        // initViews.
        return R.layout.video_info_layout;
    }

    @Override
    boolean canRemoveItem(int position) {
        // Returns false for every position, so no row counts as removable.
        return false;
    }

    @Override
    public void setItems(List<? extends ListItem> newItems) {
        // With a null or empty list, both lists are cleared. If sourceItems is still null,
        // execution falls through to the else branch, which takes a null list as an empty one.
        if ((newItems == null || newItems.isEmpty()) && sourceItems != null) {
            // The size is read before clearing, so the removal range covers every row that was on
            // screen.
            int size = sourceItems.size();
            items.clear();
            sourceItems.clear();
            notifyItemRangeRemoved(0, size);
        } else {
            if (newItems == null)
                newItems = new ArrayList<>();
            // A list created here starts as a copy of newItems but is cleared below and refilled,
            // so it ends with the same contents as an existing list would.
            if (sourceItems == null)
                sourceItems = new ArrayList<>(newItems);

            if (items == null)
                items = new ArrayList<>();

            // Both lists are emptied before the copy, so afterwards they hold exactly newItems and
            // nothing from earlier calls.
            items.clear();
            sourceItems.clear();

            notifyDataSetChanged();

            for (int i = 0; i < newItems.size(); i++) {
                items.add(newItems.get(i));
            }

            // sourceItems receives the same elements in the same order as items, so both lists
            // match after the call.
            sourceItems.addAll(newItems);

            notifyDataSetChanged();
        }
    }

    @Override
    public void addItem(ListItem item) {

        // A null item is dropped without any notification.
        if (item == null) return;

        // Both lists are created lazily, so adding works even before setItems has ever run.
        if (sourceItems == null) {
            sourceItems = new ArrayList<>();
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        sourceItems.add(item);
        // The notified index is the position in items before the append. With 3 rows shown, the
        // new item sits at index 3 and notifyItemRangeInserted(3, 1) is called.
        int oldIndex = items.size();
        items.add(item);
        notifyItemRangeInserted(oldIndex, 1);
    }

    @Override
    public void addItems(List<? extends ListItem> newItems) {
        // A null list is ignored. An empty list still reaches notifyDataSetChanged().
        if (newItems == null) return;

        if (sourceItems == null) {
            sourceItems = new ArrayList<>();
        }

        if (items == null) {
            items = new ArrayList<>();
        }

        // The new rows are appended to both lists in the same order; with 2 rows present and 3
        // added, both lists end with 5.
        sourceItems.addAll(newItems);
        for (int i = 0; i < newItems.size(); i++) {
            items.add(newItems.get(i));
        }
        notifyDataSetChanged();
    }

    public void dismissPopup() {
        // Does nothing when no popup has been opened yet or the last one is already closed.
        if (popupWindow != null && popupWindow.isShowing())
            popupWindow.dismiss();
    }


    @Override
    public void removeItem(int position) {
        // With no backing list there is nothing to remove. Otherwise position indexes sourceItems,
        // and an index outside it makes List.remove throw.
        if (sourceItems == null) return;
        sourceItems.remove(position);

        // items is rebuilt from sourceItems, so the two lists match again before the full refresh.
        items.clear();
        for (int i = 0; i < sourceItems.size(); i++) {
            items.add(sourceItems.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Being an inner class, the holder reaches the adapter's context, popupWindow and
     * optionListener directly.
     */
    private class VideoInfoViewHolder extends BaseViewHolder<ListItem> {

        ImageView thumbnail;
        TextView lengthText;
        TextView nameText;
        TextView viewsText;
        TextView likeText;
        TextView dislikeText;
        TextView uploadDateText;
        TextView commentText;
        TextView networkText;
        ImageView newBadge;
        ImageView monetizationIcon;
        ImageView optionsButton;

        public VideoInfoViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void initViews() {
            super.initViews();

            thumbnail = (ImageView) itemView.findViewById(R.id.video_thumbnail);
            lengthText = (TextView) itemView.findViewById(R.id.video_length);
            nameText = (TextView) itemView.findViewById(R.id.video_name);
            viewsText = (TextView) itemView.findViewById(R.id.video_total_views);
            commentText = (TextView) itemView.findViewById(R.id.video_comment);
            likeText = (TextView) itemView.findViewById(R.id.video_like);
            dislikeText = (TextView) itemView.findViewById(R.id.video_dislike);
            monetizationIcon = (ImageView) itemView.findViewById(R.id.video_monetization);
            uploadDateText = (TextView) itemView.findViewById(R.id.video_upload_date);
            networkText = (TextView) itemView.findViewById(R.id.video_network);
            newBadge = (ImageView) itemView.findViewById(R.id.ivIsNew);
            optionsButton = itemView.findViewById(R.id.ivVideoOptions);


        }

        @Override
        protected void bind(final ListItem listItem, int position) {
            // A row that is not a VideoItem is left untouched, and super.bind is not called for
            // it.
            if (!(listItem instanceof VideoItem)) return;

            final VideoItem video = (VideoItem) listItem;

            super.bind(listItem, position);
            nameText.setText(String.valueOf(video.getTitle()));

            // Picasso loads the thumbnail into the view asynchronously and shows error_image if
            // the load fails.
            Picasso.with(itemView.getContext())
                    .load(video.getThumbnailUrl())
                    .error(R.drawable.error_image)
                    .into(thumbnail);

            // Each raw count passes through ChannelUtils.formatCount before it is displayed.
            viewsText.setText(ChannelUtils.formatCount(video.getViewCount()));
            likeText.setText(ChannelUtils.formatCount(video.getLikeCount()));
            dislikeText.setText(ChannelUtils.formatCount(video.getDislikeCount()));
            lengthText.setText(video.getDuration());
            commentText.setText(ChannelUtils.formatCount(video.getCommentCount()));
            uploadDateText.setText(video.getUploadDate());
            // A null or empty network name is shown as "None".
            networkText.setText(android.text.TextUtils.isEmpty(video.getNetworkName()) ? "None" : video.getNetworkName());

            // monetized videos get a green icon, others a gray one
            int color = video.isEnableAds() ? R.color.green_4CAF50 : R.color.gray_757575;
            Drawable drawable = DrawableUtils.getTintedDrawable(itemView.getContext(), R.drawable.ic_monetization, color);
            monetizationIcon.setImageDrawable(drawable);
            // GONE rather than INVISIBLE, so a hidden badge takes no space in the row.
            newBadge.setVisibility(video.isNew() ? View.VISIBLE : View.GONE);
            // The listener is replaced on every bind, so a recycled holder's popup always acts on
            // the video it currently shows, captured in the final variable video.
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = layoutInflater.inflate(R.layout.option_popup_video, null);
                    // Each tap inflates a new popup and stores it in the adapter field, replacing
                    // the reference to any earlier one.
                    popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                    LinearLayout showTags = popupView.findViewById(R.id.show_tags);
                    LinearLayout moreDetail = popupView.findViewById(R.id.more_detail);

                    showTags.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Passes the thumbnail URL, title and tags to the action listener,
                            // then closes the popup.
                            optionListener.onShowTagsClicked(video.getThumbnailUrl(), video.getTitle(), video.getTags());
                            popupWindow.dismiss();
                        }
                    });

                    moreDetail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The whole VideoItem is handed over, not just selected fields.
                            optionListener.onMoreDetailClicked(video);
                            popupWindow.dismiss();
                        }
                    });

                    // Outside touchability is set together with a background drawable, so a touch
                    // outside the popup closes it.
                    popupWindow.setOutsideTouchable(true);
                    popupWindow.setTouchable(true);
                    popupWindow.setBackgroundDrawable(new BitmapDrawable());

                    // setElevation needs API 21, so older devices skip the elevation and use the
                    // plain showAsDropDown. Either way the popup opens just below the options
                    // icon.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        popupWindow.setElevation(5.0f);
                        popupWindow.showAsDropDown(view, 0, 0, Gravity.LEFT);
                    } else {
                        popupWindow.showAsDropDown(view, 0, 0);
                    }
                }
            });

        }
    }
}
