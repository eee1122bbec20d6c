package me.papa.enumeration;

/**
 * Where the splash screen sends the user.
 */
public enum LaunchStatus {
    LaunchStatusToHome,
    LaunchStatusToUnLogin,
    LaunchStatusToForbidden;
}
