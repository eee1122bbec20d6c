/*
 * Three play-list modes, each carrying a fixed integer code from 0 to 2, returned by getValue.
 */
package me.papa.model;

public enum PlayListMode {
	MODE_CYCLE(0),
    MODE_WIFI(1),
    MODE_CLOSE(2);
    
    private int value = 0;

    PlayListMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
