package ru.weltarel.wolfy.tv.androidstb.feeds.model;

/**
 * A feed of the server's feed list. Flags are numbers: 1 means set, 0 means not set.
 */
public class Feed {
    private Integer id;
    private String name;
    private Integer isContinueWatching;
    private Integer continueWatchingCount;
    private Integer authRequired;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Integer isContinueWatching() {
        return isContinueWatching;
    }

    /** How many of the feed's items Continue Watching shows. */
    public Integer getContinueWatchingCount() {
        return continueWatchingCount;
    }

    public Integer getAuthRequired() {
        return authRequired;
    }
}
