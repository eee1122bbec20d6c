/*
 * Static helpers drive a recording overlay inside a container the caller passes in. They switch
 * its loading, recording, lock and cancel subviews, pick a volume icon, show countdown or hint
 * text in one shared text view, and fade the container in and out. publishRecord checks a finished
 * RecordInfo before handing it to a callback. The static moving flag links the calls: a drag with
 * lock and cancel allowed sets it, and changeVolume or a release over a target clears it. While it
 * is set, showRecordLayout does not bring back the recording subview.
 */
package me.papa.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.RecordInfo;

public class RecordUtil {

	/**
	 * Receives a RecordInfo from publishRecord only once it has passed every check there.
	 */
	public interface RecordPublishCallback {

		void onPublish(RecordInfo recordInfo);
	}

	/**
	 * True while the lock and cancel targets replace the recording subview during a drag, so a
	 * state update in mid-drag does not redraw the recording view over them.
	 */
	private static boolean moving;

	/**
	 * Stored and returned as given; it starts at 0 until setMaxDuration runs.
	 */
	private static int maxDuration;

	private static boolean needWriteWavFile = true;

	/**
	 * Any volume update ends a drag: it hides both targets and resets moving, so a later
	 * showRecordLayout may show the recording subview again.
	 */
	public static void changeVolume(ViewGroup containerLayout, double volume,
			String middleAreaHint) {
		containerLayout.findViewById(R.id.record_lock_layout).setVisibility(
				View.GONE);
		containerLayout.findViewById(R.id.record_cancel_layout).setVisibility(
				View.GONE);
		moving = false;

		ImageView recordIcon = (ImageView) containerLayout
				.findViewById(R.id.record_icon);
		// Each whole step of volume picks the next of 14 frames. For example 3.5 first passes the
		// volume < 4 test and shows frame 04; negative values show frame 01, and 13 or more shows
		// frame 14.
		if (volume < 1) {
			recordIcon.setImageResource(R.drawable.record_animate_01);
		} else if (volume < 2) {
			recordIcon.setImageResource(R.drawable.record_animate_02);
		} else if (volume < 3) {
			recordIcon.setImageResource(R.drawable.record_animate_03);
		} else if (volume < 4) {
			recordIcon.setImageResource(R.drawable.record_animate_04);
		} else if (volume < 5) {
			recordIcon.setImageResource(R.drawable.record_animate_05);
		} else if (volume < 6) {
			recordIcon.setImageResource(R.drawable.record_animate_06);
		} else if (volume < 7) {
			recordIcon.setImageResource(R.drawable.record_animate_07);
		} else if (volume < 8) {
			recordIcon.setImageResource(R.drawable.record_animate_08);
		} else if (volume < 9) {
			recordIcon.setImageResource(R.drawable.record_animate_09);
		} else if (volume < 10) {
			recordIcon.setImageResource(R.drawable.record_animate_10);
		} else if (volume < 11) {
			recordIcon.setImageResource(R.drawable.record_animate_11);
		} else if (volume < 12) {
			recordIcon.setImageResource(R.drawable.record_animate_12);
		} else if (volume < 13) {
			recordIcon.setImageResource(R.drawable.record_animate_13);
		} else {
			recordIcon.setImageResource(R.drawable.record_animate_14);
		}

		TextView recordText = (TextView) containerLayout
				.findViewById(R.id.record_text);
		// The text view is cleared only while it still shows middleAreaHint (compared ignoring
		// case), so a countdown written by recordCountDown stays visible.
		CharSequence currentHint = recordText.getText();
		if (!TextUtils.isEmpty(currentHint)
				&& StringUtils.equalsIgnoreCase(currentHint.toString(),
						middleAreaHint)) {
			recordText.setVisibility(View.GONE);
			recordText.setText(null);
		}
	}

	public static int getMaxDuration() {
		return maxDuration;
	}

	/**
	 * The text is cleared at once, but the container stays visible until the fade-out ends; a
	 * container that is not visible is left as it is, with no animation.
	 */
	public static void hideRecordLayout(final ViewGroup containerLayout) {
		TextView recordText = (TextView) containerLayout
				.findViewById(R.id.record_text);
		recordText.setText(null);
		recordText.setVisibility(View.GONE);
		if (containerLayout.getVisibility() == View.VISIBLE) {
			Animation anim = AnimationUtils.loadAnimation(
					AppContext.getContext(), R.anim.fade_out);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					containerLayout.setVisibility(View.GONE);
					containerLayout.clearAnimation();
				}
			});
			containerLayout.startAnimation(anim);
		}
	}

	public static boolean isNeedWriteWavFile() {
		return RecordUtil.needWriteWavFile;
	}

	/**
	 * Both checks go only by the case-sensitive file extension and return false for null or empty
	 * paths, so "a.SPX" does not count as Speex.
	 */
	public static boolean isSpeexEncoded(String filePath) {
		return !TextUtils.isEmpty(filePath) && filePath.endsWith(".spx");
	}

	public static boolean isWavEncoded(String filePath) {
		return !TextUtils.isEmpty(filePath) && filePath.endsWith(".wav");
	}

	/**
	 * The checks run in order and the first match shows its toast and stops: error code 1, then a
	 * null processed path, then a duration under 1500. With error code 0, a path and duration 2000
	 * the record is published; with duration 1499 only the too-short toast appears.
	 */
	public static void publishRecord(final Context context,
			final RecordInfo recordInfo, RecordPublishCallback callback) {
		if (recordInfo.getErrorCode() == 1) {
			Toaster.toastShort(R.string.audio_recorder_error_unknown);
		} else if (recordInfo.getProcessedFilePath() == null) { // 没有录制到声音文件
			Toaster.toastShort(R.string.empty_file);
		} else if (recordInfo.getDuration() < 1500) { // 录制声音太短
			Toaster.toastShort(R.string.record_too_short);
		} else {
			callback.onPublish(recordInfo);
		}
	}

	public static void recordButtonActionMove(boolean couldLockAndCancel,
			ViewGroup containerLayout, int x, int y) {
		ViewGroup recordingLayout = (ViewGroup) containerLayout
				.findViewById(R.id.recording_layout);
		ImageView recordIcon = (ImageView) containerLayout
				.findViewById(R.id.record_icon);
		TextView middleText = (TextView) containerLayout
				.findViewById(R.id.record_text);
		if (couldLockAndCancel) {
			recordingLayout.setVisibility(View.GONE);
			moving = true;
			// While the loading view is visible the targets are neither shown nor highlighted,
			// though moving has already been set.
			if (containerLayout.findViewById(R.id.record_loading)
					.getVisibility() != View.VISIBLE) { // 加载界面消失时才响应动作
				ViewGroup lockLayout = (ViewGroup) containerLayout
						.findViewById(R.id.record_lock_layout);
				ViewGroup cancelLayout = (ViewGroup) containerLayout
						.findViewById(R.id.record_cancel_layout);
				lockLayout.setVisibility(View.VISIBLE);
				cancelLayout.setVisibility(View.VISIBLE);
				ImageView lockIcon = (ImageView) containerLayout
						.findViewById(R.id.record_lock_icon);
				ImageView cancelIcon = (ImageView) containerLayout
						.findViewById(R.id.record_cancel_icon);

				if (ViewUtils.isPointInView(x, y, lockLayout)) {
					lockIcon.setImageResource(R.drawable.record_lock_pressed);
				} else {
					lockIcon.setImageResource(R.drawable.record_lock_normal);
				}

				if (ViewUtils.isPointInView(x, y, cancelLayout)) { // 手指划在取消区域
					cancelIcon
							.setImageResource(R.drawable.record_cancel_pressed_middle);
				} else {
					cancelIcon
							.setImageResource(R.drawable.record_cancel_normal_middle);
				}
			}
		} else {
			boolean inCancelArea = false;
			CharSequence middleHint = middleText.getText();
			// In this mode a point inside the recording subview counts as the cancel area and
			// switches the large icon to its pressed image.
			if (ViewUtils.isPointInView(x, y, recordingLayout)) { // 手指划在取消区域
				inCancelArea = true;
			} else {
				// Outside that area the cancel hint is written only when the text view is empty,
				// so existing text is not replaced.
				if (TextUtils.isEmpty(middleHint)) {
					middleText.setText(R.string.cancel_area);
					middleText.setVisibility(View.VISIBLE);
				}
			}
			if (inCancelArea) {
				recordIcon
						.setImageResource(R.drawable.record_cancel_pressed_large);
			} else {
				recordIcon
						.setImageResource(R.drawable.record_cancel_normal_large);
			}
		}
	}

	/**
	 * Returns true only for a release over the lock target. A release over either target hides
	 * both targets and the loading view and clears moving; a release anywhere else changes no
	 * views and leaves moving as it was.
	 */
	public static boolean recordButtonActionUp(ViewGroup containerLayout,
			int x, int y) {
		ViewGroup lockLayout = (ViewGroup) containerLayout
				.findViewById(R.id.record_lock_layout);
		ViewGroup cancelLayout = (ViewGroup) containerLayout
				.findViewById(R.id.record_cancel_layout);
		boolean inLock = ViewUtils.isPointInView(x, y, lockLayout);
		boolean inCancel = ViewUtils.isPointInView(x, y, cancelLayout);
		if (inLock || inCancel) {
			lockLayout.setVisibility(View.GONE);
			cancelLayout.setVisibility(View.GONE);
			containerLayout.findViewById(R.id.record_loading).setVisibility(
					View.GONE);
			moving = false;
		}
		return inLock;
	}

	public static void recordCountDown(ViewGroup containerLayout,
			String prefix, String suffix, int value) {
		TextView recordText = (TextView) containerLayout
				.findViewById(R.id.record_text);
		// With prefix "Left ", suffix "s" and value 5 the text reads "Left 5s"; a null prefix or
		// suffix is printed as "null" by string concatenation.
		recordText.setText(prefix + value + suffix);
		recordText.setVisibility(View.VISIBLE);
	}

	public static void setMaxDuration(int maxDuration) {
		RecordUtil.maxDuration = maxDuration;
	}

	public static void setNeedWriteWavFile(boolean needWriteWavFile) {
		RecordUtil.needWriteWavFile = needWriteWavFile;
	}

	/**
	 * Acts only for a non-null record in the Recording state. It then always hides the loading
	 * view, but shows the recording subview and fades the container in only when no drag is in
	 * progress.
	 */
	public static void showRecordLayout(ViewGroup containerLayout,
			RecordInfo recordInfo) {
		if (recordInfo != null
				&& recordInfo.getRecordState() == RecordInfo.RecordState.Recording) {
			containerLayout.findViewById(R.id.record_loading).setVisibility(
					View.GONE);
			if (!moving) {
				containerLayout.findViewById(R.id.recording_layout)
						.setVisibility(View.VISIBLE);
				if (containerLayout.getVisibility() != View.VISIBLE) {
					containerLayout.setVisibility(View.VISIBLE);
					Animation anim = AnimationUtils.loadAnimation(
							AppContext.getContext(), R.anim.fade_in);
					containerLayout.startAnimation(anim);
				}
			}
		}
	}

	/**
	 * Shows the loading view in place of every other subview; unlike changeVolume it leaves moving
	 * unchanged.
	 */
	public static void showRecordLoading(ViewGroup containerLayout) {
		containerLayout.findViewById(R.id.record_cancel_layout).setVisibility(
				View.GONE);
		containerLayout.findViewById(R.id.record_lock_layout).setVisibility(
				View.GONE);
		containerLayout.findViewById(R.id.recording_layout).setVisibility(
				View.GONE);
		containerLayout.findViewById(R.id.record_loading).setVisibility(
				View.VISIBLE);
		// The fade-in runs only when the container changes from hidden to visible, so repeated
		// calls while it is shown do not restart it.
		if (containerLayout.getVisibility() != View.VISIBLE) {
			containerLayout.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(
					AppContext.getContext(), R.anim.fade_in);
			containerLayout.startAnimation(anim);
		}
	}

	// The names the older recording screens use for the helpers above.

	public static void hideRecordPanel(ViewGroup containerLayout) {
		hideRecordLayout(containerLayout);
	}

	public static void hideRecordingPanel(ViewGroup containerLayout) {
		hideRecordLayout(containerLayout);
	}

	/**
	 * The int volume widens to double, so a value of 3 shows frame 04.
	 */
	public static void updateVolume(ViewGroup containerLayout, int volume, String middleAreaHint) {
		changeVolume(containerLayout, volume, middleAreaHint);
	}

	public static void showCountdown(ViewGroup containerLayout, String prefix, String suffix, int value) {
		recordCountDown(containerLayout, prefix, suffix, value);
	}

	public static void updateCountdown(ViewGroup containerLayout, String prefix, String suffix, int value) {
		recordCountDown(containerLayout, prefix, suffix, value);
	}

	public static void updateRecordPanel(ViewGroup containerLayout, RecordInfo recordInfo) {
		showRecordLayout(containerLayout, recordInfo);
	}

	public static void showRecordPrepared(ViewGroup containerLayout, RecordInfo recordInfo) {
		showRecordLayout(containerLayout, recordInfo);
	}

	public static void showRecordPanel(ViewGroup containerLayout) {
		showRecordLoading(containerLayout);
	}

	public static void showRecordingPanel(ViewGroup containerLayout) {
		showRecordLoading(containerLayout);
	}

	public static void showRecording(ViewGroup containerLayout) {
		showRecordLoading(containerLayout);
	}

	public static void showSlideTip(boolean couldLockAndCancel, ViewGroup containerLayout, int x, int y) {
		recordButtonActionMove(couldLockAndCancel, containerLayout, x, y);
	}

	public static void updateSlideState(boolean couldLockAndCancel, ViewGroup containerLayout, int x, int y) {
		recordButtonActionMove(couldLockAndCancel, containerLayout, x, y);
	}

	public static boolean checkLock(ViewGroup containerLayout, int x, int y) {
		return recordButtonActionUp(containerLayout, x, y);
	}
}
