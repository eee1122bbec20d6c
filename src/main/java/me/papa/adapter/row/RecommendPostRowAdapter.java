/*
 * Declares an empty row adapter class that has no fields or methods.
 */
package me.papa.adapter.row;

public class RecommendPostRowAdapter {

}
