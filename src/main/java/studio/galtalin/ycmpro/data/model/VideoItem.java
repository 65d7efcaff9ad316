package studio.galtalin.ycmpro.data.model;

import com.google.api.services.youtube.model.Video;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import studio.galtalin.ycmpro.util.ChannelUtils;

/**
 * A video row. Plain fields, so Gson round-trips it.
 */
public class VideoItem implements ListItem {

    private String id;
    private String title;
    private String description;
    private String thumbnailUrl;
    private String duration;
    private String uploadDate;
    private BigInteger viewCount;
    private BigInteger likeCount;
    private BigInteger dislikeCount;
    private BigInteger commentCount;
    private List<String> tags;
    private String networkName;
    private boolean enableAds;

    /** Reads snippet, statistics and contentDetails; a missing comment count becomes zero. */
    protected VideoItem(Video video) {
        id = video.getId();
        title = video.getSnippet().getTitle();
        description = video.getSnippet().getDescription();
        thumbnailUrl = video.getSnippet().getThumbnails().getDefault().getUrl();
        tags = video.getSnippet().getTags();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        uploadDate = format.format(new Date(video.getSnippet().getPublishedAt().getValue()));
        duration = formatDuration(video.getContentDetails().getDuration());
        viewCount = video.getStatistics().getViewCount();
        likeCount = video.getStatistics().getLikeCount();
        dislikeCount = video.getStatistics().getDislikeCount() == null
                ? BigInteger.ZERO : video.getStatistics().getDislikeCount();
        commentCount = video.getStatistics().getCommentCount() == null
                ? BigInteger.ZERO : video.getStatistics().getCommentCount();
    }

    /** ISO-8601 duration, e.g. "PT1H2M3S", as "h:mm:ss", or "m:ss" under an hour ("PT4M5S" gives "4:05"). */
    private static String formatDuration(String iso) {
        long seconds = 0;
        long number = 0;
        boolean time = false;
        for (char c : iso.toCharArray()) {
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                continue;
            }
            if (c == 'T') time = true;
            else if (c == 'D') seconds += number * 86400;
            else if (c == 'H') seconds += number * 3600;
            else if (c == 'M' && time) seconds += number * 60;
            else if (c == 'S') seconds += number;
            number = 0;
        }
        long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getDuration() {
        return duration;
    }

    /** "yyyy-MM-dd" (UTC) of the publish time. */
    public String getUploadDate() {
        return uploadDate;
    }

    public BigInteger getViewCount() {
        return viewCount;
    }

    public BigInteger getLikeCount() {
        return likeCount;
    }

    public BigInteger getDislikeCount() {
        return dislikeCount;
    }

    public BigInteger getCommentCount() {
        return commentCount;
    }

    public List<String> getTags() {
        return tags;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public boolean isEnableAds() {
        return enableAds;
    }

    public void setEnableAds(boolean enableAds) {
        this.enableAds = enableAds;
    }

    /** True until the video is marked opened. */
    public boolean isNew() {
        return !ChannelUtils.isVideoOpened(id);
    }

    @Override
    public int getType() {
        return 0;
    }
}
