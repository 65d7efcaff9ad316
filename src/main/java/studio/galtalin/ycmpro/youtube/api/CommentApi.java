/*
 * Static entry point that asks the YouTubeManager singleton for a video's comments, one page per
 * token, and reports through an untyped Callback.
 */
package studio.galtalin.ycmpro.youtube.api;

import studio.galtalin.ycmpro.youtube.Callback;
import studio.galtalin.ycmpro.youtube.YouTubeManager;

public class CommentApi {

    /** onSuccess receives a List of Comment. */
    @SuppressWarnings("rawtypes")
    public static void getComments(String videoId, String pageToken, Callback callback) {
        YouTubeManager.getInstance().getCommentByVideoId(videoId, pageToken, callback);
    }
}
