/*
 * Shows the home feed list with pull-to-refresh, an ad pager header, player controls bound into
 * list rows, and uploads that are still pending. makeRequest builds a cached feed request, and the
 * streaming callbacks fill the adapter. They then compare the newest feed id with the saved latest
 * id to pick a sound and set isLatestFeedShown, and merge in ready pending posts. While the
 * fragment is resumed, a local broadcast receiver updates pending entries as uploads progress, and
 * after a success it swaps the entry for the stored feed. getSeekBarListener wires each bound
 * player bar to the shared audioPlayControler, which onAttach sets and so must run first.
 */
package me.papa.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.activity.MainFragmentActivity;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.TimelineAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.FeedRequest;
import me.papa.audio.AudioProgressStore;
import me.papa.listener.BindSeekBarListener;
import me.papa.listener.OnNavSelectedListener;
import me.papa.listener.PlayTimerListener;
import me.papa.model.response.AdTimelineResponse;
import me.papa.model.AudioInfo;
import me.papa.model.response.FeedListResponse;
import me.papa.model.FeedAdItemInfo;
import me.papa.model.FeedInfo;
import me.papa.model.response.LooseListResponse;
import me.papa.model.PostInfo;
import me.papa.pendingpost.PendingPost;
import me.papa.service.AudioPlayControler;
import me.papa.utils.AudioHelper;
import me.papa.service.AuthHelper;
import me.papa.store.FeedStore;
import me.papa.service.PendingPostService;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FragmentUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Utils;
import me.papa.widget.AdViewPager;
import me.papa.widget.pulltorefresh.PullToRefreshBase;

public class TimelineFragment extends BaseFeedFragment {
	private OnNavSelectedListener navListener;
	/**
	 * True after a refresh whose newest feed id matched the saved latest id, and reset to true on
	 * every resume. A post that finished uploading is inserted into the list only while this is
	 * true.
	 */
	boolean isLatestFeedShown = true;

	private TimelineAdapter adapter;

	protected ImageView playModeView;
	protected ImageView rewindView;
	protected ImageView forwardView;
	protected ImageView playButtonView;

	/**
	 * These views belong to the player bar bound most recently by bindPlayerViews and stay null
	 * until then, which is why onProgress and onCompletePlay check audioSeekBar for null.
	 */
	View bindView;
	SeekBar audioSeekBar;
	TextView elapsedTimeView;
	TextView remainingTimeView;
	// Progress when the user started dragging the seek bar
	int lastSeekProgress;

	/**
	 * Static, so any code can ask the next resumed instance to scroll up; onResume scrolls to the
	 * top and then clears the flag.
	 */
	private static boolean needScrollToTop = false;

	public static boolean isNeedScrollToTop() {
		return needScrollToTop;
	}

	public static void setNeedScrollToTop(boolean needScrollToTop) {
		TimelineFragment.needScrollToTop = needScrollToTop;
	}

	public static TimelineFragment newInstance() {
		return new TimelineFragment();
	}

	/**
	 * Runs when the controller's play timer fires; if getPlayTime's ordinal is then 0, the play
	 * icon is restored. It is registered in onResume and onPlayTimerSet and cleared in onPause.
	 */
	private AudioPlayControler.PlayTimerCallBack playTimerCallBack = new AudioPlayControler.PlayTimerCallBack() {
		@Override
		public void onPlayTimerTriggered() {
			if (audioPlayControler.getPlayTime().ordinal() == 0
					&& playButtonView != null)
				playButtonView
						.setImageResource(R.drawable.ic_player_play_button);
		}
	};

	/**
	 * Acts only when the adapter already holds pending posts; the matching entry is found by
	 * comparing its key with the pending-post id extra.
	 */
	private BroadcastReceiver pendingPostReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			final String senderPendingPostId = intent
					.getStringExtra("me.papa.PendingPostService.INTENT_EXTRA_PENDING_POST_ID");

			final List<PendingPost> pendingPostList = getTimelineAdapter()
					.getPendingPostList();
			if (!CollectionUtils.isEmpty(pendingPostList)) {
				if (StringUtils.equals(
						"me.papa.PendingPostService.INTENT_ACTION_NEW_POST", action)) {
					for (PendingPost postInfo : pendingPostList) {
						if (StringUtils.equals(postInfo.getKey(),
								senderPendingPostId)) {
							// Only the first entry with a matching key gets status 3; the break
							// ends the search.
							postInfo.setStatus(3);
							getTimelineAdapter().notifyDataSetChanged();
							scrollToTop();
							break;
						}
					}
				} else if (StringUtils.equals(
						"me.papa.PendingPostService.INTENT_ACTION_POST_SUCCESS", action)) {
					// Read before the loop so the delayed runnable can look the feed up in
					// FeedStore.
					final String postId = intent.getStringExtra("me.papa.PendingPostService.INTENT_EXTRA_POST_ID");
					for (PendingPost pendingPost : pendingPostList) {
						if (StringUtils.equals(pendingPost.getKey(), senderPendingPostId)) {
							// On success the matching entry gets status 0 and stays visible until
							// the delayed removal below.
							pendingPost.setStatus(0);
							getTimelineAdapter().notifyDataSetChanged();
							scrollToTop();

							// The pending entry is removed one second later, and only if the
							// fragment is still resumed. The runnable looks the post up by key
							// when it runs, not by the position it had when it was posted.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (isResumed()) {
										List<PendingPost> currentList = getTimelineAdapter().getPendingPostList();
										int postCount = currentList.size();
										int removeIndex = -1;
										for (int i = 0; i < postCount; i++) {
											if (StringUtils.equals(currentList.get(i).getKey(), senderPendingPostId)) {
												removeIndex = i;
												break;
											}
										}
										// The list may have been replaced or cleared by
										// refreshPendingPosts during the delay. Removal happens
										// only while the post is still in the list.
										if (removeIndex >= 0) {
											getTimelineAdapter().removePendingPost(removeIndex);

											FeedInfo feedInfo = null;
											if (!TextUtils.isEmpty(postId))
												feedInfo = FeedStore.getInstance(AppContext.getContext()).getFeed(postId);
											// A null or empty postId, or an id FeedStore doesn't
											// know, removes the pending entry without adding a
											// feed. The feed is also skipped when the last refresh
											// left the list off the newest feeds.
											if (feedInfo != null && isLatestFeedShown) {
												getTimelineAdapter().addFeed(feedInfo);
											}
											getTimelineAdapter().notifyDataSetChanged();
										}
									}
								}
							}, 1000);
							break;
						}
					}
				} else {
					throw new UnsupportedOperationException("Unhandled intent action");
				}
			}
		}
	}

	;

	@Override
	public int getLoaderId() {
		return R.id.loader_timeline_feed_list;
	}

	@Override
	protected final void initRefreshListener() {
		// Pulling down reloads through loadData. Nothing is attached while the list view doesn't
		// exist yet.
		if (pullToRefreshListView != null) {
			pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ListView> refreshView) {
					loadData(Boolean.TRUE);
				}
			});
		}
	}

	@Override
	protected final void loadIfEmpty() {
		// The adapter is attached on every call. An empty adapter triggers the first load.
		if (pullToRefreshListView != null)
			pullToRefreshListView.getRefreshableView()
					.setAdapter(getTimelineAdapter());
		if (getTimelineAdapter().getRowCount() <= 0)
			loadInitial();
		else if (MainFragmentActivity.consumeReturnFlag()) {
			listRefreshing();
			if (pullToRefreshListView.getRefreshableView().getFirstVisiblePosition() == 0)
				Preferences.getInstance(AppContext.getContext()).saveLatestFeedId(getTimelineAdapter().getFirstFeedId());
		}
	}

	protected final int getLayoutResId() {
		return R.id.timeline;
	}

	@Override
	protected final AbstractAdapter getAdapter() {
		return getTimelineAdapter();
	}

	/**
	 * Created lazily on first use with getActivity(), so the first call must come while attached.
	 * The view mode is applied once, at creation.
	 */
	protected final TimelineAdapter getTimelineAdapter() {
		if (adapter == null) {
			adapter = new TimelineAdapter(getActivity(), this);
			adapter.setViewMode(getViewMode());
		}
		return adapter;
	}

	/**
	 * Asks the host activity to show the more-menu container with the reload flag set. Before
	 * onAttach there is no listener and nothing happens.
	 */
	public final void showMenuFragment() {
		if (navListener != null) {
			Bundle args = new Bundle();
			args.putInt("me.papa.activity.ARGUMENTS_KEY_EXTRA_MENU_ID",
					R.id.layout_container_menu_more_list);
			args.putBoolean(
					"me.papa.activity.ARGUMENTS_KEY_EXTRA_RELOAD_FRAGMENT",
					Boolean.TRUE);
			navListener.onNavSelected(args);
		}
	}

	@Override
	protected final FeedRequest makeRequest(
			AbstractStreamingApiCallbacks streamingCallbacks) {
		// The anonymous request uses the cache key "timeline" and caches to a file in the app's
		// cache directory named by getCacheFileName. The File object is built once per request and
		// reused.
		FeedRequest feedRequest = new FeedRequest(this,
				2131230723, streamingCallbacks) {
			private File cacheFile;

			@Override
			protected final String getCacheKey() {
				return "timeline";
			}

			@Override
			public final File getCacheFile() {
				if (cacheFile == null) {
					cacheFile = new File(getContext().getCacheDir(),
							TimelineFragment.this.getCacheFileName());
				}
				return cacheFile;
			}
		};
		return feedRequest;
	}

	@Override
	protected final void addHeader(LayoutInflater inflater) {
		if (pullToRefreshListView != null) {
			// The header is inflated with no parent and added as a non-selectable list header. Its
			// ad views are bound only when getTimelineAdFlag returns false.
			final ViewGroup headerView = (ViewGroup) inflater.inflate(R.layout.header_ad_layout, null, Boolean.FALSE);
			pullToRefreshListView.getRefreshableView().addHeaderView(headerView, null, Boolean.FALSE);
			if (!Preferences.getInstance(AppContext.getContext()).getTimelineAdFlag())
				bindAdViews(headerView);
		}
	}

	@Override
	public final void onAdLoaded(AdTimelineResponse response) {
		// Needs the fragment's inflater and container; without them the response is dropped even
		// when it has ads.
		if (shouldShowAd(response)) {
			if (inflater != null && container != null) {
				List<View> adViewList = new ArrayList<>();
				final List<FeedAdItemInfo> feedAdInfoList = response.getTimelineAds().getList();
				// One pager page is inflated per ad, so adCount and the page count match the ad
				// list. For example, three ads give three pages and start auto-scrolling.
				adCount = feedAdInfoList.size();
				for (int i = 0; i < adCount; i++) {
					adViewList.add(inflater.inflate(R.layout.ad_viewpager_item, container, false));
				}
				getAdPagerAdapter().setData(getActivity(), adViewList, response.getTimelineAds().getList(), response.getStags());
				getAdPagerAdapter().notifyDataSetChanged();
				adContainer.setVisibility(View.VISIBLE);
				adViewPager.setVisibility(View.VISIBLE);
				closeAdButton.setVisibility(response.getTimelineShowClose() ? View.VISIBLE : View.GONE);
				if (adCount > 1) {
					// With a single ad no auto-scroll message is sent; otherwise message 1 goes to
					// autoScrollHandler after five seconds.
					autoScrollHandler.sendEmptyMessageDelayed(1, 5000L);
				}
				adViewPager.setOnPagerItemClickListener(new AdViewPager.OnPagerItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// Every click logs the ad's statistics first. A link opens the web view. A
						// tag on a non-daily ad opens the topic screen. A daily ad with both tag
						// and big image opens the detail screen. Any other ad only logs. Example:
						// empty link, tag set, not daily gives TopicFragment.
						GatherUtil.saveStatisticLog(feedAdInfoList.get(position).getStatistics());

						if (!TextUtils.isEmpty(feedAdInfoList.get(position).getLink())) {
							Bundle bundle = new Bundle();
							bundle.putString("web_url", feedAdInfoList.get(position).getLink());
							bundle.putString("title", feedAdInfoList.get(position).getTag());
							bundle.putBoolean("show_share_button", true);
							bundle.putBoolean("resume_reload", true);
							FragmentUtils.showFragment(getActivity(), new CommonWebViewFragment(), bundle);
						} else if (!TextUtils.isEmpty(feedAdInfoList.get(position).getTag()) && !feedAdInfoList.get(position).getIsDailySpank()) {
							Bundle bundle = new Bundle();
							bundle.putString("me.papa.activity.ARGUMENTS_KEY_TOPIC_TAG", feedAdInfoList.get(position).getTag());
							FragmentUtils.showFragment(getActivity(), new TopicFragment(), bundle);
						} else if (feedAdInfoList.get(position).getIsDailySpank()
								&& !TextUtils.isEmpty(feedAdInfoList.get(position).getTag())
								&& !TextUtils.isEmpty(feedAdInfoList.get(position).getBigImageUrl())) {
							Bundle bundle = new Bundle();
							bundle.putString("big_image_url", feedAdInfoList.get(position).getBigImageUrl());
							bundle.putString("tag", feedAdInfoList.get(position).getTag());
							FragmentUtils.showFragment(getActivity(), new DailySpankDetailFragment(), bundle);
						}
					}
				});
			}
		}
	}

	@Override
	public final boolean shouldShowAd(AdTimelineResponse response) {
		// True only when the response, its ad wrapper and the ad list are all non-null and the
		// list holds at least one ad.
		if (response != null && response.getTimelineAds() != null && !CollectionUtils.isEmpty(response.getTimelineAds().getList())) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final void onInit(AudioInfo audioInfo) {
		super.onInit(audioInfo);
	}

	@Override
	public final void onProgress(AudioInfo activeAudioInfo, int offset) {
		super.onProgress(activeAudioInfo, offset);
		// The bar is touched only for the active post whose play state is not STOPPED. Its max is reset
		// on every tick, so a change in post length takes effect at once.
		if (activeAudioInfo != null && activeAudioInfo.getPlayState() != AudioInfo.STOPPED && activeAudioInfo.isPost() && audioPlayControler.isCurrentAudio(activeAudioInfo))
			if (audioSeekBar != null) {
				audioSeekBar.setVisibility(View.VISIBLE);
				audioSeekBar.setMax(audioPlayControler.getActivePostMaxLength());
				audioSeekBar.setProgress(offset);
			}
	}

	@Override
	protected final String getCacheFileName() {
		return "timline_v2.json";
	}

	@Override
	public final void onCloseAdClick() {
		// Closing stores the choice in Preferences and hides the container, pager and close button
		// at once, without waiting for a reload.
		Preferences.getInstance(AppContext.getContext()).disableTimelineAd();
		adContainer.setVisibility(View.GONE);
		adViewPager.setVisibility(View.GONE);
		closeAdButton.setVisibility(View.GONE);
	}

	@Override
	public BindSeekBarListener getSeekBarListener() {
		// A new listener is returned on each call. bind(ProgressBar) does nothing. bindPlayerViews
		// overwrites the fragment's view fields, so progress updates reach the bar bound last.
		return new BindSeekBarListener() {
			@Override
			public void bind(ProgressBar progressBar) {
			}

			public void bindPlayerViews(View playBarView, final PostInfo postInfo) {
				bindView = playBarView;
				audioSeekBar = (SeekBar) bindView.findViewById(R.id.audio_seek_bar);
				elapsedTimeView = (TextView) bindView.findViewById(R.id.elapsed_time);
				remainingTimeView = (TextView) bindView.findViewById(R.id.remaining_time);
				playModeView = (ImageView) bindView.findViewById(R.id.play_mode);
				rewindView = (ImageView) bindView.findViewById(R.id.image_view_rewind);
				forwardView = (ImageView) bindView.findViewById(R.id.image_view_forward);
				playButtonView = (ImageView) bindView.findViewById(R.id.audio_play_button);

				// The icon shows the mode current at bind time; togglePlayMode returns the new
				// mode, which the click handler then displays.
				playModeView
						.setImageResource(audioPlayControler.getPlayMode() == AudioPlayControler.PlayMode.MODE_DEFAULT ? R.drawable.icon_play_mode_default
								: R.drawable.icon_play_mode_loop);
				playModeView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AudioPlayControler.PlayMode mode = audioPlayControler
								.togglePlayMode();
						playModeView
								.setImageResource(mode == AudioPlayControler.PlayMode.MODE_DEFAULT ? R.drawable.icon_play_mode_default
										: R.drawable.icon_play_mode_loop);
					}
				});

				audioSeekBar
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar,
							                              int progress, boolean fromUser) {
								// Every seek callback does nothing while the play service is
								// absent.
								if (audioPlayControler.getAudioPlayService() != null) {
									// Programmatic updates from onProgress also arrive here, since
									// fromUser is not checked. Example: a drag starting at 300
									// sets lastSeekProgress to 300. Moving to 350 resets it to 0
									// and turns forward-only on, and from then on any positive
									// progress keeps it on.
									if (progress > lastSeekProgress) {
										lastSeekProgress = 0;
										audioPlayControler.getAudioPlayService().getAudioPlayer()
												.setForwardOnly(true);
									}

									// Both labels go through Utils.toSeconds; remaining is max
									// minus progress. For example, max 60000 and progress 15000
									// format 15000 and 45000.
									elapsedTimeView.setText(Utils
											.getAudioTimeStr(Utils.toSeconds(progress),
													false));
									remainingTimeView.setText(Utils.getAudioTimeStr(Utils
											.toSeconds(seekBar.getMax()
													- progress), false));
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
								// Progress ticks pause during the drag so they don't fight the
								// user's thumb. Forward-only is cleared and the starting progress
								// is recorded for onProgressChanged.
								if (audioPlayControler.getAudioPlayService() != null) {
									audioPlayControler.getAudioPlayService().getAudioPlayer()
											.pauseProgress();
									audioPlayControler.getAudioPlayService().getAudioPlayer()
											.setForwardOnly(false);
									lastSeekProgress = seekBar.getProgress();
								}
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
								if (audioPlayControler.getAudioPlayService() != null) {
									audioPlayControler.getAudioPlayService().getAudioPlayer()
											.resumeProgress();
									// When not playing, the new position is also written to the
									// active audio info and AudioProgressStore, so a later play
									// starts there. A player still preparing restarts from that
									// saved progress. While playing, only seekTo is needed.
									if (audioPlayControler.getAudioPlayService().getAudioPlayer()
											.getState() != AudioHelper.State.Playing) {
										audioPlayControler.getAudioPlayService().getAudioPlayer()
												.seekTo(seekBar.getProgress());
										AudioInfo audioInfo = audioPlayControler
												.getActiveAudioInfo();
										audioInfo.setCurrPositon(seekBar
												.getProgress());
										AudioProgressStore
												.getInstance()
												.save(audioInfo);
										if (audioPlayControler.getAudioPlayService().getAudioPlayer()
												.getState() == AudioHelper.State.Preparing) {
											audioPlayControler.playWithSavedProgress(audioInfo);
										}
									} else {
										audioPlayControler.getAudioPlayService().getAudioPlayer()
												.seekTo(seekBar.getProgress());
									}
								}
							}

						});

				// Down and move start fast-forward and clear forward-only; any other action, such
				// as up or cancel, stops it. Returning true consumes every event, so the view
				// never gets a click.
				forwardView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_DOWN
								&& event.getAction() != MotionEvent.ACTION_MOVE) {
							audioPlayControler.stopForward(postInfo.getId());
						} else {
							audioPlayControler.startForward(postInfo.getId());
							if (audioPlayControler.getAudioPlayService() != null)
								audioPlayControler.getAudioPlayService().getAudioPlayer().setForwardOnly(false);
						}
						return true;
					}
				});

				rewindView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() != MotionEvent.ACTION_DOWN
								&& event.getAction() != MotionEvent.ACTION_MOVE) {
							audioPlayControler.stopRewind(postInfo.getId());
						} else {
							audioPlayControler.startRewind(postInfo.getId());
						}
						return true;
					}
				});

				// Same rule as playTimerCallBack: ordinal 0 shows the play icon, any other shows
				// pause.
				if (audioPlayControler.getPlayTime().ordinal() != 0) {
					playButtonView
							.setImageResource(R.drawable.ic_player_pause_button);
				} else {
					playButtonView
							.setImageResource(R.drawable.ic_player_play_button);
				}

				// PlayTimerListener handles the click. Shutting the timer down restores the play
				// icon, and setting it shows pause and registers the timer callback.
				playButtonView
						.setOnClickListener(new PlayTimerListener(
								getActivity(),
								new PlayTimerListener.PlayTimerResultListener() {
									@Override
									public void onShutDown() {
										playButtonView
												.setImageResource(R.drawable.ic_player_play_button);
									}

									@Override
									public void onSetting() {
										playButtonView
												.setImageResource(R.drawable.ic_player_pause_button);
										onPlayTimerSet();
									}
								}));
			}
		};
	}

	/**
	 * Once a sleep timer is set, the controller calls this screen back when it fires, so the play
	 * icon comes back.
	 */
	private void onPlayTimerSet() {
		audioPlayControler.setPlayTimerCallBack(playTimerCallBack);
	}

	@Override
	protected final boolean isRefreshEnabled() {
		return true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity doesn't implement
		// OnNavSelectedListener.
		audioPlayControler = AudioPlayControler.fromContext(activity);
		navListener = ((OnNavSelectedListener) activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The current user is fetched only when no user is held yet.
		if (currentUser == null)
			currentUser = AuthHelper.getInstance().getCurrentUser();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering here, with registration in onResume, limits broadcast and timer handling
		// to the resumed state; the delayed removal also checks isResumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pendingPostReceiver);
		audioPlayControler.setPlayTimerCallBack(null);
	}

	@Override
	public void onResume() {
		super.onResume();
		// One receiver is registered under two filters, so it gets both actions; a single
		// unregister in onPause removes both.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pendingPostReceiver,
				new IntentFilter("me.papa.PendingPostService.INTENT_ACTION_POST_SUCCESS"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(pendingPostReceiver,
				new IntentFilter("me.papa.PendingPostService.INTENT_ACTION_NEW_POST"));
		// Pending posts are re-read on every resume, so uploads that became ready while paused
		// show up.
		refreshPendingPosts();
		if (isNeedScrollToTop()) {
			scrollToTop();
			setNeedScrollToTop(false);
		}
		audioPlayControler.setPlayTimerCallBack(playTimerCallBack);
		isLatestFeedShown = true;
	}

	@Override
	public final void onCompletePlay() {
		super.onCompletePlay();
		// The bar returns to 0 only when the finished audio is the current one and a bar has been
		// bound.
		if (audioPlayControler.isCurrentAudio(audioPlayControler.getActiveAudioInfo()) && audioSeekBar != null) {
			audioSeekBar.setProgress(0);
		}
	}

	@Override
	protected final BaseListFragment.StreamingRequestCallbacks getRequestCallbacks() {
		return new StreamingRequestCallbacks() {
			@Override
			protected void onError(ApiResponse response) {
				super.onError(response);

				// A failed pull refresh over a non-empty list plays the release sound, but only
				// when nothing is playing and the play service exists.
				if (isClearOnAdd() && !getTimelineAdapter().isEmpty()) {
					if (!AudioPlayControler.fromContext(AppContext.getContext()).isPlaying()
							&& audioPlayControler.getAudioPlayService() != null)
						audioPlayControler.getAudioPlayService().getAudioPlayer().playSound(R.raw.release);
				}
			}

			@Override
			protected void onResponse(FeedListResponse listResponse) {
				// Read before the adapter is cleared. newestFeedId stays "0" when the response has
				// no feeds. Example: saved "123" and first id "123" give the release sound and
				// true; first id "130" gives the refresh sound, false, and markFeedViewed("130").
				final String latestFeedId = Preferences.getInstance(AppContext.getContext()).getLatestFeedId();
				// 如果下拉刷新，清空远程记录
				if (isClearOnAdd()) {
					getTimelineAdapter().clearFeeds();
				}

				String newestFeedId = "0";
				if (listResponse != null) {
					LooseListResponse looseListResponse = listResponse.getLooseListResponse();
					if (looseListResponse != null) {
						List<FeedInfo> newFeedList = looseListResponse.getList();
						if (!CollectionUtils.isEmpty(newFeedList)) {
							newestFeedId = newFeedList.get(0).getId();
							getTimelineAdapter().addFeeds(newFeedList);
						}
						setNextCursorId(looseListResponse.getNextCursorId());
						setNeedLoadMore(looseListResponse.getHasMore());
					}
				}

				if (isClearOnAdd()) {
					if (StringUtils.equals(latestFeedId, newestFeedId)) {
						if (!AudioPlayControler.fromContext(AppContext.getContext()).isPlaying()
								&& audioPlayControler.getAudioPlayService() != null)
							audioPlayControler.getAudioPlayService().getAudioPlayer().playSound(R.raw.release);
						isLatestFeedShown = true;
					} else {
						isLatestFeedShown = false;
						if (!AudioPlayControler.fromContext(AppContext.getContext()).isPlaying()
								&& audioPlayControler.getAudioPlayService() != null)
							audioPlayControler.getAudioPlayService().getAudioPlayer().playSound(R.raw.refresh);
						markFeedViewed(newestFeedId);
					}
				}

				// Reset so later pages append instead of clearing the list.
				setClearOnAdd(Boolean.FALSE);
				getTimelineAdapter().notifyDataSetChanged();
				pullToRefreshListView.showLoadMoreView(isNeedLoadMore());
				// Pending posts are merged again after every response and again in
				// onRequestFinished.
				refreshPendingPosts();
				showNewMessageTip();
			}

			@Override
			public void onRequestFinished() {
				isClearOnAdd();

				// Ends the loading indicator and the pull-to-refresh animation whether the request
				// succeeded or failed.
				toggleLoading();
				pullToRefreshListView.onRefreshComplete();
				refreshPendingPosts();
			}
		};
	}

	/**
	 * Ready posts from the service replace the adapter's pending list. When none are ready, a
	 * non-empty adapter list is cleared. The adapter is notified only when one of these happens,
	 * so nothing changes when both lists are empty.
	 */
	protected final void refreshPendingPosts() {
		List<PendingPost> readyPendingPostList = PendingPostService.getReadyPendingPostList();
		if (!CollectionUtils.isEmpty(readyPendingPostList)) {
			getTimelineAdapter().setPendingPostList(readyPendingPostList);
			getTimelineAdapter().notifyDataSetChanged();
		} else if (!CollectionUtils.isEmpty(getTimelineAdapter().getPendingPostList())) {
			getTimelineAdapter().clearPendingPosts();
			getTimelineAdapter().notifyDataSetChanged();
		}
	}
}
