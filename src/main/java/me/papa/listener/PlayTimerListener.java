/*
 * Shows a sleep-timer choice dialog on click. A chosen delay schedules the audio play service to
 * start, with a timer flag, after that delay. The choice is stored on the shared MediaController.
 * The pendingIntent field lets each new choice cancel the alarm set by the previous one. The
 * result listener hears whether a timer was set or turned off.
 */
package me.papa.listener;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import me.papa.AppContext;
import me.papa.R;
import me.papa.controller.MediaController;
import me.papa.service.AudioPlayService;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.dialog.TimerDialogBuilder;

public class PlayTimerListener implements View.OnClickListener {

	public static final String PLAYER_SLEEP_TIMER = "timer";
	private Context context;
	private AlarmManager alarmManager;
	/**
	 * Kept across dialogs so that a later choice, including the off row, can cancel the alarm
	 * scheduled before it.
	 */
	private PendingIntent pendingIntent;
	private PlayTimerResultListener resultListener;
	public static final int PLAYER_TIMER_SHUTDOWN = 0;
	private long delayMillis;

	public PlayTimerListener(Context context, PlayTimerResultListener resultListener) {
		this.context = context;
		this.resultListener = resultListener;
	}

	@Override
	public void onClick(View v) {
		showTimerDialog();
	}

	public BaseDialog showTimerDialog() {
		alarmManager = (AlarmManager) AppContext.getContext().getSystemService(Context.ALARM_SERVICE);
		String[] stringArray = AppContext.getContext().getResources().getStringArray(R.array.sleep_time);
		// The checked row is the current PlayTime's ordinal, so row positions match the enum order
		// used in the switch below.
		BaseDialog dlg = new PapaDialogBuilder(context)
				.setTitle(R.string.player_sleep_timer)
				.setSingleChoiceItems(stringArray, MediaController.getInstance().getPlayTime().ordinal(), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							// Turning the timer off cancels any pending alarm and returns early,
							// so no new alarm is scheduled and onSetting is not called.
							case PLAYER_TIMER_SHUTDOWN:
								if (alarmManager != null && pendingIntent != null) {
									alarmManager.cancel(pendingIntent);
								}
								MediaController.getInstance().setPlayTime(TimerDialogBuilder.PlayTime.PLAY_TIMER_SHUTDOWN);
								if (resultListener != null) {
									resultListener.onShutDown();
								}
								dialog.dismiss();
								return;
							case 1:
								// Each delay is minutes times 60 * 1000; for example row 1 gives
								// 300000 ms and row 6 gives 3600000 ms.
								delayMillis = 5 * 60 * 1000;
								//六种定时停止播放
								MediaController.getInstance().setPlayTime(TimerDialogBuilder.PlayTime.PLAY_TIMER_FIVE_MINUTES);//5分钟
								break;
							case 2:
								delayMillis = 10 * 60 * 1000;
								MediaController.getInstance().setPlayTime(TimerDialogBuilder.PlayTime.PLAY_TIMER_TEN_MINUTES);//10分钟
								break;
							case 3:
								delayMillis = 15 * 60 * 1000;
								MediaController.getInstance().setPlayTime(TimerDialogBuilder.PlayTime.PLAY_TIMER_FIFTEEN_MINUTES);//15分钟
								break;
							case 4:
								delayMillis = 30 * 60 * 1000;
								MediaController.getInstance().setPlayTime(TimerDialogBuilder.PlayTime.PLAY_TIMER_THIRTY_MINUTES);//30分钟
								break;
							case 5:
								delayMillis = 45 * 60 * 1000;
								MediaController.getInstance().setPlayTime(TimerDialogBuilder.PlayTime.PLAY_TIMER_FORTYFIVE_MINUTES);//45分钟
								break;
							case 6:
								delayMillis = 60 * 60 * 1000;
								MediaController.getInstance().setPlayTime(TimerDialogBuilder.PlayTime.PLAY_TIMER_ONE_HOUR);//60分钟
								break;
							default:
								break;
						}
						// The old alarm is cancelled first so only the latest choice can fire.
						if (alarmManager != null && pendingIntent != null) {
							alarmManager.cancel(pendingIntent);
						}
						Intent intent = new Intent(context, AudioPlayService.class);//音频播放器的Service由计时器控制
						intent.putExtra(PLAYER_SLEEP_TIMER,true);//标记,处理时间到了停止播放的逻辑
						pendingIntent = PendingIntent.getService(context, 0, intent, 0);
						// RTC counts wall-clock time and does not wake a sleeping device; the
						// service starts at now plus delayMillis.
						alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()
								+ delayMillis, pendingIntent);
						// Only a play time other than the off entry reports onSetting.
						if(MediaController.getInstance().getPlayTime().ordinal() != PLAYER_TIMER_SHUTDOWN
								&& resultListener != null){
							resultListener.onSetting();
						}
						dialog.dismiss();
					}
				}).setCancelable(true).create();
		dlg.show();
		return dlg;
	}

	/**
	 * Outcome of the dialog: onSetting after a timer is scheduled, onShutDown after it is turned
	 * off.
	 */
	public interface PlayTimerResultListener{
		void onSetting();
		void onShutDown();
	}
}
