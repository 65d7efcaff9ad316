package studio.galtalin.ycmpro;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import studio.galtalin.ycmpro.tag.TagSuggestionActivity;
import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.PageInfo;
import studio.galtalin.ycmpro.youtube.YouTubeManager;
import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11, 12, 13 and 15: tag suggestions, the menu links, the background check, YouTubeManager. */
public class MenuAndBackgroundTest extends AppTest {

    /** Keeps what a manager call delivered (the manager holds its callback only weakly). */
    private static class Result<T> implements Callback<T> {
        T value;
        PageInfo page;

        @Override public void onStart() { }
        @Override public void onSuccess(T result, PageInfo pageInfo) { value = result; page = pageInfo; }
        @Override public void onError(String message) { }
        @Override public void onChannelError(ChannelError error) { }
        @Override public void onChannelInfo(ChannelInfo channel) { }
    }

    private static <T> T await(final Result<T> result) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.value != null;
            }
        });
        return result.value;
    }

    private static Intent menu(ChannelManagerActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        return shadowOf(activity).getNextStartedActivity();
    }

    private TagSuggestionActivity searchTags(Intent intent, String keyword) {
        TagSuggestionActivity tags = Robolectric.buildActivity(TagSuggestionActivity.class, intent).setup().get();
        ((TextView) tags.findViewById(R.id.keyword_input)).setText(keyword);
        tags.findViewById(R.id.search_tags).performClick();
        return tags;
    }

    /** The channel id of the open video list, or null when none is open. */
    private static String openedChannel(ChannelManagerActivity activity) {
        idle();
        Fragment detail = activity.getSupportFragmentManager().findFragmentByTag("ChannelDetailFragment");
        return detail == null ? null : detail.getArguments().getString("channelId");
    }

    private static ChannelInfo counted(String id, String title, int views, int subscribers) {
        return new Gson().fromJson(String.format("{\"id\":\"%s\",\"title\":\"%s\",\"viewCount\":%d,\"subscriberCount\":%d}",
                id, title, views, subscribers), ChannelInfo.class);
    }

    @Test
    public void tagSuggestionShowsTheTagsOfTheMostViewedVideos() throws Exception {
        Intent intent = menu(launch(), R.id.tag_suggestion);
        assertEquals(TagSuggestionActivity.class.getName(), intent.getComponent().getClassName());
        final TextView result = searchTags(intent, "Video").findViewById(R.id.tags_result);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result.length() > 0;
            }
        });
        // Video 25 to 21 by views; Video 25 has no tags.
        assertEquals("tag24, common, tag23, tag22, tag21", result.getText().toString());
    }

    @Test
    public void menuShowsAboutAndOpensTheStoreAndThePrivacyPage() {
        ChannelManagerActivity activity = launch();
        assertNull(menu(activity, R.id.action_about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals(activity.getString(R.string.about_mess),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
        Intent rate = menu(activity, R.id.action_rate);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=studio.galtalin.ycmpro", rate.getDataString());
        assertEquals("https://policy.example/privacy/", menu(activity, R.id.action_privacy).getDataString());
    }

    @Test
    public void alarmNotifiesAChangedChannelAndTheTapOpensItsVideos() throws Exception {
        long before = System.currentTimeMillis();
        ActivityController<ChannelManagerActivity> running = Robolectric.buildActivity(ChannelManagerActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertTrue(alarm.triggerAtTime >= before + 900000L && alarm.triggerAtTime <= System.currentTimeMillis() + 900000L);

        store().saveChannel(counted(COOK1, "Cook 01", 900, 100));
        store().saveChannel(counted(MUSIC, "Music", 5, 2));
        store().addChannels("Gone", new String[]{GONE});
        alarm.operation.send();
        final ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return notifications.size() > 0;
            }
        });
        // Music is unchanged and Gone is dead: only Cook 01 is notified.
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("Cook 01", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("Views: +101, Subscribers: +1",
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("1001", store().getChannel(COOK1).getViewCount());
        assertEquals("101", store().getChannel(COOK1).getSubscriberCount());
        assertEquals("900", store().getChannel(COOK1).getOldViewCount());

        // Past the cache's lifetime, the next check asks again and sees the new counts.
        standIn.load(DATA.replace("\"viewCount\":1001,\"subscriberCount\":101", "\"viewCount\":1500,\"subscriberCount\":150"));
        try {
            shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(11));
            alarm.operation.send();
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return "1500".equals(store().getChannel(COOK1).getViewCount());
                }
            });
        } finally {
            standIn.load(DATA);
        }
        notification = notifications.getAllNotifications().get(0);
        assertEquals("Views: +499, Subscribers: +49",
                String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        assertEquals("150", store().getChannel(COOK1).getSubscriberCount());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(COOK1, openedChannel(Robolectric.buildActivity(ChannelManagerActivity.class, tap).setup().get()));
        assertNull(openedChannel(running.get()));
        running.newIntent(tap);
        assertEquals(COOK1, openedChannel(running.get()));
    }

    @Test
    public void managerPagesTheRegionChartFindsDeadChannelsAndCachesAnswers() throws Exception {
        YouTubeManager manager = YouTubeManager.getInstance();
        Result<List<ChannelError>> first = new Result<>(), second = new Result<>();
        manager.searchVideoByLocation("US", "", first);
        List<ChannelError> chart = new ArrayList<>(await(first));
        assertEquals(20, chart.size());
        manager.searchVideoByLocation("US", first.page.getNextPageToken(), second);
        chart.addAll(await(second));
        assertNull(second.page.getNextPageToken());
        for (int i = 0; i < 25; i++) {
            assertEquals(String.format("Video %02d", 25 - i), chart.get(i).getTitle());
        }

        Result<List<ChannelInfo>> channels = new Result<>(), again = new Result<>();
        manager.searchMultiChannels(Arrays.asList(COOK1, GONE), channels);
        List<ChannelInfo> found = await(channels);
        assertEquals("Cook 01", found.get(0).getTitle());
        assertFalse(found.get(0).isError());
        assertTrue(found.get(1).isError());
        assertEquals(" It broke the rules", found.get(1).getStatus());
        int asked = settledRequests();
        manager.searchMultiChannels(Arrays.asList(COOK1, GONE), again);
        assertEquals(asked, standIn.requestCount());
        assertEquals(BigInteger.valueOf(1001), again.value.get(0).getViewCount());
        assertEquals(" It broke the rules", again.value.get(1).getStatus());
    }

    // Rules the jobs rest on.

    @Test
    public void tagSuggestionAsksNothingForABlankKeywordOrWithoutNetwork() throws Exception {
        int asked = settledRequests();
        searchTags(null, "   ");
        assertEquals(asked, settledRequests());
        assertNull(ShadowToast.getTextOfLatestToast());
        noNetwork();
        searchTags(null, "Video");
        assertEquals(asked, settledRequests());
        assertEquals(app().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rateOpensTheWebStoreWithoutAMarketApp() {
        String web = "http://play.google.com/store/apps/details?id=studio.galtalin.ycmpro";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(app()).checkActivities(true);
        assertEquals(web, menu(launch(), R.id.action_rate).getDataString());
    }
}
