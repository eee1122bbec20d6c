package me.papa.enumeration;

/**
 * Source of the music list shown by the publish music pages.
 */
public enum MusicType {
    LOCAL_MUSIC(0),
    RECOMMEND_MUSIC(1),
    XIAMI_MUSIC(2);

    private int value;

    private MusicType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
