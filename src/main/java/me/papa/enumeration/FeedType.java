package me.papa.enumeration;

/**
 * Kind of a timeline feed item; the value is the feed's type string.
 */
public enum FeedType {
    Post("Post"),
    Likes("Likes");

    private String value;

    private FeedType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
