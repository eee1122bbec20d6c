package me.papa.enumeration;

/**
 * State of an offline audio download as stored in the database column "state" (default 0, READY).
 * The active states PROGRESSING, READY and WAIT lie below PAUSE; updateAllToWait raises those
 * below WAIT.
 */
public enum OfflineState {
    PROGRESSING(-1),
    READY(0),
    WAIT(1),
    PAUSE(2),
    DONE(3);

    private int value;

    private OfflineState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
