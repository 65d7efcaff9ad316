/*
 * Static entry points for channel requests. Both hand their arguments unchanged to the
 * YouTubeManager singleton, which reports back through the given Callback.
 */
package studio.galtalin.ycmpro.youtube.api;

import java.util.List;

import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.YouTubeManager;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

public class ChannelApi {

    /**
     * pageToken selects which page of matches is asked for.
     */
    public static void searchChannels(String keyword, String pageToken, Callback<List<ChannelInfo>> callback) {
        YouTubeManager.getInstance().searchChannelByKey(keyword, pageToken, callback);
    }

    public static void getChannelInfo(String channelId, String channelName, Callback<ChannelInfo> callback) {
        YouTubeManager.getInstance().getChannelInfo(channelId, channelName, callback);
    }
}
