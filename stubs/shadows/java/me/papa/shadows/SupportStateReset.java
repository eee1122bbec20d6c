/*
 * Stand-in for the process end between two runs of the app: Robolectric gives each test a new
 * application but keeps the support library's statics, so the LocalBroadcastManager of an earlier
 * test (its receivers, its pending broadcasts, its application context) would serve the next one.
 * Robolectric calls reset after each test (listed in META-INF/services); the next getInstance
 * builds a new manager on the new application. The crash handler that each application installs is
 * dropped too, so one test's application doesn't pass crashes on to the applications before it.
 */
package me.papa.shadows;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class SupportStateReset implements ShadowProvider {

    private static final String LOCAL_BROADCAST_MANAGER = "android.support.v4.content.LocalBroadcastManager";

    @Override
    public void reset(ClassTracker classTracker) {
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (!classTracker.isClassLoaded(LOCAL_BROADCAST_MANAGER)) {
            return;
        }
        try {
            Class<?> manager = Class.forName(LOCAL_BROADCAST_MANAGER, false, (ClassLoader) classTracker);
            Field instance = manager.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
