package me.papa.listener;

/**
 * The download callbacks the offline list gives the offline controller.
 */
public interface OfflineCallBacks extends DownLoadCallBacks {
}
