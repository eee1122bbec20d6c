/*
 * Holds a custom permission name string inside a nested permission class.
 */
package me.papa;

public final class Manifest {

  public static final class permission {

    /**
     * getuiSDK 需要申明权限
     */
    public static final String GexinService = "gexin.permission.GexinService";
  }
}
