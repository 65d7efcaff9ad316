/*
 * Drives ChannelManagerActivity against the shared data set to check the channel list screen:
 * adding from search, importing a CSV, removing, filtering by the live and dead counters, showing
 * deltas, and going back through the screens. Each test launches a new activity, often after
 * putting channels into the store. It acts through clicks and editor actions and waits on row
 * counts with rowsAre.
 */
package studio.galtalin.ycmpro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;

import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 6 and 14: the channel list, search, add, import, remove and back. */
public class ChannelListTest extends AppTest {

    private ChannelManagerActivity activity;

    /**
     * Channels are stored before launch so the activity lists them at once; the wait ends when
     * there is one row per id.
     */
    private ChannelManagerActivity launchWith(String... ids) throws Exception {
        store().addChannels("stored", ids);
        activity = launch();
        waitFor(rowsAre(R.id.channel_list, ids.length));
        return activity;
    }

    /**
     * Reads the activity field at each call, so the condition works for the activity assigned
     * after it was built.
     */
    private Callable<Boolean> rowsAre(final int listId, final int count) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(activity.getWindow().getDecorView(), listId) == count;
            }
        };
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The list is scrolled first so the position has a bound view holder; a position that was
     * never laid out gives null and this throws.
     */
    private View row(int listId, int position) throws Exception {
        RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Goes through the search button rather than the keyboard action.
     */
    private void search(String query) {
        ((TextView) activity.findViewById(R.id.search_channel_by_name)).setText(query);
        activity.findViewById(R.id.add_channel_search).performClick();
    }

    private void scrollToEnd(int listId) {
        scrollToEnd((RecyclerView) activity.findViewById(listId));
    }

    /**
     * With an empty store, the add panel starts open and the add button is hidden.
     */
    @Test
    public void firstLaunchShowsTheAddPanelWithoutFab() {
        activity = launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_add_channel).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.fabAdd).getVisibility());
    }

    /**
     * COOK1 and MUSIC are live while GONE is terminated, giving Live 2, Dead 1 and Total 3; the
     * panel starts closed and the add button opens it.
     */
    @Test
    public void launchListsStoredChannelsWithCountersAndFabReopensThePanel() throws Exception {
        launchWith(COOK1, MUSIC, GONE);
        assertEquals("Live: 2", text(R.id.status_live_channel_count));
        assertEquals("Dead: 1", text(R.id.status_dead_channel_count));
        assertEquals("Total: 3", text(R.id.status_total_channel_count));
        assertFalse(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_add_channel).isVisible());
        activity.findViewById(R.id.fabAdd).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_add_channel).isVisible());
    }

    @Test
    public void searchListsMatchesPagesOnAndAddsTheTappedChannel() throws Exception {
        activity = launch();
        search("cook");
        // "cook" matches the 25 Cook channels. The first page has 20 rows, scrolling to the end
        // loads the other 5, and a further scroll finds no next page.
        waitFor(rowsAre(R.id.list_channel, 20));
        scrollToEnd(R.id.list_channel);
        waitFor(rowsAre(R.id.list_channel, 25));
        scrollToEnd(R.id.list_channel);
        assertEquals("End of the list", ShadowToast.getTextOfLatestToast());
        // A recreated view lists the first page again.
        Fragment search = fragment(ChannelSearchFragment.class.getSimpleName());
        // Detaching and attaching rebuilds the fragment's view while keeping the fragment, which
        // must then list the first 20 rows again.
        activity.getSupportFragmentManager().beginTransaction().detach(search).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(search).commitNow();
        waitFor(rowsAre(R.id.list_channel, 20));

        // Tapping the first row must store exactly COOK1, close the search and return to the
        // manager with one live channel.
        row(R.id.list_channel, 0).performClick();
        waitFor(rowsAre(R.id.channel_list, 1));
        assertEquals(Arrays.asList(COOK1), store().getChannels());
        assertEquals("Live: 1", text(R.id.status_live_channel_count));
        assertEquals("Total: 1", text(R.id.status_total_channel_count));
        assertNull(fragment(ChannelSearchFragment.class.getSimpleName()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_channel_manager).isVisible());
    }

    @Test
    public void blankQueryAndNoNetworkAskNothing() throws Exception {
        activity = launch();
        // Counted first, so requests made during launch do not count against the search.
        int before = settledRequests();
        // Blank text sent through the button and then through the keyboard action must open no
        // search screen.
        search("   ");
        TextView input = activity.findViewById(R.id.search_channel_by_name);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertNull(fragment(ChannelSearchFragment.class.getSimpleName()));

        // When offline, a search shows the no_internet toast, opens nothing and sends no request.
        noNetwork();
        search("music");
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
        assertNull(fragment(ChannelSearchFragment.class.getSimpleName()));
        assertEquals(before, settledRequests());
    }

    @Test
    public void keyboardSearchActionOpensTheSearchScreen() throws Exception {
        activity = launch();
        TextView input = activity.findViewById(R.id.search_channel_by_name);
        // The surrounding spaces must be trimmed, and only the Music channel should match, giving
        // one row.
        input.setText(" music ");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(rowsAre(R.id.list_channel, 1));
    }

    @Test
    public void importShowsTheTutorialThenStoresTheFilesChannels() throws Exception {
        activity = launch();
        // The tutorial dialog comes first; ticking the box and pressing OK starts a chooser whose
        // wrapped intent is ACTION_GET_CONTENT.
        activity.findViewById(R.id.import_csv).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.cb)).setChecked(true);
        dialog.findViewById(R.id.OK).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // A header line plus three rows, the last repeating COOK1, so two distinct channels are
        // expected in the store.
        File csv = File.createTempFile("channels", ".csv");
        Files.write(csv.toPath(), ("name,id\nCook," + COOK1 + "\nMusic," + MUSIC + "\nagain," + COOK1).getBytes());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        waitFor(rowsAre(R.id.channel_list, 2));
        assertEquals(new java.util.HashSet<>(Arrays.asList(COOK1, MUSIC)), new java.util.HashSet<>(store().getChannels()));

        // With the box ticked earlier, a second import starts the chooser straight away and shows
        // no new dialog.
        activity.findViewById(R.id.import_csv).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(dialog == ShadowDialog.getLatestDialog());
    }

    @Test
    public void importTutorialWatchOpensTheVideoAndAFileWithoutIdsIsAnError() throws Exception {
        activity = launch();
        activity.findViewById(R.id.import_csv).performClick();
        // Watch starts an activity with a fixed video URI.
        ShadowDialog.getLatestDialog().findViewById(R.id.watch).performClick();
        assertEquals(Uri.parse("vnd.youtube:8e363s04FlY"), shadowOf(activity).getNextStartedActivity().getData());

        // A file with a header but no channel id must leave the store empty and show import_err.
        File csv = File.createTempFile("none", ".csv");
        Files.write(csv.toPath(), "name,id\nno ids here".getBytes());
        // Calls the handler directly instead of clicking the import button.
        activity.onImportCsv();
        ShadowDialog.getLatestDialog().findViewById(R.id.OK).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(csv)));
        assertEquals(activity.getString(R.string.import_err), ShadowToast.getTextOfLatestToast());
        assertTrue(store().getChannels().isEmpty());
    }

    @Test
    public void deadChannelShowsItsReasonCannotOpenAndCountersFilter() throws Exception {
        // Row order is not fixed here, so the loop takes whichever row's status is not "OK" as the
        // dead one.
        launchWith(GONE, COOK1);
        View dead = null;
        for (int i = 0; i < 2; i++) {
            View row = row(R.id.channel_list, i);
            if (!((TextView) row.findViewById(R.id.channel_status)).getText().toString().equals("OK")) dead = row;
        }
        // The expected reason is the terminated message's second sentence without its full stop.
        assertEquals("It broke the rules", ((TextView) dead.findViewById(R.id.channel_status)).getText().toString().trim());
        // Tapping a dead channel must not open its detail screen.
        dead.performClick();
        idle();
        assertNull(fragment(ChannelDetailFragment.class.getSimpleName()));

        // Each counter filters the list: Dead leaves one row and is marked selected, Live leaves
        // the OK row, and Total brings both back.
        activity.findViewById(R.id.status_dead_channel_count).performClick();
        waitFor(rowsAre(R.id.channel_list, 1));
        assertTrue(activity.findViewById(R.id.status_dead_channel_count).isSelected());
        activity.findViewById(R.id.status_live_channel_count).performClick();
        waitFor(rowsAre(R.id.channel_list, 1));
        assertEquals("OK", ((TextView) row(R.id.channel_list, 0).findViewById(R.id.channel_status)).getText().toString());
        activity.findViewById(R.id.status_total_channel_count).performClick();
        waitFor(rowsAre(R.id.channel_list, 2));
    }

    @Test
    public void deltasComeFromTheStoredBaselines() throws Exception {
        Gson gson = new Gson();
        // Two saved snapshots of COOK1: views go from 1000 to 1300 and subscribers from 100 to 90,
        // so the row shows +300 and -10.
        store().saveChannel(gson.fromJson("{id:'" + COOK1 + "',title:'Cook 01',viewCount:1000,subscriberCount:100}", ChannelInfo.class));
        store().saveChannel(gson.fromJson("{id:'" + COOK1 + "',title:'Cook 01',viewCount:1300,subscriberCount:90}", ChannelInfo.class));
        activity = launch();
        waitFor(rowsAre(R.id.channel_list, 1));
        View row = row(R.id.channel_list, 0);
        assertEquals("+300", ((TextView) row.findViewById(R.id.channel_view_delta)).getText().toString());
        assertEquals("-10", ((TextView) row.findViewById(R.id.channel_subscriber_delta)).getText().toString());
    }

    @Test
    public void removeDeletesTheChannelAndLowersTheCounters() throws Exception {
        launchWith(COOK1, MUSIC);
        // Both channels are live, so removing one leaves Total 1 and Live 1.
        row(R.id.channel_list, 0).findViewById(R.id.channel_remove).performClick();
        waitFor(rowsAre(R.id.channel_list, 1));
        assertEquals(1, store().getChannels().size());
        assertEquals("Total: 1", text(R.id.status_total_channel_count));
        assertEquals("Live: 1", text(R.id.status_live_channel_count));
    }

    @Test
    public void backClosesSearchThenDetailThenAddPanelThenFinishes() throws Exception {
        launchWith(COOK1);
        // Back steps one screen at a time: the search closes to the manager, then the detail
        // closes, then the reopened add panel closes without finishing, and only the last back
        // finishes the activity.
        activity.findViewById(R.id.fabAdd).performClick();
        search("music");
        waitFor(rowsAre(R.id.list_channel, 1));
        activity.onBackPressed();
        idle();
        assertNull(fragment(ChannelSearchFragment.class.getSimpleName()));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_channel_manager).isVisible());

        row(R.id.channel_list, 0).performClick();
        idle();
        assertNotNull(fragment(ChannelDetailFragment.class.getSimpleName()));
        activity.onBackPressed();
        idle();
        assertNull(fragment(ChannelDetailFragment.class.getSimpleName()));

        activity.findViewById(R.id.fabAdd).performClick();
        idle();
        // The add panel is open here, so back must close it and keep the activity running.
        activity.onBackPressed();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_channel_manager).isVisible());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
