/*
 * Stand-in for the Getui push SDK class unnamed.ll (obscured name): its log.
 */
package unnamed;

import android.util.Log;

public class ll {

    public static void b(String tag, String message) {
        Log.d(tag, message);
    }

    public static void c(String tag, String message) {
        Log.i(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }
}
