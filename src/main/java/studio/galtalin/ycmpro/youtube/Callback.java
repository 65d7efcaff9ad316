package studio.galtalin.ycmpro.youtube;

import studio.galtalin.ycmpro.youtube.model.ChannelError;
import studio.galtalin.ycmpro.youtube.model.ChannelInfo;

/**
 * Receives the progress and result of a YouTubeManager request.
 */
public interface Callback<T> {

    void onStart();

    void onSuccess(T result, PageInfo pageInfo);

    void onError(String message);

    /** One video as soon as it is read. */
    void onChannelError(ChannelError error);

    /** One channel as soon as it is read. */
    void onChannelInfo(ChannelInfo channel);
}
