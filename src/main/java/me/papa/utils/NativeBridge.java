/*
 * Declares one native method that looks up a string by key.
 */
package me.papa.utils;

public class NativeBridge {

    public static native String getPapaString(String key);
}
