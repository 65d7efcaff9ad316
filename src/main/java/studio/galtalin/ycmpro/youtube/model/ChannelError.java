package studio.galtalin.ycmpro.youtube.model;

import com.google.api.services.youtube.model.Video;

import studio.galtalin.ycmpro.data.model.VideoItem;

/**
 * A video of a channel as the API returns it.
 */
public class ChannelError extends VideoItem {

    public ChannelError(Video video) {
        super(video);
    }
}
