package studio.galtalin.ycmpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import studio.galtalin.ycmpro.data.model.ListItem;
import studio.galtalin.ycmpro.view.VideoInfoAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChannelVideosTest extends AppTest {

    @Test
    public void channelTapListsItsVideosNewestFirstAndPagesThemIn() throws Exception {
        final RecyclerView list = openVideos(launchWithCook());
        assertEquals(20, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Video 25", text(row, R.id.video_name));
        assertEquals("2.5K", text(row, R.id.video_total_views));
        assertEquals("25", text(row, R.id.video_like));
        assertEquals("12", text(row, R.id.video_comment));
        assertEquals("4:13", text(row, R.id.video_length));
        assertEquals("Youtube", text(row, R.id.video_network));
        assertEquals(View.VISIBLE, row.findViewById(R.id.ivIsNew).getVisibility());
        assertTrue(shownWhole(row.findViewById(R.id.video_comment)));
        assertTrue(shownWhole(row.findViewById(R.id.video_monetization)));

        scrollToEnd(list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getItemCount() == 25;
            }
        });
        ShadowToast.reset();
        scrollToEnd(list);
        assertEquals("End of the list", ShadowToast.getTextOfLatestToast());
        assertEquals("Video 01", text(list.findViewHolderForAdapterPosition(24).itemView, R.id.video_name));
        assertEquals(25, list.getAdapter().getItemCount());
    }

    @Test
    public void videoTapStartsTheYouTubeAppAndDropsTheNewBadge() throws Exception {
        ChannelManagerActivity activity = launchWithCook();
        RecyclerView list = openVideos(activity);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("vnd.youtube:v25", started.getDataString());

        list.getAdapter().notifyDataSetChanged();
        idle();
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivIsNew).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivIsNew).getVisibility());
    }

    @Test
    public void showTagsListsOneChipATagAndCopiesThemJoined() throws Exception {
        RecyclerView list = openVideos(launchWithCook());
        option(list, 1, R.id.show_tags);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup chips = dialog.findViewById(R.id.flowLayout);
        assertEquals(2, chips.getChildCount());
        assertEquals("tag24", ((TextView) chips.getChildAt(0)).getText().toString());
        assertEquals("common", ((TextView) chips.getChildAt(1)).getText().toString());
        assertEquals("Video 24", text(dialog.getWindow().getDecorView(), R.id.video_name));

        dialog.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("tag24, common", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app().getString(R.string.tag_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreDetailOpensTheVideoDetailsAndPagesItsComments() throws Exception {
        ChannelManagerActivity activity = launchWithCook();
        option(openVideos(activity), 0, R.id.more_detail);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDetailsActivity.class.getName(), started.getComponent().getClassName());

        final Activity details = Robolectric.buildActivity(VideoDetailsActivity.class, started).setup().get();
        assertEquals("Video 25", text(details.getWindow().getDecorView(), R.id.title));
        assertEquals("2.5K", text(details.getWindow().getDecorView(), R.id.views));
        assertEquals("25", text(details.getWindow().getDecorView(), R.id.like));
        assertEquals("4:13", text(details.getWindow().getDecorView(), R.id.duration));
        assertEquals("About 25", text(details.getWindow().getDecorView(), R.id.text_des));
        assertEquals("Comments: 12", text(details.getWindow().getDecorView(), R.id.tvCommentCount));
        final RecyclerView comments = details.findViewById(R.id.rcvComment);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getItemCount() == 10;
            }
        });
        scrollToEnd(comments);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return comments.getAdapter().getItemCount() == 12;
            }
        });
    }

    // Rules the jobs rest on.

    @Test
    public void withoutNetworkTheVideosAreNotAskedFor() throws Exception {
        ChannelManagerActivity activity = launchWithCook();
        noNetwork();
        int before = settledRequests();
        tapChannel(activity);
        assertEquals(app().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(before, settledRequests());
        assertEquals(-1, rows(activity.getWindow().getDecorView(), R.id.list_videos));
    }

    @Test
    public void showTagsOfAVideoWithoutTagsOnlyToasts() throws Exception {
        RecyclerView list = openVideos(launchWithCook());
        Dialog before = ShadowDialog.getLatestDialog();
        option(list, 0, R.id.show_tags);
        assertEquals(app().getString(R.string.no_tags), ShadowToast.getTextOfLatestToast());
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void anEmptyOrNullVideoListLeavesNoRows() throws Exception {
        RecyclerView list = openVideos(launchWithCook());
        VideoInfoAdapter shown = (VideoInfoAdapter) list.getAdapter();
        shown.setItems(new ArrayList<ListItem>());
        idle();
        assertEquals(0, shown.getItemCount());
        assertEquals(0, list.getChildCount());

        VideoInfoAdapter fresh = new VideoInfoAdapter(app(), null, null);
        fresh.setItems(null);
        assertEquals(0, fresh.getItemCount());
    }

    private ChannelManagerActivity launchWithCook() throws Exception {
        store().addChannels("Cook 01", new String[]{COOK1});
        final ChannelManagerActivity activity = launch();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(activity.getWindow().getDecorView(), R.id.channel_list) == 1;
            }
        });
        return activity;
    }

    private static void tapChannel(ChannelManagerActivity activity) {
        RecyclerView channels = activity.findViewById(R.id.channel_list);
        idle();
        channels.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
    }

    /** Taps the stored channel and waits for the first page of its videos, laid out. */
    private static RecyclerView openVideos(final ChannelManagerActivity activity) throws Exception {
        tapChannel(activity);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return rows(activity.getWindow().getDecorView(), R.id.list_videos) > 0;
            }
        });
        RecyclerView list = activity.findViewById(R.id.list_videos);
        idle();
        return list;
    }

    /** True when all of the view is on screen, at the width it asks for (the screen is 320 dp wide). */
    private static boolean shownWhole(View view) {
        Rect shown = new Rect();
        int width = view.getWidth();
        boolean onScreen = view.getGlobalVisibleRect(shown) && shown.width() == width;
        int unbounded = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(ViewGroup.getChildMeasureSpec(unbounded, 0, view.getLayoutParams().width), unbounded);
        return onScreen && view.getMeasuredWidth() == width;
    }

    /** Taps the row's options button, then the given item of the popup it opened. */
    private static void option(RecyclerView list, int position, int itemId) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ivVideoOptions).performClick();
        java.lang.reflect.Field field = list.getAdapter().getClass().getDeclaredField("popupWindow");
        field.setAccessible(true);
        PopupWindow popup = (PopupWindow) field.get(list.getAdapter());
        popup.getContentView().findViewById(itemId).performClick();
    }
}
