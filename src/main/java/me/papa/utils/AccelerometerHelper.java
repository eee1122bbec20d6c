/*
 * Two mutable static tuning values with no logic of their own.
 */
package me.papa.utils;

public class AccelerometerHelper {

    public static double accelerationThreshold = 0.02;
    public static double shakeForce = 3.0;

}
