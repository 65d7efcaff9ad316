package studio.galtalin.ycmpro.model.db;

/**
 * One stored channel. Counts are decimal strings, "-1" when unknown; the old counts are the
 * baselines taken when the channel was first stored.
 */
public class ChannelData {

    private final String addedDate;
    private final String thumbnailUrl;
    private final String title;
    private final String oldViewCount;
    private final String oldSubscriberCount;
    private final String viewCount;
    private final String subscriberCount;
    private final String updatedDate;

    public ChannelData(String addedDate, String thumbnailUrl, String title, String oldViewCount,
                       String oldSubscriberCount, String viewCount, String subscriberCount, String updatedDate) {
        this.addedDate = addedDate;
        this.thumbnailUrl = thumbnailUrl;
        this.title = title;
        this.oldViewCount = oldViewCount;
        this.oldSubscriberCount = oldSubscriberCount;
        this.viewCount = viewCount;
        this.subscriberCount = subscriberCount;
        this.updatedDate = updatedDate;
    }

    public String getAddedDate() {
        return addedDate;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getOldViewCount() {
        return oldViewCount;
    }

    public String getOldSubscriberCount() {
        return oldSubscriberCount;
    }

    public String getViewCount() {
        return viewCount;
    }

    public String getSubscriberCount() {
        return subscriberCount;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }
}
