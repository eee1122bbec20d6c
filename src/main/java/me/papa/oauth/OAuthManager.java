/*
 * Exposes an app key and an app secret as mutable public static strings.
 */
package me.papa.oauth;

public class OAuthManager {
	public static String sinaAppKey = "sina_k";
	public static String sinaAppSecret = "sina_s";
}
