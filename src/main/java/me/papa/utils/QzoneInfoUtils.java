/*
 * Declares only an interface with no methods, nested in an otherwise empty class.
 */
package me.papa.utils;

public class QzoneInfoUtils {

	public interface FetchQzoneInfoListener {
	}
}
