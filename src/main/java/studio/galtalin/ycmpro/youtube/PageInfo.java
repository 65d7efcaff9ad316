package studio.galtalin.ycmpro.youtube;

/**
 * The page tokens around a result page; null when there is no such page.
 */
public class PageInfo {

    private String prevPageToken;
    private String nextPageToken;

    public PageInfo(String prevPageToken, String nextPageToken) {
        this.prevPageToken = prevPageToken;
        this.nextPageToken = nextPageToken;
    }

    public String getNextPageToken() {
        return nextPageToken;
    }
}
