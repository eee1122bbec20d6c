/*
 * Shows a horizontally scrolling strip of audio filter tiles in three groups: built-in filters
 * from resource arrays, an upload-music tile with an "add" tile for a user-supplied filter, and a
 * server-supplied list of ad and magic filters. Each selection path clears the highlight in the
 * other groups, marks one tile, and reports the choice through notifyFilterSelectedWithFlag to the
 * OnFilterChangedListener. Ad filters need audio before they apply. Plain ones download a wav
 * named by the md5 of their URL. Magic ones run MagicAudioFilterTask on the recording and cache
 * the result in magicAudioInfos, so setRecordInfo must come first. Scrolls wait for layout by
 * polling view width every 50 ms.
 */
package me.papa.publish.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.papa.AppContext;
import me.papa.Configure;
import me.papa.Preferences;
import me.papa.R;
import me.papa.audio.utils.AudioUtil;
import me.papa.controller.MediaController;
import me.papa.controller.MixedWavPlayerController;
import me.papa.controller.WavPlayController;
import me.papa.filter.PaPaAudioFilter;
import me.papa.filter.PaPaAudioFilter.AudioFilterName;
import me.papa.listener.OnFilterChangedListener;
import me.papa.model.AudioFilterInfo;
import me.papa.model.MagicAudioInfo;
import me.papa.model.RecordInfo;
import me.papa.task.DownloadAudioFilterTask;
import me.papa.task.MagicAudioFilterTask;
import me.papa.utils.AudioFilterViewHelper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.FileUtils;
import me.papa.utils.GatherUtil;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.widget.CloneableRelativeLayout;

public class AudioFilterListLayout extends HorizontalScrollView {
	/**
	 * Root container of the inflated layout; its width is the scroll target for moveToEnd.
	 */
	private ViewGroup filterLayout;
	/**
	 * Holds the upload-music tile, the add tile and the visible clone of the original filter tile.
	 */
	private ViewGroup uploadLayout;
	/**
	 * Ad and magic filter tiles, rebuilt on each updateAdAudioFilter; child i belongs to
	 * adAudioFilters.get(i) and adFilterViews.get(i).
	 */
	private ViewGroup adFilterLayout;
	/**
	 * Built-in filter tiles; child i matches normalFilterViews.get(i), except that the original
	 * filter's child here is hidden and its list entry is the clone.
	 */
	private ViewGroup audioFilterLayout;
	private RelativeLayout uploadFilterLayout;
	private RelativeLayout addFilterLayout;
	private ImageView addFilterIcon;
	private TextView addFilterText;
	private OnFilterChangedListener listener;

	/**
	 * Read from the styleable before inflation; picks both the layout resource and the tile
	 * dimensions. Changing it later only affects tiles created afterwards by updateAdAudioFilter.
	 */
	private boolean small;

	public AudioFilterListLayout(Context context) {
		this(context, null);
	}

	public AudioFilterListLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AudioFilterListLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioFilterListLayout);
		// Must run before initViews, which reads isSmall to choose the layout and tile size.
		setSmall(a.getBoolean(0, false));
		a.recycle();
		initViews(context);
	}

	/**
	 * Builds fixed-size tile params; the MATCH_PARENT values passed to the constructor are
	 * overwritten by the small or large dimen resources.
	 */
	private LinearLayout.LayoutParams createFilterParams(Context context, boolean small) {
		int height = ViewUtils.getDimenPx(small ? R.dimen.publish_small_filter_height : R.dimen.publish_large_filter_height);
		int width = ViewUtils.getDimenPx(small ? R.dimen.publish_small_filter_width : R.dimen.publish_large_filter_width);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.height = height;
		layoutParams.width = width;
		return layoutParams;
	}

	/**
	 * Stores a per-filter guide flag keyed by the filter's button text; see updateAdAudioFilter
	 * and AdAudiofilterClickListener.
	 */
	private Preferences preferences;

	private void initViews(Context context) {
		preferences = new Preferences(AppContext.getContext());
		LayoutInflater inflater = LayoutInflater.from(context);
		boolean smallFilter = isSmall();
		// Passing this as root attaches the inflated content directly to the scroll view.
		View view = inflater.inflate(getLayoutResource(), this);
		filterLayout = (ViewGroup) view.findViewById(R.id.publish_filter_layout);
		uploadLayout = (ViewGroup) view.findViewById(R.id.publish_audio_filter_upload_layout);
		adFilterLayout = (ViewGroup) view.findViewById(R.id.publish_audio_filter_ad_layout);
		audioFilterLayout = (ViewGroup) view.findViewById(R.id.publish_audio_filter_layout);
		//add uploaded filter(with music file)
		uploadFilterLayout = (RelativeLayout) uploadLayout.findViewById(R.id.filter_layout);
		uploadFilterLayout.setOnClickListener(new UploadMusicClickListener());
		addFilterLayout = (RelativeLayout) uploadLayout.findViewById(R.id.filter_add);
		addFilterIcon = (ImageView) uploadLayout.findViewById(R.id.filter_icon_add);
		addFilterText = (TextView) uploadLayout.findViewById(R.id.filter_text_add);
		addFilterLayout.setOnClickListener(new UploadedFilterClickListener());

		// When true, an extra tile is inserted at position 0, so every built-in name's click
		// position is one higher than its array index.
		boolean customized = Configure.isCustomizedAudio();
		String[] audioFilterNames = AppContext.getStringArray(R.array.publish_filter_audio_names);
		TypedArray ar = getResources().obtainTypedArray(R.array.publish_filter_audio_icons);
		//initial normal filters
		int itemCount = audioFilterNames.length;
		LinearLayout.LayoutParams layoutParams = createFilterParams(context, smallFilter);
		// Counts tiles added to audioFilterLayout, so each click listener's position equals that
		// tile's child index.
		int position = 0;
		CloneableRelativeLayout view_view;
		//add the specific filter
		if (customized) {
			view_view = AudioFilterViewHelper
					.createView(context, smallFilter, Configure.getCustomizedAudioName(),
							getResources().getDrawable(R.drawable.audio_filter_upload));
			view_view.setOnClickListener(new NormalfilterClickListener(0));
			audioFilterLayout.addView(view_view, layoutParams);
			normalFilterViews.add(view_view);
			position++;
		}
		for (int i = 0; i < itemCount; i++, position++) {
			view_view = AudioFilterViewHelper
					.createView(context, smallFilter, audioFilterNames[i], ar.getDrawable(i));
			view_view.setOnClickListener(new NormalfilterClickListener(position));
			// The first name is the original filter. Its clone is shown in uploadLayout and
			// becomes originalView and the normalFilterViews entry, while the source tile stays in
			// audioFilterLayout but GONE, which keeps child indices aligned. If cloning fails, the
			// visible source tile is used instead.
			if (i == 0) {  //original filter should be initialized add with audioFilterLayout and uploadLayout
				view_view.setSelected(true);
				originalView = view_view;
				//a clone of the original filter is also shown in uploadLayout
				try {
					originalView = (View) view_view.clone();
					uploadLayout.addView(originalView, layoutParams);
					view_view.setVisibility(View.GONE);
				} catch (CloneNotSupportedException e) {
					e.printStackTrace();
				}
				normalFilterViews.add(originalView);
			} else {
				normalFilterViews.add(view_view);
			}
			audioFilterLayout.addView(view_view, layoutParams);
		}
		// The TypedArray of icons must be recycled once all drawables are read.
		ar.recycle();
	}

	public int getLayoutResource() {
		return isSmall() ? R.layout.layout_audio_filter_list_small : R.layout.layout_audio_filter_list;
	}

	/**
	 * A Handler bound to the calling thread's looper re-posts itself every 50 ms until the child
	 * has a width, so the scroll happens only after layout.
	 */
	private void scrollToStart(final View child) {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (child.getWidth() <= 0) {
						sendEmptyMessageDelayed(0, 50);
					} else {
						removeMessages(0);
						smoothScrollTo(0, 0);
					}
				}

			}
		}.sendEmptyMessageDelayed(0, 50);
	}

	/**
	 * Same polling as scrollToStart, but scrolls to x equal to the content width, which places the
	 * strip at its right end.
	 */
	private void scrollToEnd(final View child) {
		new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					if (child.getWidth() <= 0) {
						sendEmptyMessageDelayed(0, 50);
					} else {
						removeMessages(0);
						smoothScrollTo(filterLayout.getWidth(), 0);
					}
				}

			}
		}.sendEmptyMessageDelayed(0, 50);
	}

	/**
	 * With no filter info and withFlag false, only normal names reach the listener; ad and magic
	 * names return true without a call.
	 */
	private boolean notifyFilterSelected(String filterName) {
		return notifyFilterSelectedWithFlag(filterName, null, false);
	}

	/**
	 * Routes by name. Ad series calls onAdAudioFilterSelected and magic calls
	 * onMagicAudioFilterSelected, each only when info is non-null; the magic call also passes the
	 * MagicAudioInfo cached under the filter's id, which may be null. Any other name calls
	 * onNormalAudioFilterChanged only when withFlag is false. Example: selectNormalFilter(2, true)
	 * passes withFlag true, so the listener is not called. Returns false only when the listener
	 * rejects the choice, and true when there is no listener.
	 */
	private boolean notifyFilterSelectedWithFlag(String filterName, AudioFilterInfo audioFilterInfo, boolean withFlag) {
		// Runs on every selection, before routing, so any appended file in the mixed player is
		// dropped even if the listener later rejects.
		MixedWavPlayerController.getInstance().clearAppendFile();
		boolean isAdSeries = StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterADSeries.getValue());
		boolean isMagicAudio = StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterMagicAudio.getValue());
		if (listener != null) {
			if (isAdSeries) {
				if (audioFilterInfo != null
						&& !listener.onAdAudioFilterSelected(filterName, audioFilterInfo, withFlag)) {
					return false;
				}
			} else if (isMagicAudio) {
				//magic audio filter
				if (audioFilterInfo != null
						&& !listener.onMagicAudioFilterSelected(filterName, audioFilterInfo, withFlag, magicAudioInfos.get(audioFilterInfo.getId()))) {
					return false;
				}
			} else if (!withFlag
					&& !listener.onNormalAudioFilterChanged(filterName, withFlag)) {
				return false;
			}
		}
		return true;
	}

	private void scrollToView(final View view) {
		scrollToViewWithOffset(view, 0);
	}

	/**
	 * Waits until the view has been laid out (width above 0), then scrolls so that it sits two tile
	 * widths in from the left edge. Example: a left edge of 600 within the scrolled content, width
	 * 100, offset 0 gives a scroll to 400.
	 */
	private void scrollToViewWithOffset(final View view, final int offest) {
		new Handler() {
			public void handleMessage(android.os.Message msg) {
				if (msg.what == 0) {
					if (view.getWidth() <= 0) {
						sendEmptyMessageDelayed(0, 50);
					} else {
						this.removeMessages(0);
						smoothScrollTo(ViewUtils.getLeftIn(AudioFilterListLayout.this, view) - view.getWidth() * 2 + offest, 0);
					}
				}

			}
		}.sendEmptyMessageDelayed(0, 50);
	}

	public boolean isSmall() {
		return small;
	}

	/**
	 * Does not re-inflate; call before construction-time layout is needed, or only new ad tiles
	 * pick up the change.
	 */
	public void setSmall(boolean small) {
		this.small = small;
	}

	public void moveToBegin() {
		scrollToStart(filterLayout);
	}

	public void moveToEnd() {
		this.scrollToEnd(filterLayout);
	}

	public void hideAddFilter() {
		addFilterLayout.setVisibility(View.GONE);
	}

	/**
	 * show normal audio filter which is uploaded by customer
	 *
	 * @param bmp
	 * @param name
	 */
	public void showAddFilter(Bitmap bmp, String name) {
		addFilterLayout.setVisibility(View.VISIBLE);
		if (bmp != null) {
			addFilterIcon.setImageBitmap(bmp);
		} else {
			addFilterIcon.setImageResource(R.drawable.audio_filter_upload);
		}
		// An empty name leaves the tile's previous text in place.
		if (!TextUtils.isEmpty(name)) {
			addFilterText.setText(name);
		}
	}

	/**
	 * Null until updateAdAudioFilter runs; its order is the index used by applyAudioFilter, the
	 * click listeners and both select overloads.
	 */
	private List<AudioFilterInfo> adAudioFilters;
	/**
	 * Set by select(String, ...) for ad, add and magic names; once true, updateAdAudioFilter no
	 * longer auto-scrolls to newly added ad tiles.
	 */
	private boolean selectionMade = false;
	/**
	 * Parallel to audioFilterLayout's children; selectNormalFilter and selectOriginal index both
	 * with the same i.
	 */
	private final List<View> normalFilterViews = new ArrayList<View>();
	private View originalView;
	private final List<View> adFilterViews = new ArrayList<View>();

	/**
	 * Moves the scroll to the tile for filterName. The ad-series name only sets selectionMade and
	 * does nothing visible. The magic case picks a scroll target but changes no highlight.
	 */
	public void select(String filterName, boolean fromUser, MagicAudioInfo audioInfo) {
		if (StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterADSeries.getValue())) {
			selectionMade = true;
		} else {
			if (StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterAdd.getValue())) {
				selectionMade = true;
				selectAddFilter(fromUser);
				selectedView = addFilterLayout;
			} else if (StringUtils.equals(filterName, PaPaAudioFilter.AudioFilterName.FilterMagicAudio.getValue())) {
				selectionMade = true;
				// Finds the ad filter whose id equals the magic audio's parent id. Example: ids
				// [5, 8, 9] and parentsId 8 break at index 1, giving adFilterViews.get(1); no
				// match leaves index equal to size, so selectedView is left unchanged.
				if (audioInfo != null && !CollectionUtils.isEmpty(adAudioFilters)) {
					int index = 0;
					for (AudioFilterInfo info : adAudioFilters) {
						if (info.getId() == audioInfo.getParentsId()) {
							break;
						}
						++index;
					}
					if (index < adAudioFilters.size()) {
						selectedView = adFilterViews.get(index);
					}
				}
			} else {
				// findNormalFilterIndex's result is used directly as an index into
				// normalFilterViews, so both orders must agree.
				int index = PaPaAudioFilter.findNormalFilterIndex(filterName);
				if (index != -1) {
					selectNormalFilter(index, fromUser);
					selectedView = normalFilterViews.get(index);
				}
			}
			// selectedView keeps its earlier value when no tile matched above, so the scroll then
			// goes to the last chosen tile.
			if (selectedView != null) {
				scrollToView(selectedView);
			}
		}
	}

	/**
	 * Position of the last ad filter applied through the cached magic branch; replayMagicFilter
	 * re-applies it, and it defaults to 0.
	 */
	private int selectedIndex;

	/**
	 * check ui configuration and then update ui based on the filter status
	 *
	 * @param position
	 * @param fromUser
	 */
	private void applyAudioFilter(final int position, final boolean fromUser) {
		// position must be a valid index into adAudioFilters.
		final AudioFilterInfo adAudioFilterInfo = adAudioFilters.get(position);
		// All three players are stopped before switching, so no previous preview keeps playing.
		MixedWavPlayerController.getInstance().stop();
		MediaController.getInstance().stop();
		WavPlayController.getInstance().stop();
		if (adAudioFilterInfo.magic()) {
			// maxLength is multiplied by 1000 before comparing with the recording duration; e.g.
			// maxLength 30 against duration 31000 exceeds 30000 and falls back to the original. A
			// maxLength of 0 or less skips the check. recordInfo must already be set.
			if (adAudioFilterInfo.getMaxLength() > 0
					&& recordInfo.getDuration() > adAudioFilterInfo.getMaxLength() * 1000) {

				if (!TextUtils.isEmpty(adAudioFilterInfo.getMaxLengthTip())) {
					Toaster.toastShort(adAudioFilterInfo.getMaxLengthTip());
				}
				Toaster.toastShort(R.string.switch_to_original);
				if (listener != null) {
					listener.resetOriginal();
				}
			} else {
				final AudioFilterInfo audioFilterInfo = adAudioFilters.get(position);
				MagicAudioInfo audio = magicAudioInfos.get(audioFilterInfo.getId());
				// The cached branch needs a cached MagicAudioInfo, the exist flag and a non-empty
				// audio URL; resetInfo clears the cache and URL, forcing the task to run again.
				if (audio != null && audioFilterInfo.isExist() && !TextUtils.isEmpty(audioFilterInfo.getAudio())) {
					int childCount = audioFilterLayout.getChildCount();
					if (childCount != 0) {
						for (int i = 0; i < childCount; i++) {
							audioFilterLayout.getChildAt(i).setSelected(false);
						}
						setCloneableOriginalViewSelect(false);
					}
					addFilterLayout.setSelected(false);
					for (int i = 0; i < adFilterLayout.getChildCount(); i++) {
						adFilterLayout.getChildAt(i).setSelected(position == i);
					}
					selectedIndex = position;
					// fromUser becomes withFlag, and the magic route in
					// notifyFilterSelectedWithFlag calls the listener regardless of it.
					notifyFilterSelectedWithFlag(AudioFilterName.FilterMagicAudio.getValue(), audioFilterInfo, fromUser);
				} else {
					if (!NetworkUtil.hasConnection()) {
						Toaster.toastShort(R.string.error_network_unknown);
					} else {
						// Processes the raw recording with the filter's extra parameter; the
						// result feeds onDecodeResult through onPostExecute.
						new MagicAudioFilterTask(getContext(), null, adAudioFilterInfo.getLoadingTip()) {
							@Override
							protected void onDecodeResult(MagicAudioInfo audioInfo) {
								super.onDecodeResult(audioInfo);
								if (audioInfo != null) {
									// An error result reverts to the original filter; a null
									// result or an empty URL without an error does nothing.
									if (audioInfo.isError()) {
										if (!TextUtils.isEmpty(audioInfo.getMessage())) {
											Toaster.toastShort(audioInfo.getMessage());
										}
										if (listener != null) {
											listener.resetOriginal();
										}
									} else if (!TextUtils.isEmpty(audioInfo.getAudioUrl())) {
										// Stores the produced audio on the filter and caches it by
										// filter id, then re-enters applyAudioFilter with fromUser
										// false, which now takes the cached branch.
										audioFilterInfo.setExist(true);
										audioFilterInfo.setAudio(audioInfo.getAudioUrl());
										audioFilterInfo.setAudioId(audioInfo.getAudioId());
										audioInfo.setParentsId(audioFilterInfo.getId());
										magicAudioInfos.put(audioFilterInfo.getId(), audioInfo);
										applyAudioFilter(position, false);
									}
								}
							}

							@Override
							public void onCancelLoading() {
								if (listener != null) {
									listener.resetOriginal();
								}
								super.onCancelLoading();
							}

							@Override
							protected void onPostExecute(Object result) {
								// Routes the task's result into onDecodeResult, cast to
								// MagicAudioInfo.
								onDecodeResult((MagicAudioInfo) result);
							}
						}.originalExecute(new String[]{recordInfo.getRawAudioFilePath(), adAudioFilterInfo.getExtraParam()});
					}
				}
			}
		} else {
			// A plain ad filter without an audio URL is only logged; nothing is selected.
			if (TextUtils.isEmpty(adAudioFilterInfo.getAudio())) {
				Log.d(AudioFilterListLayout.class.getSimpleName(), "服务器没有给声音滤镜audio ，不处理");
			} else {
				// The local wav is named by the md5 of the audio URL, and its existence is
				// re-checked on every apply, not trusted from an earlier flag.
				String md5 = AudioUtil.getMd5(adAudioFilterInfo.getAudio());
				if (FileUtils.isAudioFileExist(getContext(), md5, ".wav")) {
					adAudioFilterInfo.setExist(true);
					adAudioFilterInfo.setLocalAudioPath(FileUtils.getAudioFilePath(getContext(), md5, ".wav"));
				} else {
					adAudioFilterInfo.setExist(false);
				}
				if (adAudioFilterInfo.isExist()) {
					int childCount = audioFilterLayout.getChildCount();
					if (childCount != 0) {
						for (int i = 0; i < childCount; i++) {
							audioFilterLayout.getChildAt(i).setSelected(false);
						}
						setCloneableOriginalViewSelect(false);
					}
					addFilterLayout.setSelected(false);
					for (int i = 0; i < adFilterLayout.getChildCount(); i++) {
						adFilterLayout.getChildAt(i).setSelected(position == i);
					}
					notifyFilterSelectedWithFlag(AudioFilterName.FilterADSeries.getValue(), adAudioFilterInfo, fromUser);
				} else {
					// Only one download runs at a time; a click while a download is in progress is
					// ignored.
					if (downloadTask == null || downloadTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
						//show downloading
						downloadTask = new DownloadAudioFilterTask(getContext(), adAudioFilterInfo.getLoadingTip()) {
							@Override
							protected void onDecodeResult(String path) {
								super.onDecodeResult(path);
								if (!TextUtils.isEmpty(path)) {
									adAudioFilterInfo.setExist(true);
									adAudioFilterInfo.setLocalAudioPath(path);
									// Re-runs applyAudioFilter with the caller's fromUser, which
									// checks the md5-named file again before selecting.
									applyAudioFilter(position, fromUser);
								} else {
									if (!NetworkUtil.hasConnection()) {
										Toaster.toastShort(R.string.error_network_unknown);
									} else {
										Toaster.toastShort(R.string.download_failed);
									}
								}
							}

							@Override
							protected void onPostExecute(String result) {
								onDecodeResult(result);
							}
						};
						downloadTask.originalExecute(new String[]{adAudioFilterInfo.getAudio()});
					}
				}
			}
		}
	}

	private DownloadAudioFilterTask downloadTask;

	/**
	 * Replaces all ad tiles; audioFilters must be non-null. The old container width is captured
	 * before clearing so the growth can be scrolled into view afterwards.
	 */
	public void updateAdAudioFilter(List<AudioFilterInfo> audioFilters) {
		this.adAudioFilters = audioFilters;
		adLayoutWidth = adFilterLayout.getWidth();
		adFilterLayout.removeAllViews();
		adFilterViews.clear();
		int i = 0;
		View relativeLayout_view;
		AudioFilterInfo audioFilterInfo;
		LinearLayout.LayoutParams layoutParams = createFilterParams(getContext(), isSmall());
		for (Iterator<AudioFilterInfo> iterator = audioFilters.iterator(); iterator
				.hasNext(); i++) {
			audioFilterInfo = (AudioFilterInfo) iterator.next();
			relativeLayout_view = AudioFilterViewHelper.createView(getContext(), isSmall(), audioFilterInfo.getBtnText(), audioFilterInfo.getBtnImage());
			View guideView = null;
			// Tiles whose guide flag is set get the guide image inflated from the ViewStub; the
			// click listener hides it and clears the flag.
			if (preferences.getGuideKey(audioFilterInfo.getBtnText(), false)) {
				guideView = ((ViewStub) relativeLayout_view.findViewById(R.id.guide_3_image)).inflate();
			}
			AdAudiofilterClickListener adAudiofilterClickListener = new AdAudiofilterClickListener(i, audioFilterInfo);
			adAudiofilterClickListener.setGuide(guideView);
			relativeLayout_view.setOnClickListener(adAudiofilterClickListener);
			adFilterLayout.addView(relativeLayout_view, layoutParams);
			adFilterViews.add(relativeLayout_view);
			GatherUtil.saveAudioFilterView(audioFilterInfo.getBtnText(), 1);
		}

		// Waits 400 ms for layout, then scrolls by the width growth. Example: a width of 0 before
		// and 300 after scrolls by 300.
		if (!selectionMade) {
			adFilterLayout.postDelayed(new Runnable() {
				public void run() {
					adLayoutWidth = adFilterLayout.getWidth() - adLayoutWidth;
					AudioFilterListLayout.this.smoothScrollBy(adLayoutWidth, 0);
				}
			}, 400L);
		}
	}

	/**
	 * Clears every cached magic result and the audio URL of each magic filter, so the next apply
	 * runs MagicAudioFilterTask again.
	 */
	public void resetInfo() {
		magicAudioInfos.clear();
		if (adAudioFilters != null) {
			for (AudioFilterInfo info : adAudioFilters) {
				if (info.magic()) {
					info.setAudio(null);
				}
			}
		}
	}

	/**
	 * Matches any ad filter by id, whether or not it is a magic filter.
	 */
	public boolean isOnlineMagicAudioFilter(int id) {
		if (!CollectionUtils.isEmpty(adAudioFilters)) {
			for (AudioFilterInfo info : adAudioFilters) {
				if (info.getId() == id) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Because resetInfo runs first, a magic filter at selectedIndex is produced again from the
	 * recording; adAudioFilters must hold that index.
	 */
	public void replayMagicFilter() {
		resetInfo();
		applyAudioFilter(selectedIndex, false);
	}

	/**
	 * Matches by button text, not id. If audio belongs to the matched filter (its parentsId equals
	 * the filter id), it is cached first so applyAudioFilter can use it without running the task.
	 * Returns false for null info, an empty list or no match.
	 */
	public boolean select(AudioFilterInfo audioFilterInfo, boolean fromUser, MagicAudioInfo audio) {
		if (audioFilterInfo != null && !CollectionUtils.isEmpty(adAudioFilters)) {
			int index = 0;
			boolean selected = false;
			for (AudioFilterInfo info : adAudioFilters) {
				if (StringUtils.equals(audioFilterInfo.getBtnText(), info.getBtnText())) {
					selected = true;
					break;
				}
				++index;
			}
			if (selected) {
				if (audio != null) {
					AudioFilterInfo info = adAudioFilters.get(index);
					if (info.getId() == audio.getParentsId()) {
						info.setAudio(audio.getAudioUrl());
						info.setExist(true);
						info.setAudioId(audio.getAudioId());
						magicAudioInfos.put(info.getId(), audio);
					}
				}
				applyAudioFilter(index, fromUser);
				selectedView = adFilterViews.get(index);
				if (selectedView != null) {
					scrollToView(selectedView);
				}
				return true;
			}
		}
		return false;
	}

	public class UploadedFilterClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// FilterAdd is neither an ad nor a magic name, so with fromUser false the listener's
			// onNormalAudioFilterChanged is called.
			selectAddFilter(false);
		}
	}

	public class UploadMusicClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Only notifies the listener; no tile's selected state changes.
			notifyFilterSelected(AudioFilterName.UploadMusic.getValue());
		}
	}

	public class NormalfilterClickListener implements OnClickListener {

		private final int position;

		/**
		 * position is the tile's child index in audioFilterLayout, fixed when the tile was built.
		 */
		public NormalfilterClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			selectNormalFilter(position, false);
		}

	}

	public class AdAudiofilterClickListener implements OnClickListener {
		private final int position;
		/**
		 * Per-tile time of the last accepted click, used for the 500 ms debounce below.
		 */
		private long lastClickTime;
		private View guideView;

		public AdAudiofilterClickListener(int position, AudioFilterInfo audioFilterInfo) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Clicks within 500 ms of the last accepted one on the same tile are dropped, so a
			// slow download or task is not started twice.
			if (!CollectionUtils.isEmpty(adAudioFilters) && (System.currentTimeMillis() - lastClickTime >= 500)) {
				lastClickTime = System.currentTimeMillis();
				applyAudioFilter(position, false);
				String audioName = adAudioFilters.get(position).getBtnText();
				if (guideView != null) {
					guideView.setVisibility(View.GONE);
					// Clears the stored guide flag for this button text so the guide is not
					// inflated again on the next rebuild.
					preferences.putGuideKey(audioName, false, false);
				}
				GatherUtil.saveAudioFilterUsed(audioName, 1);
			}
		}

		public void setGuide(View guideView) {
			this.guideView = guideView;
		}
	}

	/**
	 * Clears the built-in tiles, the original clone and every ad tile, highlights the add tile,
	 * then notifies with the add name.
	 */
	private void selectAddFilter(boolean fromUser) {
		int childCount = audioFilterLayout.getChildCount();
		if (childCount != 0) {
			for (int i = 0; i < childCount; i++) {
				audioFilterLayout.getChildAt(i).setSelected(false);
			}
			setCloneableOriginalViewSelect(false);
		}
		int adfiltercnt = adFilterLayout.getChildCount();
		for (int i = 0; i < adfiltercnt; i++) {
			adFilterLayout.getChildAt(i).setSelected(false);
		}
		addFilterLayout.setSelected(true);
		notifyFilterSelectedWithFlag(AudioFilterName.FilterAdd.getValue(), null, fromUser);
	}

	/**
	 * position indexes both the audioFilterLayout children and getNormalFilters(), so both must
	 * keep the same order. The original filter's position is also mirrored onto its visible
	 * clone.
	 */
	private void selectNormalFilter(int position, boolean fromUser) {
		int childCount = adFilterLayout.getChildCount();
		if (childCount != 0) {
			for (int i = 0; i < childCount; i++) {
				adFilterLayout.getChildAt(i).setSelected(false);
			}
		}
		addFilterLayout.setSelected(false);
		int count = audioFilterLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			audioFilterLayout.getChildAt(i).setSelected(position == i);
		}
		// The clone lives outside audioFilterLayout, so its highlight has to be set separately
		// from the child loop.
		setCloneableOriginalViewSelect(normalFilterViews.get(position) == originalView);
		notifyFilterSelectedWithFlag(PaPaAudioFilter.getNormalFilters()[position].getValue(), null, fromUser);
	}

	/**
	 * originalView is set in initViews only when the built-in names array has at least one entry.
	 */
	private void setCloneableOriginalViewSelect(boolean select) {
		originalView.setSelected(select);
	}

	private View selectedView;

	/**
	 * Highlights the original filter and its clone and clears the add and ad tiles without
	 * notifying the listener. normalFilterViews.get(i) matches child i, so only the original's
	 * hidden source tile gets marked.
	 */
	public void selectOriginal() {
		addFilterLayout.setSelected(false);
		if (normalFilterViews.size() >= 1) {
			int count = audioFilterLayout.getChildCount();
			for (int i = 0; i < count; i++) {
				audioFilterLayout.getChildAt(i).setSelected(normalFilterViews.get(i) == originalView);
				if (i == 0) {
					setCloneableOriginalViewSelect(true);
				}
			}
			int adFilterCount = adFilterLayout.getChildCount();
			if (adFilterCount != 0) {
				for (int j = 0; j < adFilterCount; j++) {
					adFilterLayout.getChildAt(j).setSelected(false);
				}

			}
		}
	}

	/**
	 * Holds the ad container's width before a rebuild, then is overwritten with how much it grew.
	 */
	private int adLayoutWidth;

	public void setOnFilterChangedListener(OnFilterChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * MagicAudioInfo results keyed by AudioFilterInfo id; filled by the magic task and by
	 * select(AudioFilterInfo, ...), read when notifying, and cleared by resetInfo.
	 */
	private final SparseArray<MagicAudioInfo> magicAudioInfos = new SparseArray<MagicAudioInfo>();
	/**
	 * Supplies the duration for the max-length check and the raw file path given to
	 * MagicAudioFilterTask.
	 */
	private RecordInfo recordInfo;

	public void setRecordInfo(RecordInfo recordInfo) {
		this.recordInfo = recordInfo;
	}
}
