/*
 * Lazily created single instance; the class holds no state and offers only access to that
 * instance.
 */
package me.papa.cache;

public class PaAudioHttpCacheStorage {

    private static PaAudioHttpCacheStorage instance;

    private PaAudioHttpCacheStorage() {

    }

    public static PaAudioHttpCacheStorage getInstance() {
        if (instance == null)
            instance = new PaAudioHttpCacheStorage();
        return instance;
    }

}
