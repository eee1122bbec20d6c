/*
 * An empty class with no fields or methods, so it has no behavior.
 */
package me.papa.listener;

public class WindowFocusChangedListener {
}
