/*
 * Base for the app's Robolectric tests. Its static block builds one JSON data set, starts
 * YouTubeStandIn with it and publishes its URLs as system properties, all once per run. Before
 * each test it clears the YouTubeManager and ChannelDatabase singletons. Subclasses use the
 * helpers to launch ChannelManagerActivity, run the main looper, wait on conditions, and count
 * rows or requests.
 */
package studio.galtalin.ycmpro;

import android.app.Application;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import studio.galtalin.ycmpro.stubs.YouTubeStandIn;
import studio.galtalin.ycmpro.util.ChannelDatabase;
import studio.galtalin.ycmpro.youtube.YouTubeManager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the YouTube stand-in once with this data: 25 "Cook" channels, a "Music" channel, a
 * terminated "Gone" channel; 25 videos of Cook 01 (the newest without tags), 12 comments on the
 * newest video. Each test gets a fresh store and a fresh YouTubeManager (so a fresh cache).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Built with id, so tests can compare them directly with the channel ids the store returns.
     */
    static final String COOK1 = id("cook01"), MUSIC = id("music"), GONE = id("gone");
    static final String THUMB = "\"thumbnail\":\"http://127.0.0.1:9/t.png\",";
    static final String DATA;
    static final YouTubeStandIn standIn;

    static {
        StringBuilder channels = new StringBuilder(), videos = new StringBuilder(), comments = new StringBuilder();
        for (int i = 1; i <= 25; i++) {
            String n = String.format("%02d", i);
            // Channel i gets viewCount 1000 + i and subscriberCount 100 + i, so Cook 07 has 1007
            // views and 107 subscribers. Each entry ends with a comma because Music and Gone
            // follow.
            channels.append(String.format("{\"id\":\"%s\",\"title\":\"Cook %s\"," + THUMB + "\"viewCount\":%d,\"subscriberCount\":%d},",
                    id("cook" + n), n, 1000 + i, 100 + i));
            // Every video belongs to COOK1. Video i has 100 × i views, i likes and publish day i,
            // so v25 is the newest; only v25 gets no tags, and the others carry their own tag plus
            // "common".
            videos.append(String.format("{\"id\":\"v%s\",\"channelId\":\"%s\",\"title\":\"Video %s\",\"description\":\"About %s\"," + THUMB
                    + "\"publishedAt\":\"2024-01-%sT10:00:00Z\",\"viewCount\":%d,\"likeCount\":%d,\"commentCount\":12,"
                    + "\"duration\":\"PT4M13S\",\"regions\":[\"US\"]%s},", n, COOK1, n, n, n, 100 * i, i,
                    i == 25 ? "" : ",\"tags\":[\"tag" + n + "\",\"common\"]"));
        }
        // All 12 comments go on v25; the last one has no comma, so the array closes cleanly.
        for (int i = 1; i <= 12; i++) {
            comments.append(String.format("{\"id\":\"c%d\",\"videoId\":\"v25\",\"author\":\"Ann\",\"text\":\"Comment %d\","
                    + "\"likeCount\":1,\"publishedAt\":\"2024-02-01T10:00:00Z\"}%s", i, i, i == 12 ? "" : ","));
        }
        channels.append(String.format("{\"id\":\"%s\",\"title\":\"Music\"," + THUMB + "\"viewCount\":5,\"subscriberCount\":2},", MUSIC));
        // Gone has no counts or thumbnail, only a terminated message. It is appended last without
        // a comma, so the channels array needs no trimming.
        channels.append(String.format("{\"id\":\"%s\",\"title\":\"Gone\",\"terminated\":\"This account has been closed. It broke the rules.\"}", GONE));
        // The videos text always ends with a comma, which substring removes.
        DATA = "{\"channels\":[" + channels + "],\"videos\":["
                + videos.substring(0, videos.length() - 1) + "],\"comments\":[" + comments + "]}";
        // Wrapped because a static block cannot throw a checked exception; the failure then stops
        // the class from loading and every test fails.
        try {
            standIn = YouTubeStandIn.start(DATA);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // Set once for the whole run, before any test builds an activity.
        System.setProperty("ycm.api_root_url", standIn.rootUrl());
        System.setProperty("ycm.channel_page_url", standIn.channelPageUrl());
    }

    /**
     * Pads the name with underscores and keeps 22 characters after "UC". For example, id("music")
     * is "UC" plus "music" plus 17 underscores, 24 characters in all.
     */
    static String id(String name) {
        return "UC" + (name + "______________________").substring(0, 22);
    }

    @Before
    public void freshSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{YouTubeManager.class, ChannelDatabase.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    Application app() {
        return RuntimeEnvironment.getApplication();
    }

    ChannelDatabase store() {
        return ChannelDatabase.getInstance(app());
    }

    ChannelManagerActivity launch() {
        return Robolectric.buildActivity(ChannelManagerActivity.class).setup().get();
    }

    /**
     * With no active network info, the app sees itself as offline.
     */
    void noNetwork() {
        shadowOf((ConnectivityManager) app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** The request count once none has come for 300 ms (tasks of earlier tests may still run). */
    static int settledRequests() throws InterruptedException {
        int count;
        do {
            count = standIn.requestCount();
            Thread.sleep(300);
            idle();
        } while (count != standIn.requestCount());
        return count;
    }

    /**
     * Needs a non-empty adapter, since zero items would mean scrolling to position -1; idle runs
     * the resulting layout and scroll callbacks.
     */
    static void scrollToEnd(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
    }

    static String text(View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * -1 means the list or its adapter is not there yet, which a waitFor on a count treats as not
     * ready rather than as an empty list.
     */
    static int rows(View parent, int listId) {
        RecyclerView list = parent.findViewById(listId);
        return list == null || list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }
}
