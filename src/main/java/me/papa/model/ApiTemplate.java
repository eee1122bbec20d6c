/*
 * Declares an empty public class in this package, with no fields or methods.
 */
package me.papa.model;

public class ApiTemplate {
}
