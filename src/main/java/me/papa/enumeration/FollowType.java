package me.papa.enumeration;

/**
 * Which relation list of a user is opened: the users followed, or the followers.
 */
public enum FollowType {
    Followed(0),
    Follower(1);

    private int value;

    private FollowType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
