/*
 * Shows one video's details from the launching Intent and, below them, a paged list of its
 * comments. onCreate fills the header views from Intent extras, sets up the comment list and
 * requests the first page. commentCallback toggles the spinners, stores the next page token and
 * hands each page to showComments. Scrolling near the end calls loadComments with the stored
 * token, and loadingMore decides whether a page replaces or extends the list and which spinner
 * shows. A null token ends paging.
 */
package studio.galtalin.ycmpro;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.squareup.picasso.Picasso;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import studio.galtalin.ycmpro.model.entity.Comment;
import studio.galtalin.ycmpro.util.ChannelUtils;
import studio.galtalin.ycmpro.util.Logger;
import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.PageInfo;
import studio.galtalin.ycmpro.youtube.api.CommentApi;
import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;
import studio.galtalin.ycmpro.view.CommentAdapter;
import studio.galtalin.ycmpro.view.EndlessScrollListener;
import studio.galtalin.ycmpro.view.SpaceItemDecoration;
import studio.galtalin.ycmpro.view.TintDrawableTextView;

public class VideoDetailsActivity extends BaseActivity {
    private TextView titleView;
    private TintDrawableTextView likeView;
    private TintDrawableTextView dislikeView;
    private TextView descriptionView;
    private ImageView thumbView;
    private TintDrawableTextView viewsView;
    private TintDrawableTextView durationView;
    private String videoId;

    @BindView(R.id.pbLoadingComments)
    ProgressBar pbLoadingComments;
    @BindView(R.id.rcvComment)
    RecyclerView rcvComment;
    @BindView(R.id.lnrCommentContainer)
    LinearLayout lnrCommentContainer;
    @BindView(R.id.tvCommentCount)
    TextView tvCommentCount;
    @BindView(R.id.pbLoadMore)
    ProgressBar pbLoadMore;

    CommentAdapter commentAdapter;
    private List<Comment> comments;
    private String commentCount;
    /**
     * Token for the next page, taken from each successful response; null means no further pages.
     */
    private String nextPageToken;
    /**
     * False until the first scroll-triggered load and never cleared afterwards, so every page
     * after the first is appended and uses the small spinner.
     */
    private boolean loadingMore;

    /**
     * A null token stops here with an End of list toast and sends no request. onCreate starts with
     * a non-null token, so the first page is always requested.
     */
    private void loadComments(String pageToken) {
        if (pageToken == null) {
            Toast.makeText(this, "End of list", Toast.LENGTH_SHORT).show();
            return;
        }
        CommentApi.getComments(videoId, pageToken, commentCallback);
    }

    /**
     * Its methods run around each CommentApi request, switching the spinner that loadingMore
     * selects.
     */
    private Callback commentCallback = new Callback<List<Comment>>() {
        @Override
        public void onStart() {
            if (loadingMore) {
                pbLoadMore.setVisibility(View.VISIBLE);
            } else {
                showCommentLoading(true);
            }
        }

        @Override
        public void onSuccess(List<Comment> result, PageInfo pageInfo) {
            // Stored before the list updates so the next scroll uses it; a last page leaves it
            // null and paging ends.
            nextPageToken = pageInfo.getNextPageToken();
            if (loadingMore) {
                pbLoadMore.setVisibility(View.GONE);
            } else {
                showCommentLoading(false);
            }
            showComments(result);
        }

        @Override
        public void onError(String s) {
            if (loadingMore) {
                pbLoadMore.setVisibility(View.GONE);
            } else {
                showCommentLoading(false);
            }
            // String.valueOf shows a null message as the text null instead of failing.
            Toast.makeText(VideoDetailsActivity.this, String.valueOf(s), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onChannelError(ChannelError error) {

        }

        @Override
        public void onChannelInfo(ChannelInfo channel) {

        }
    };

    /**
     * The first page replaces the list reference handed to the adapter. Later pages are added to
     * that same list, and the adapter is told the data changed.
     */
    private void showComments(List<Comment> comments) {
        if (!loadingMore) {
            this.comments = comments;
            commentAdapter.setItems(this.comments);
        } else {
            this.comments.addAll(comments);
            commentAdapter.notifyDataSetChanged();
        }
    }

    private void showCommentLoading(boolean isLoading) {
        // Skips view updates once the activity is finishing, as when a response arrives after the
        // user has left.
        if (isFinishing())
            return;
        rcvComment.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        lnrCommentContainer.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        pbLoadingComments.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    /**
     * Must run after ButterKnife.bind, since it uses the bound views. It must also run before the
     * first loadComments, since results go to commentAdapter.
     */
    private void setupComments() {
        comments = new ArrayList<>();
        commentAdapter = new CommentAdapter(comments, this);
        rcvComment.setItemAnimator(new DefaultItemAnimator());
        // Converts 10 dp to pixels for the gap between comments.
        int spaceInPixel = ChannelUtils.dpToPx(this, 10);
        rcvComment.addItemDecoration(new SpaceItemDecoration(spaceInPixel));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rcvComment.setLayoutManager(linearLayoutManager);
        rcvComment.setAdapter(commentAdapter);
        // commentCount comes from the Intent; a missing extra shows as null.
        tvCommentCount.setText(getString(R.string.comment) + ": " + commentCount);
        EndlessScrollListener endlessScrollListener = new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                Logger.log(tag, "onLoadMore() called with: page = [" + page + "], totalItemsCount = [" + totalItemsCount + "], nextPageToken = [" + nextPageToken + "]");
                // Only an existing token turns on the spinner and append mode; with a null token
                // loadComments just shows the End of list toast.
                if (nextPageToken != null) {
                    pbLoadMore.setVisibility(View.VISIBLE);
                    loadingMore = true;
                }
                loadComments(nextPageToken);
            }
        };
        rcvComment.addOnScrollListener(endlessScrollListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_details);
        ButterKnife.bind(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CoordinatorLayout vContainer = (CoordinatorLayout) findViewById(R.id.activity_video_detail);
        thumbView = (ImageView) findViewById(R.id.thumb);
        titleView = (TextView) findViewById(R.id.title);
        likeView = (TintDrawableTextView) findViewById(R.id.like);
        dislikeView = (TintDrawableTextView) findViewById(R.id.dislike);
        descriptionView = (TextView) findViewById(R.id.text_des);
        viewsView = (TintDrawableTextView) findViewById(R.id.views);
        durationView = (TintDrawableTextView) findViewById(R.id.duration);

        final Intent intent = getIntent();
        String numberOfViewsString = intent.getStringExtra(getString(R.string.string_view_count));
        // The view count extra is parsed as a long; a missing or non-numeric extra throws
        // NumberFormatException and the activity does not open.
        BigInteger numberOfViews = BigInteger.valueOf(Long.valueOf(numberOfViewsString));
        likeView.setText(intent.getStringExtra(getString(R.string.string_like_count)));
        dislikeView.setText(intent.getStringExtra(getString(R.string.string_dislike_count)));
        String videoThumbURL = intent.getStringExtra(getString(R.string.string_thum_url));
        // Picasso loads the thumbnail asynchronously and shows error_image if loading fails.
        Picasso.with(vContainer.getContext())
                .load(videoThumbURL)
                .error(R.drawable.error_image)
                .into(thumbView);
        durationView.setText(intent.getStringExtra(getString(R.string.string_video_time)));
        viewsView.setText(ChannelUtils.formatCount(numberOfViews));
        descriptionView.setText(intent.getStringExtra(getString(R.string.string_video_description)));
        titleView.setText(intent.getStringExtra(getString(R.string.string_video_name)));
        durationView.setText(intent.getStringExtra(getString(R.string.string_video_time)));
        videoId = intent.getStringExtra(getString(R.string.string_video_id));
        commentCount = intent.getStringExtra(getString(R.string.string_comment_count));
        // Reset so the first response replaces the list and uses the full loading state.
        loadingMore = false;
        setupComments();
        nextPageToken = "";
        loadComments(nextPageToken);
    }
}
