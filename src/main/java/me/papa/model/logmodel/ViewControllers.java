/*
 * Declares an empty class with no fields or methods.
 */
package me.papa.model.logmodel;

public class ViewControllers {
}
