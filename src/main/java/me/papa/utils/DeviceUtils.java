/*
 * Decides whether the audio-picture feature runs on this device. It checks the manufacturer and
 * model, joined, for any substring on a block list, and caches the answer in a static field so the
 * check runs only once.
 */
package me.papa.utils;

import me.papa.AppContext;
import me.papa.model.DeviceInfo;

public class DeviceUtils {
	private static final String[] unsupportedAudioPicDevices = { "samsungSM-C101", "samsungGT-I9500" };

	/**
	 * 0 means not yet checked, 1 supported, 2 unsupported.
	 */
	private static int audioPicState;

	public static boolean isSupportAudioPic() {
		boolean result = true;
		if (audioPicState == 1) {
			result = true;
		} else if (audioPicState == 2) {
			result = false;
		} else {
			DeviceInfo deviceInfo = DeviceInfo.getInstance(AppContext.getContext());
			String deviceInfoStr = deviceInfo.manufacturer + deviceInfo.model;

			for (String devicesInfoItem : unsupportedAudioPicDevices) {
				if (deviceInfoStr.contains(devicesInfoItem)) {
					result = false;
					break;
				}
			}

			if (result) {
				audioPicState = 1;
			} else {
				audioPicState = 2;
			}
		}

		return result;
	}
}
