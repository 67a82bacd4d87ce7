package ru.weltarel.wolfy.tv.androidstb.feeds.model;

/**
 * An item of a feed, as the server's feed details give it.
 */
public class FeedDetail {
    private Integer feedId;
    private String contentId;
    private String contentName;
    private String description;
    private String[] genres;
    private String posterUrl;
    /** Such as "16:9". */
    private String posterAspectRatio;
    private String deeplink;

    public Integer getFeedId() {
        return feedId;
    }

    public String getContentName() {
        return contentName;
    }

    public String getDescription() {
        return description;
    }

    public String[] getGenres() {
        return genres;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getPosterAspectRatio() {
        return posterAspectRatio;
    }

    public String getDeeplink() {
        return deeplink;
    }

    /**
     * The item's id across all feeds: the same content in two feeds gets two ids.
     */
    public String formatUniqueContentId() {
        return feedId + "_" + contentId;
    }
}
