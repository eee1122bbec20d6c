/*
 * Stand-in for the native library papa behind me.papa.utils.NativeBridge, whose C code is
 * missing: under Robolectric this shadow takes over getPapaString, which hides the client keys
 * and gives none.
 */
package me.papa.shadows;

import me.papa.utils.NativeBridge;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = NativeBridge.class, isInAndroidSdk = false)
public class ShadowUtilsNativeBridge {

    @Implementation
    protected static String getPapaString(String key) {
        return null;
    }
}
