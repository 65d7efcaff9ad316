/*
 * Holds one channel as the app uses it. It is built from an API Channel, from a stored name and
 * id, or by Gson through the no-argument constructor, and its status, error flag, deltas and dates
 * are then set through setters.
 */
package studio.galtalin.ycmpro.youtube.model;

import java.math.BigInteger;

import studio.galtalin.ycmpro.model.entity.Channel;

/**
 * A channel's info and figures, plus the deltas and dates joined from the store. Plain fields, so
 * Gson round-trips it.
 */
public class ChannelInfo implements Channel {

    private String id;
    private String title;
    private String thumbnailUrl;
    private String status;
    private boolean error;
    private BigInteger viewCount;
    private BigInteger subscriberCount;
    private BigInteger videoCount;
    /**
     * Starts at zero, so a channel with no stored baseline shows no change. Gson keeps this
     * default when the JSON lacks the field, because it builds the object through the no-argument
     * constructor.
     */
    private BigInteger viewDelta = BigInteger.ZERO;
    private BigInteger subscriberDelta = BigInteger.ZERO;
    private String addedDate;
    private String updatedDate;

    public ChannelInfo() {
    }

    /**
     * The API object must carry snippet, thumbnails and statistics, or one of the chained getters
     * hits null. Status, error flag, deltas and dates are left for the caller to set.
     */
    public ChannelInfo(com.google.api.services.youtube.model.Channel channel) {
        id = channel.getId();
        title = channel.getSnippet().getTitle();
        thumbnailUrl = channel.getSnippet().getThumbnails().getDefault().getUrl();
        viewCount = channel.getStatistics().getViewCount();
        subscriberCount = channel.getStatistics().getSubscriberCount();
        videoCount = channel.getStatistics().getVideoCount();
    }

    /** A channel known only by its stored name and id. */
    public ChannelInfo(String name, String id) {
        // Thumbnail and counts stay null and the deltas stay zero until they are set.
        this.title = name;
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Set only through setError; neither data constructor sets it, so it starts false.
     */
    @Override
    public boolean isError() {
        return error;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public BigInteger getViewCount() {
        return viewCount;
    }

    public BigInteger getSubscriberCount() {
        return subscriberCount;
    }

    public BigInteger getViewDelta() {
        return viewDelta;
    }

    public void setViewDelta(BigInteger viewDelta) {
        this.viewDelta = viewDelta;
    }

    public BigInteger getSubscriberDelta() {
        return subscriberDelta;
    }

    public void setSubscriberDelta(BigInteger subscriberDelta) {
        this.subscriberDelta = subscriberDelta;
    }

    public void setAddedDate(String addedDate) {
        this.addedDate = addedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }
}
