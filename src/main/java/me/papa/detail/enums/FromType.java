package me.papa.detail.enums;

/**
 * Where a detail or player page was opened from, passed as ARGUMENT_EXTRA_FROM.
 */
public enum FromType {
    FROM_NONE(0),
    FROM_TIMELINE(1),
    FROM_LIKE(2),
    FROM_PLAYLIST(3),
    FROM_OFFLINE(4),
    FROM_NAV_PLAYER(5);

    private int value;

    private FromType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
