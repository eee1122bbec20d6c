/*
 * Pairs a public 1024-byte buffer with a public int length; callers read and set both directly.
 */
package me.papa.model;

public class WriteData {
	public int length;
	public byte[] buffer = new byte[1024];
}
