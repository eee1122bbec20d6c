package me.papa.enumeration;

/**
 * Look of the detail page's action bar.
 */
public enum ActionbarType {
    Transparent,
    Solid;
}
