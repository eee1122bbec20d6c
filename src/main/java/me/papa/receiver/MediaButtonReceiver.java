/*
 * Turns media-button broadcasts into playback commands. onReceive queues each key event on a
 * static Handler with a 200 ms delay, keyed by key code and action. It skips the event if the same
 * key and action is already pending, which collapses repeats. The handler maps key presses to
 * play/pause, stop, next, previous and starting a seek, and key releases to stopping a seek.
 */
package me.papa.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;

import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;

public class MediaButtonReceiver extends BroadcastReceiver {

	/**
	 * Static so pending messages outlive each onReceive call and are shared by all instances.
	 * onReceive also locks on it while checking and queueing.
	 */
	private static Handler keyHandler = new Handler() {

		public void handleMessage(Message msg) {
			KeyEvent keyEvent = (KeyEvent) msg.obj;

			int keycode = keyEvent.getKeyCode();
			int action = keyEvent.getAction();

			if (action == KeyEvent.ACTION_DOWN) {
				switch (keycode) {
				// Headset hook, play/pause, pause and play all go to the same remotePlay call.
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					PlayListController.getInstance().remotePlay();
					break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					MediaController.getInstance().stop();
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					PlayListController.getInstance().playNext();
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					PlayListController.getInstance().playPrevious();
					break;
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					MediaController.getInstance().startFastForward();
					break;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					MediaController.getInstance().startBackForward();
					break;
				default:
					break;
				}
			} else if (action == KeyEvent.ACTION_UP) {
				switch (keycode) {
				case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
					MediaController.getInstance().stopFastForward();
					break;
				case KeyEvent.KEYCODE_MEDIA_REWIND:
					MediaController.getInstance().stopBackForward();
					break;
				default:
					break;
				}
			}

		}

	};

	private int keyEventId(KeyEvent event) {
		// Keeps key and action apart for these media keys. For example, KEYCODE_MEDIA_NEXT (87)
		// gives 87 on ACTION_DOWN (0) and 1087 on ACTION_UP (1).
		return event.getKeyCode() + event.getAction() * 1000;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		Parcelable parcelable = intent
				.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		if (parcelable == null) {
			return;
		}
		KeyEvent event = (KeyEvent) parcelable;
		// Broadcasts carrying this flag as true are ignored entirely.
		boolean onlyPause = intent.getBooleanExtra("me.papa.AudioPlayService.ARGUMENT_KEY_PAUSE_OTHER", false);
		if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction) && !onlyPause) {
			int keyId = keyEventId(event);
			synchronized (keyHandler) {
				// A second identical event inside the 200 ms window is dropped, so a press
				// delivered twice acts once.
				if (!keyHandler.hasMessages(keyId)) {
					Message keyMsg = Message.obtain();
					keyMsg.obj = event;
					keyMsg.what = keyId;
					keyHandler.sendMessageDelayed(keyMsg, 200);
				}
			}
		}
	}

}
