/*
 * Stand-in for the Getui push SDK class unnamed.ja (obscured name): p is the app's files folder.
 */
package unnamed;

import java.io.File;

public class ja {

    public static File p;
}
