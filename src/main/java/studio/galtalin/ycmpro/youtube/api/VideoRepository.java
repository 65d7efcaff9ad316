/*
 * Static entry point that passes a channel id and page token to the YouTubeManager singleton,
 * which lists that channel's videos as ChannelError items.
 */
package studio.galtalin.ycmpro.youtube.api;

import java.util.List;

import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.YouTubeManager;
import studio.galtalin.ycmpro.youtube.model.ChannelError;

public class VideoRepository {

    public static void getChannelVideos(String channelId, String pageToken, Callback<List<ChannelError>> callback) {
        YouTubeManager.getInstance().searchVideoByChannelId(channelId, pageToken, callback);
    }
}
