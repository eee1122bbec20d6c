/*
 * Two-call contract for binding and unbinding push delivery, implemented by PushClientGetui.
 */
package me.papa.push;

public interface PushClient {
	void registPush();

	void unregistPush();
}
