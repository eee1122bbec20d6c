package me.papa.enumeration;

/**
 * Play mode of the media controller: the play list in order, or one post repeated.
 */
public enum PlayMode {
    MODE_SIGLE_CYCLE,
    MODE_ORDER_PLAY;
}
