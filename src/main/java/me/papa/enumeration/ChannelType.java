package me.papa.enumeration;

/**
 * Which list of a channel a screen shows; the value is also the adapter's view type (0 or 1).
 */
public enum ChannelType {
    CHANNEL_NEW(0),
    CHANNEL_HOT(1);

    private int value;

    private ChannelType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
