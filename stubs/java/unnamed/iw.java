/*
 * Stand-in for the Getui push SDK class unnamed.iw (obscured name): screen size (y = width,
 * z = height) and E, the folder where pictures of push messages are kept.
 */
package unnamed;

public class iw {

    public static int y;

    public static int z;

    public static String E;
}
