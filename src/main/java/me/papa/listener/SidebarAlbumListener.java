/*
 * Declares two callbacks: one with no arguments and one receiving an album id string.
 */
package me.papa.listener;

public interface SidebarAlbumListener {
    void onAlbumCreate();
    void onAddToAlbum(String albumId);
}
