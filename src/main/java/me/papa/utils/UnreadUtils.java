package me.papa.utils;

/**
 * Fetches the unread counts (timeline, messages, private messages, gifts...) into Variables and
 * hands them to a MessageCountListener: the count fetch of HomeActivityUtils, for the screens
 * outside the home screen.
 */
public class UnreadUtils extends HomeActivityUtils {
}
