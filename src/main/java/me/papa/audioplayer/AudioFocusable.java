/*
 * Callbacks that AudioFocusHelper uses to report audio focus gained or lost.
 */
package me.papa.audioplayer;

public interface AudioFocusable {
    public void onFocusGained();
    public void onFocusLost(boolean canDuck);
}
