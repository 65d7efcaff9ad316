/*
 * Shows one channel's videos in a list that loads more pages as the user scrolls. onCreate reads
 * the channel id from the arguments, onViewCreated sends the first request, and the scroll
 * listener asks for each next page with the token saved from the previous response. The loading
 * flag is shared by the scroll listener and the callback. It chooses between the full progress
 * display with a fresh adapter and the inline progress bar with appended items. Item clicks, long
 * clicks and back presses go to the ChannelDetailListener, and the tags action opens a dialog
 * whose tags can be copied as one comma-separated string.
 */
package studio.galtalin.ycmpro;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

import studio.galtalin.ycmpro.data.model.VideoItem;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.util.Logger;
import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.PageInfo;
import studio.galtalin.ycmpro.youtube.api.VideoRepository;
import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;
import studio.galtalin.ycmpro.view.EndlessScrollListener;
import studio.galtalin.ycmpro.view.OnItemActionListener;
import studio.galtalin.ycmpro.view.OnItemClickListener;
import studio.galtalin.ycmpro.view.VideoInfoAdapter;

public class ChannelDetailFragment extends BaseFragment implements Toggleable, OnItemClickListener, OnItemActionListener {

    private ChannelDetailListener listener;
    protected View rootView;
    private TextView emptyText;
    protected RecyclerView videoList;
    private ProgressBar progressBar;
    private String channelId;
    /**
     * False for the first page and set true by the first scroll load that has a token. Only
     * onViewCreated sets it back to false, so once it is true every later response takes the
     * append path.
     */
    private boolean loading;
    /**
     * Token for the next page, taken from each successful response; null means no further page,
     * and the scroll listener then only shows the end-of-list toast.
     */
    private String nextPageToken;
    private VideoInfoAdapter adapter;
    private List<VideoItem> videos;


    /**
     * Every request this fragment makes uses this one callback, and each branch reads loading to
     * tell a first page from an appended one.
     */
    Callback<List<ChannelError>> callback = new Callback<List<ChannelError>>() {

        @Override
        public void onStart() {
            if (loading) {
                progressBar.setVisibility(View.VISIBLE);
            } else {
                showProgress(getContext().getString(R.string.searching), false);
            }
        }

        @Override
        public void onSuccess(List<ChannelError> videos, PageInfo pageInfo) {
            // Saved before the items are shown so that the next scroll load asks for the page
            // after this one.
            nextPageToken = pageInfo.getNextPageToken();
            if (loading) {
                progressBar.setVisibility(View.GONE);
            } else {
                hideProgress();
            }
            showVideos(videos);
        }

        @Override
        public void onError(String errorMsg) {
            if (loading) {
                progressBar.setVisibility(View.GONE);
            } else {
                hideProgress();
            }

            // String.valueOf turns a null message into the text "null" instead of failing.
            Toast.makeText(getActivity(), String.valueOf(errorMsg), Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onChannelError(ChannelError error) {

        }

        @Override
        public void onChannelInfo(ChannelInfo channel) {

        }
    };


    /**
     * Copies only this response's items into videos. A null list changes nothing, not even the
     * empty text, and neither does a later page.
     */
    private void showVideos(List<ChannelError> items) {
        if (items != null) {
            if (!loading)
                emptyText.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
            videos = new ArrayList<>();
            for (ChannelError item : items) {
                videos.add(item);
            }
            if (!loading) {
                // The first page builds a new adapter and sets it on the list, replacing any
                // earlier one; onBackPressed later asks this same adapter to dismiss its popup.
                adapter = new VideoInfoAdapter(getContext(), this, this);
                adapter.setItems(videos);

                videoList.setAdapter(adapter);
            } else {
                // Later pages are appended to the adapter already on the list, so earlier rows
                // stay in place.
                adapter.addItems(videos);
            }
        }
    }


    public static ChannelDetailFragment newInstance(String channelId) {
        Bundle args = new Bundle();
        ChannelDetailFragment fragment = new ChannelDetailFragment();
        // This key must match the one read in onCreate.
        args.putString("channelId", channelId);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View rootView) {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        videoList = (RecyclerView) rootView.findViewById(R.id.list_videos);
        LinearLayoutManager lm = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        videoList.setLayoutManager(lm);
        emptyText = (TextView) rootView.findViewById(R.id.list_text);
        videoList.addOnScrollListener(new EndlessScrollListener(lm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                Logger.log(tag, "onLoadMore() called with: page = [" + page + "], totalItemsCount = [" + totalItemsCount + "], nextPageToken = [" + nextPageToken + "]");

                // With no token, loading and the bar are left as they are, and loadVideos below
                // only shows the end-of-list toast.
                if (nextPageToken != null) {
                    progressBar.setVisibility(View.VISIBLE);
                    loading = true;
                }
                loadVideos(nextPageToken);
            }
        });
    }

    private void loadVideos(String pageToken) {
        // A null token means the last response reported no next page.
        if (pageToken == null) {
            Toast.makeText(getContext(), "End of the list", Toast.LENGTH_SHORT).show();
            return;
        }
        if (ChannelUtils.isNetworkAvailable(getContext())) {
            // Without a channel id no request is sent and no message is shown.
            if (channelId != null && !channelId.isEmpty()) {
                VideoRepository.getChannelVideos(channelId, pageToken, callback);
            }

        } else {
            Toast.makeText(getContext(), getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channel_detail, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The token starts non-null so that the first call passes the null check in loadVideos,
        // and loading false makes the callback treat the response as the first page.
        nextPageToken = "";
        loading = false;
        loadVideos(nextPageToken);
    }

    @Override
    public void onOptionsSelected(String type, String[] options, int pos) {

    }


    @Override
    public void onItemClick(View itemView, Object item) {
        if (listener != null && item instanceof VideoItem) {
            listener.onVideoSelected((VideoItem) item);
        }

    }

    @Override
    public void onMoreDetailClicked(VideoItem video) {
        if (listener != null) {
            listener.onVideoLongClick(video);
        }

    }

    @Override
    public void onShowTagsClicked(String thumbnailUrl, String title, List<String> tags) {
        // Null or empty tags show a toast instead of an empty dialog.
        if (tags == null || tags.size() == 0) {
            Toast.makeText(getContext(), getString(R.string.no_tags), Toast.LENGTH_SHORT).show();
            return;
        }
        final StringBuilder tagsText = new StringBuilder();
        Context context = getContext();
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_show_tags);


        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // The dialog takes 90% of the screen width and wraps its height; on a display 1080 px wide
        // it is 972 px wide.
        dialog.getWindow().setLayout((int) (width * .9), ViewGroup.LayoutParams.WRAP_CONTENT);

        ScrollView scrollView = (ScrollView) dialog.findViewById(R.id.scrollView);
        // The tag area is capped at 60% of the screen height and scrolls beyond that; on a display
        // 1920 px tall the cap is 1152 px.
        scrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * .6)));

        FlowLayout fl = (FlowLayout) dialog.findViewById(R.id.flowLayout);

        // Spacing is given in dp and converted with the display density. At density 2.0 this gives
        // a 20 px margin, 10 px vertical padding and 20 px horizontal padding.
        final int margin = (int) (10 * (getResources().getDisplayMetrics().density));
        final int padding = (int) (5 * (getResources().getDisplayMetrics().density));
        final int padding_x = (int) (10 * (getResources().getDisplayMetrics().density));

        for (int index = 0; index < tags.size(); index++) {
            String tag = tags.get(index);

            TextView textView = new TextView(getContext());
            FlowLayout.LayoutParams p = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.setMargins(0, margin, margin, 0);
            textView.setPadding(padding_x, padding, padding_x, padding);
            textView.setBackgroundColor(Color.BLUE);
            textView.setTextColor(Color.WHITE);
            textView.setText(tag);
            textView.setLayoutParams(p);
            textView.setBackgroundResource(R.drawable.tag_shape);
            fl.addView(textView);

            // Every tag but the last is followed by a comma and a space, so the tags a, b and c
            // give the text "a, b, c".
            if (index == tags.size() - 1 || tags.size() == 1) {
                tagsText.append(tag);

            } else {
                tagsText.append(tag + ", ");
            }
        }
        TextView foot = (TextView) dialog.findViewById(R.id.video_name);
        foot.setText(title);
        ImageView thumnail = (ImageView) dialog.findViewById(R.id.thumbnail);
        // Picasso loads the thumbnail and shows error_image if the load fails.
        Picasso.with(dialog.getContext()).load(thumbnailUrl).error(R.drawable.error_image).into(thumnail);
        dialog.findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // Puts the joined tag text on the clipboard as plain text, then confirms with a
                // toast and closes the dialog.
                ClipData clip = ClipData.newPlainText("VIDEO_TAGS", tagsText.toString());
                Logger.log(tag, "Video tags: " + tagsText.toString());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), getString(R.string.tag_copied), Toast.LENGTH_SHORT).show();
                dialog.dismiss();

            }
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    public void setListener(ChannelDetailListener listener) {
        this.listener = listener;
    }


    @Override
    public void onItemRemove(int position) {

    }

    @Override
    public void onItemMove(int position) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments channelId stays null, and loadVideos then never sends a request.
            channelId = args.getString("channelId");
        }
    }

    // Back navigation: returns true when the listener handled it.
    @Override
    public boolean onBackPressed() {

        // The popup is dismissed only while the fragment is attached and after a first page has
        // set up an adapter.
        if (isAdded() && adapter != null) {
            adapter.dismissPopup();
        }
        if (listener != null) {
            listener.onDone();
            return true;
        } else {
            return false;
        }
    }

    public interface ChannelDetailListener {
        void onVideoSelected(VideoItem item);
        void onVideoLongClick(VideoItem videoItem);
        void onDone();
    }


}
