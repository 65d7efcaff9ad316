package studio.galtalin.ycmpro.receiver;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.math.BigInteger;
import java.util.List;

import studio.galtalin.ycmpro.ChannelManagerActivity;
import studio.galtalin.ycmpro.model.db.ChannelData;
import studio.galtalin.ycmpro.util.ChannelDatabase;
import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.PageInfo;
import studio.galtalin.ycmpro.youtube.YouTubeManager;
import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

/**
 * Fired by the alarm: refreshes the stored channels and notifies each one whose counts changed.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String NOTIFICATION_CHANNEL = "channel_updates";

    // Static so it outlives onReceive: YouTubeManager keeps only a WeakReference to it.
    private static Callback<List<ChannelInfo>> callback;

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context appContext = context.getApplicationContext();
        List<String> ids = ChannelDatabase.getInstance(appContext).getChannels();
        if (ids.isEmpty()) return;
        callback = new Callback<List<ChannelInfo>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(List<ChannelInfo> channels, PageInfo pageInfo) {
                ChannelDatabase database = ChannelDatabase.getInstance(appContext);
                for (ChannelInfo info : channels) {
                    if (info.isError()) continue;
                    ChannelData stored = database.getChannel(info.getId());
                    if (stored == null) continue;
                    BigInteger oldViews = new BigInteger(stored.getViewCount());
                    BigInteger oldSubscribers = new BigInteger(stored.getSubscriberCount());
                    BigInteger views = orUnknown(info.getViewCount());
                    BigInteger subscribers = orUnknown(info.getSubscriberCount());
                    if (views.equals(oldViews) && subscribers.equals(oldSubscribers)) continue;
                    database.saveChannel(info);
                    notifyChange(appContext, info, "Views: " + change(oldViews, views)
                            + ", Subscribers: " + change(oldSubscribers, subscribers));
                }
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onChannelError(ChannelError error) {
            }

            @Override
            public void onChannelInfo(ChannelInfo channel) {
            }
        };
        YouTubeManager.getInstance().searchMultiChannels(ids, callback);
    }

    /** A missing count is stored as -1, so it compares as -1. */
    private static BigInteger orUnknown(BigInteger count) {
        return count == null ? BigInteger.ONE.negate() : count;
    }

    /** Signed difference; an unknown (-1) old count counts from zero. */
    private static String change(BigInteger oldCount, BigInteger newCount) {
        BigInteger delta = newCount.subtract(oldCount.max(BigInteger.ZERO));
        return (delta.signum() >= 0 ? "+" : "") + delta;
    }

    private static void notifyChange(Context context, ChannelInfo info, String text) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    "Channel updates", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int code = info.getId().hashCode();
        Intent intent = new Intent(context, ChannelManagerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("is_from_noti", true);
        intent.putExtra("extra_channe_id", info.getId());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, code, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(info.getTitle())
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(code, builder.build());
    }
}
