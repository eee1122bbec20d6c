/*
 * Builds a single-choice dialog from the sleep-time strings and preselects the row at the ordinal
 * of the controller's current PlayTime. A tap passes that row's label and the PlayTime at the same
 * index to the MediaController, then closes the dialog.
 */
package me.papa.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;

import me.papa.R;
import me.papa.controller.MediaController;

/**
 * Sleep timer choice: the times of R.array.sleep_time, one PlayTime each in the same order. The
 * chosen time is handed to the MediaController.
 */
public class TimerDialogBuilder {

	/**
	 * Ordinals double as list rows in both directions, so order matters. For example, row 2 pairs
	 * with PLAY_TIMER_TEN_MINUTES. The string array must not have more entries than this enum, or
	 * values()[which] goes out of range.
	 */
	public enum PlayTime {
		PLAY_TIMER_SHUTDOWN,
		PLAY_TIMER_FIVE_MINUTES,
		PLAY_TIMER_TEN_MINUTES,
		PLAY_TIMER_FIFTEEN_MINUTES,
		PLAY_TIMER_THIRTY_MINUTES,
		PLAY_TIMER_FORTYFIVE_MINUTES,
		PLAY_TIMER_ONE_HOUR,
		PLAY_TIMER_UNTIL_OVER
	}

	private final Context context;

	public TimerDialogBuilder(Context context) {
		this.context = context;
	}

	public BaseDialog create() {
		final String[] times = context.getResources().getStringArray(R.array.sleep_time);
		return new PapaDialogBuilder(context)
				.setTitle(R.string.player_sleep_timer)
				.setSingleChoiceItems(times, MediaController.getInstance().getPlayTime().ordinal(),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MediaController.getInstance().setPlayTime(times[which], PlayTime.values()[which]);
								dialog.dismiss();
							}
						})
				.create();
	}
}
