package studio.galtalin.ycmpro.model.entity;

import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The top-level comment of a thread. Plain fields, so Gson round-trips it.
 */
public class Comment {

    private String authorName;
    private String authorImageUrl;
    private String text;
    private BigInteger likeCount;
    private String publishedAt;

    public Comment(CommentThread thread) {
        CommentSnippet snippet = thread.getSnippet().getTopLevelComment().getSnippet();
        authorName = snippet.getAuthorDisplayName();
        authorImageUrl = snippet.getAuthorProfileImageUrl();
        text = snippet.getTextDisplay();
        likeCount = snippet.getLikeCount() == null ? BigInteger.ZERO : BigInteger.valueOf(snippet.getLikeCount());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        publishedAt = format.format(new Date(snippet.getPublishedAt().getValue()));
    }

    public String getAuthorName() {
        return authorName;
    }

    public String getAuthorImageUrl() {
        return authorImageUrl;
    }

    public String getText() {
        return text;
    }

    public BigInteger getLikeCount() {
        return likeCount;
    }

    /** "yyyy-MM-dd" (UTC) of the publish time. */
    public String getPublishedAt() {
        return publishedAt;
    }
}
