/*
 * Remembers the last seen Configuration and screen density so that a loader can tell whether
 * resources changed enough to reload.
 */
package me.papa.loader;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;

public class InterestingConfigChanges {

	final Configuration configuration = new Configuration();

	int densityDpi;

	/**
	 * 比配新的设备配置，是否发生了需要更改的地方 （目前就只识别的：densityDpi 和 android:config跟 manifest一致性）
	 */
	@SuppressLint("InlinedApi")
	final boolean checkChanged(Resources resources) {
		boolean requiresNotification = false;

		// updateFrom copies the new values in and returns a bitmask of the fields that differed.
		// densityDpi starts at 0, so the first call reports a change whenever the density is
		// nonzero.
		int changes = configuration.updateFrom(resources.getConfiguration());

		final int densityChanged = (this.densityDpi != resources
				.getDisplayMetrics().densityDpi) ? 1
				: 0;

		// Only density, locale, UI mode and screen layout count. Other differences, such as
		// orientation, are stored without triggering a reload.
		if (densityChanged != 0
				|| (changes & (ActivityInfo.CONFIG_LOCALE | ActivityInfo.CONFIG_UI_MODE | ActivityInfo.CONFIG_SCREEN_LAYOUT)) != 0) {
			this.densityDpi = resources.getDisplayMetrics().densityDpi;
			requiresNotification = true;
		}

		return requiresNotification;
	}
}
