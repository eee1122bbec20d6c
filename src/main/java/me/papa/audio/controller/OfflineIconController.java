/*
 * Binds the offline-download icon of feed rows, with optional status text and a click target, to
 * the download state stored in the local database. A fixed pool of ten holders is reused
 * round-robin. Each add rebinds the next holder, registers it with DownloadController as a
 * state-change listener, and draws the saved state at once. Later DownloadController callbacks and
 * update calls redraw through applyState. Clicking starts, pauses or resumes a download, or opens
 * the post detail once it is done. Because slots are recycled, the eleventh binding takes over the
 * holder of the first.
 */
package me.papa.audio.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import me.papa.AppContext;
import me.papa.R;
import me.papa.activity.LoginRegisterActivity;
import me.papa.audio.task.DownloadController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.detail.fragment.FeedDetailFragment;
import me.papa.enumeration.FeedType;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.FeedInfo;
import me.papa.model.PostInfo;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.utils.FragmentUtils;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.widget.CircleProgressView;

public class OfflineIconController {

	private static OfflineIconController instance;

	/**
	 * Lazily created on first use; its Handler is bound to the looper of the thread that first
	 * calls this.
	 */
	public static OfflineIconController getInstance() {
		if (instance == null) {
			instance = new OfflineIconController();
		}

		return instance;
	}

	private ArrayList<IconHolder> holders;
	private int currentIndex = 0;
	private Handler handler = new Handler();
	/**
	 * Pool size: at most this many icons are tracked at once.
	 */
	public static final int MAX_MUM = 10;

	private OfflineIconController() {
		holders = new ArrayList<IconHolder>(MAX_MUM);
		for (int i = 0; i < MAX_MUM; i++) {
			this.holders.add(new IconHolder());
		}
	}

	public void add(Context context, int iconType, View container,
			CircleProgressView progressView, TextView statusText, PostInfo postInfo) {
		add(context, iconType, container, progressView, statusText,
				FeedStore.getInstance().create(postInfo));
	}

	public void add(Context context, int iconType, View container,
			CircleProgressView progressView, TextView statusText,
			FeedInfo feedInfo) {

		if (feedInfo == null) {
			return;
		}

		// Only iconType 1 draws a progress ring; other types have it disabled before binding.
		if (iconType != 1) {
			progressView.setCircleProgessEnabled(false);
		}

		// Example: after ten adds currentIndex is 10, so the eleventh add wraps to slot 0, rebinds
		// the first holder and leaves currentIndex at 1.
		currentIndex = currentIndex % MAX_MUM;
		IconHolder holder = this.holders.get(currentIndex);
		holder.setValue(context, iconType, container, progressView, statusText,
				feedInfo);
		DownloadController.getInstance().addStateChangeListener(holder);
		currentIndex++;
	}

	public void add(Context context, View container,
			CircleProgressView progressView, TextView statusText,
			FeedInfo feedInfo) {
		add(context, 0, container, progressView, statusText, feedInfo);
	}

	/**
	 * The feed rows' offline icon (a CircleProgressView) is its own click target, with no status
	 * text.
	 */
	public void bindIcon(Context context, View icon, FeedInfo feedInfo) {
		add(context, 0, icon, (CircleProgressView) icon, null, feedInfo);
	}

	public void removeSlot(PostInfo postInfo) {
		remove(AppContext.getContext(), postInfo);
	}

	public void refreshInfos(Context context) {
		update(context);
	}

	/**
	 * Clearing feedInfo makes getAudioId null so update skips the holder, and getPostId null so
	 * applyState ignores later changes. The click listener still works because it uses the feed
	 * captured in setValue.
	 */
	public void remove(Context context, PostInfo postInfo) {
		if (postInfo == null) {
			return;
		}

		// Unbinds the first matching holder; its slot stays in the pool for reuse.
		for (IconHolder holder : this.holders) {
			if (postInfo.getId().equals(holder.getPostId())) {
				holder.feedInfo = null;
				return;
			}
		}
	}

	public void update(Context context) {
		if (this.holders.size() < 0) {
			return;
		}

		// Each bound holder re-reads its record; a holder without a record is reset to its normal
		// icon.
		for (IconHolder holder : this.holders) {

			// Holders with no audio id are skipped.
			if (TextUtils.isEmpty(holder.getAudioId())) {
				continue;
			}

			AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance()
					.query(holder.getAudioId());
			if (offlineInfo != null) {
				holder.applyState(offlineInfo);
			} else {
				holder.resetOffLineIcon();
			}
		}
	}

	// OnStateChangeListener
	private class IconHolder implements DownloadController.OnStateChangeListener {
		private View container;
		private Context context;
		private CircleProgressView progressView;
		private FeedInfo feedInfo;
		private TextView statusText;

		/**
		 * Set from iconType by applyIconResources for types 0, 1 and 2; any other type leaves the
		 * previous ids.
		 */
		private int normalIcon, pauseIcon, doneIcon;
		private int iconType;

		private void applyIconResources() {

			switch (this.iconType) {
			case 0:
				normalIcon = R.drawable.feed_post_offline_normal;
				pauseIcon = R.drawable.feed_post_offline_normal;
				doneIcon = R.drawable.icon_download_dary;
				break;
			case 1:
				normalIcon = R.drawable.circleprogress_offline;
				pauseIcon = R.drawable.circleprogress_offline_pause;
				doneIcon = R.drawable.circleprogress_offline_done;
				break;
			case 2:
				normalIcon = R.drawable.icon_download_dary;
				pauseIcon = R.drawable.icon_download_dary;
				doneIcon = R.drawable.icon_download_dary;
				break;
			}
		}

		/**
		 * The post-id check keeps a holder from drawing a record for another post. The view is
		 * then detached from DownloadController before the state decides whether to reattach it.
		 */
		private void applyState(AudioOfflineInfo offlineInfo) {

			if (offlineInfo == null) {
				return;
			}

			if (!offlineInfo.getPostId().equals(getPostId())) {
				return;
			}

			DownloadController.getInstance().removeCircleView(
					offlineInfo.getAudioInfo().getId());
			progressView.setHideBound(true);

			// While progressing or ready, type 1 shows a pause image, and its ring is attached for
			// live progress only while progressing. The other types run the download animation,
			// started 200 ms later through the handler.
			if (offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.PROGRESSING
					.getValue()
					|| offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.READY
							.getValue()) {
				progressView.setVisibility(View.VISIBLE);

				if (this.iconType == 1) {
					progressView.setCircleProgessEnabled(true);
					progressView.setImageResource(R.drawable.offline_style_pause);
					if (offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.PROGRESSING
							.getValue()) {
						DownloadController.getInstance()
								.addDownloadCircleView(
										offlineInfo.getAudioInfo(), progressView);
					}
					this.progressView.setHideBound(false);
				} else {
					final AnimationDrawable animationDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.offline_download_anim);

					progressView.setImageDrawable(animationDrawable);
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								animationDrawable.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 200);

				}

				if (statusText != null) {
					if (iconType != 2) {
						statusText.setTextColor(AppContext.getContext()
								.getResources()
								.getColor(R.color.black_fade));
					}
					statusText.setText(R.string.offline_downing_pause);
				}

			} else if (offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.PAUSE
					.getValue()) {
				progressView.setVisibility(View.VISIBLE);
				progressView.setHideBound(true);
				DownloadController.getInstance().removeCircleView(
						offlineInfo.getAudioInfo().getId());
				progressView.setCircleProgessEnabled(false);
				progressView.setProgress(0);
				progressView.setImageResource(this.pauseIcon);
				if (statusText != null) {
					if (iconType != 2) {
						statusText.setTextColor(AppContext.getContext()
								.getResources()
								.getColor(R.color.black_fade));
					}

					statusText.setText(R.string.offline_downing_pause);
				}
			} else if (offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.DONE
					.getValue()) {
				DownloadController.getInstance().removeCircleView(
						offlineInfo.getAudioInfo().getId());
				progressView.setHideBound(true);
				progressView.setProgress(0);
				if (iconType == 1) {
					progressView.setCircleProgessEnabled(false);
				}

				if (statusText != null) {
					statusText.setTextColor(AppContext.getContext()
							.getResources()
							.getColor(R.color.dark_gray));
					statusText.setText(R.string.offline_done);
				}
				progressView.setImageResource(this.doneIcon);
			}
		}

		public String getAudioId() {
			// Null-safe along feed, post and audio; returns null when any link is missing.
			return feedInfo != null && feedInfo.getPost() != null
					&& feedInfo.getPost().getAudio() != null ? feedInfo
					.getPost().getAudio().getId() : null;
		}

		public String getPostId() {
			return feedInfo != null && feedInfo.getPost() != null ? feedInfo
					.getPost().getId() : null;
		}

		@Override
		public void onChange(AudioOfflineInfo offlineInfo) {
			applyState(offlineInfo);
		}

		/**
		 * Draws the type's idle look; only type 1 also gets the circle background.
		 */
		public void resetOffLineIcon() {
			progressView.setCircleProgessEnabled(false);

			progressView.setImageResource(this.normalIcon);
			if (this.iconType == 1) {
				progressView.setBackgroundResource(R.drawable.circle_progress_bg);
			}
		}

		/**
		 * Order matters: icon ids are set before resetOffLineIcon reads normalIcon, and the saved
		 * state is applied last so it overrides the reset look.
		 */
		public void setValue(Context context, int iconType,
				View container, CircleProgressView progressView,
				TextView statusText, final FeedInfo feedInfo) {
			this.container = container;
			this.progressView = progressView;
			this.context = context;
			this.feedInfo = feedInfo;
			this.statusText = statusText;
			this.iconType = iconType;
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Logged-out users are sent to login and nothing else happens.
					if (!AuthHelper.getInstance().isLogined()) {
						LoginRegisterActivity.showUp(IconHolder.this.context);
						return;
					}

					AudioOfflineInfo offlineInfo = MySqlLiteDataBase
							.getInstance().query(
									feedInfo.getPost()
											.getAudio().getId());

					// No record yet: a network is required, then a record is inserted. Off WiFi,
					// DownloadController is asked with callbacks that redraw on download or
					// cancel. On WiFi it is notified and the fresh record is drawn at once.
					if (offlineInfo == null) {
						if (!NetworkUtil.hasConnection()) {
							Toaster.toastLong(R.string.error_network_unkown);
							return;
						}

						if (MySqlLiteDataBase.getInstance().insert(
								feedInfo.getPost())) {
							if (!NetworkUtil.isWiFi()) {
								DownloadController.getInstance()
										.tryNotificationDataChage(
												IconHolder.this.context,
												getAudioId(),
												new DownloadController.CallBack() {

													@Override
													public void onDownload(
															AudioOfflineInfo offlineInfo) {
														applyState(offlineInfo);
													}

													@Override
													public void onCancel(
															AudioOfflineInfo offlineInfo) {
														applyState(offlineInfo);
													}
												});
							} else {
								DownloadController.getInstance()
										.notifyDataChanged();
								offlineInfo = MySqlLiteDataBase
										.getInstance()
										.query(feedInfo.getPost().getAudio()
												.getId());
								applyState(offlineInfo);
							}

							// When this makes the first offline entry, a synchronous local
							// broadcast is sent.
							if (MySqlLiteDataBase.getInstance().getOfflineCount() == 1) {
								LocalBroadcastManager
										.getInstance(IconHolder.this.context)
										.sendBroadcastSync(
												new Intent("me.papa.service.action_bar_updated"));
							}
						} else {
							Toaster.toastLong(R.string.failed_to_add_offline);
						}
					} else {
						// Clicks while progressing or ready stop the download. A paused entry is
						// saved as progressing and DownloadController is notified. A done entry
						// opens the post detail after storing the feed in FeedStore.
						if (offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.PROGRESSING
								.getValue()
								|| offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.READY
										.getValue()) {
							DownloadController.getInstance().stop(offlineInfo);
							applyState(offlineInfo);
						} else if (offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.PAUSE
								.getValue()) {
							offlineInfo
									.setState(AudioOfflineInfo.AudioOfflineState.PROGRESSING
											.getValue());
							MySqlLiteDataBase.getInstance().update(offlineInfo);
							DownloadController.getInstance().notifyDataChanged();
							applyState(offlineInfo);
						} else if (offlineInfo.getState() == AudioOfflineInfo.AudioOfflineState.DONE
								.getValue()) {
							Bundle bundle = new Bundle();
							FeedStore.getInstance().put(feedInfo);
							bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_POST_ID",
									feedInfo.getPost().getId());
							bundle.putString("me.papa.fragment.ARGUMENT_EXTRA_FEED_TYPE",
									FeedType.Post.getValue());
							FragmentUtils.navigateToPostActivity(IconHolder.this.context,
									new FeedDetailFragment(), bundle);
						}
					}
				}
			};

			// Without a container, both the progress view and the status text take the click, so
			// statusText must be non-null then.
			if (this.container != null) {
				this.container.setOnClickListener(onClickListener);
			} else {
				this.progressView.setOnClickListener(onClickListener);
				this.statusText.setOnClickListener(onClickListener);
			}
			applyIconResources();
			resetOffLineIcon();
			progressView.setProgress(0);
			// Tags the view with its audio id.
			progressView.setTag(getAudioId());

			AudioOfflineInfo offlineInfo = MySqlLiteDataBase.getInstance()
					.query(feedInfo.getPost().getAudio().getId());
			if (offlineInfo != null) {
				applyState(offlineInfo);
			}
		}
	}
}
