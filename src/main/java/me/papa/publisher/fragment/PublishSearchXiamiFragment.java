/*
 * Searches songs by keyword through the XiamiSDK client and lists them for picking, 20 per page,
 * with load more. The editor action runs startSearch, which resets to page 0 and calls
 * requestSongs, and loadMore moves on to the next page. Each response is turned into MusicInfo
 * items with audio info, which are merged into the adapter through handler. The adapter's click
 * callback keeps the checked song. Done checks that the song is loaded and lasts at most 360000 ms
 * before returning it to the caller as RESULT_OK.
 */
package me.papa.publisher.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selvanix.sdk.XiamiSDK;
import com.selvanix.sdk.callback.SearchSongsCallback;
import com.selvanix.sdk.entities.OnlineSong;
import com.selvanix.sdk.entities.QueryInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.AbstractAdapter;
import me.papa.adapter.PublishMusicAdapter;
import me.papa.controller.MediaController;
import me.papa.enumeration.MusicType;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BaseListFragment;
import me.papa.listener.MusicClickListener;
import me.papa.model.AudioInfo;
import me.papa.model.MusicInfo;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

public class PublishSearchXiamiFragment extends BaseListFragment implements MusicClickListener {
	private EditText searchBox;
	private View clearButton;
	private TextView actionbarCancelButton;
	/**
	 * Zero-based page to request next. startSearch resets it and loadMore raises it; the callback
	 * reads it to decide whether to replace or append.
	 */
	private int pageIndex;
	/**
	 * Trimmed search text from the last editor action. It is kept across view re-creation so
	 * onCreateView can rerun the search.
	 */
	private String keyword;
	private PublishMusicAdapter musicAdapter;
	/**
	 * The checked song, or null once it is unchecked.
	 */
	private MusicInfo selectedSong;
	private View cancelButton;
	private View doneButton;
	private XiamiSDK xiamiSdk;
	
	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new BaseFragment.StandardActionBar();
	}

	@Override
	protected int getEmptyTextResId() {
		return R.string.no_search_result;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_publish_search_xiami;
	}
	
	/**
	 * Creates the adapter on first use and registers this fragment for its clicks, so every caller
	 * shares one adapter.
	 */
	protected PublishMusicAdapter getMusicAdapter() {
		if (this.musicAdapter == null) {
			this.musicAdapter = new PublishMusicAdapter(this);
			this.musicAdapter.setMusicClickListener(this);
		}
		return this.musicAdapter;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		focusAndShowKeyboard(this.searchBox);
		updateEmptyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			getActivity().onBackPressed();
			break;
		case R.id.done:
			confirmSelection();
			break;
		case R.id.clear:
			this.searchBox.setText("");
			break;
		case R.id.actionbar_cancel:
			getActivity().onBackPressed();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The client is built once per fragment with the app key and secret from Utils.
		this.xiamiSdk = new XiamiSDK(getActivity(), Utils.getXiamiAppKey(), 
				Utils.getXiamiAppSecret());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		LayoutInflater li = LayoutInflater.from(getActivity());
		View contentView = li.inflate(getLayoutResource(), container, false);
		
		// The layout is inflated and its views found here. super.onCreateView is still called
		// further down, but this inflated view is the one returned.
		this.listView = (PullToRefreshListView) contentView.findViewById(R.id.list);
		// Pull-to-refresh is off, so paging goes only through load more.
		this.listView.setMode(PullToRefreshBase.Mode.DISABLED);
		this.noResultView = (TextView) contentView.findViewById(R.id.no_result);
		getMusicAdapter().setMusicType(MusicType.XIAMI_MUSIC.getValue());
		this.searchBox = (EditText) contentView.findViewById(R.id.search);
		this.clearButton = contentView.findViewById(R.id.clear);
		this.actionbarCancelButton = (TextView) contentView.findViewById(R.id.actionbar_cancel);
		actionbarCancelButton.setVisibility(View.VISIBLE);
		actionbarCancelButton.setOnClickListener(this);
		this.doneButton = contentView.findViewById(R.id.done);
		this.doneButton.setOnClickListener(this);
		this.cancelButton = contentView.findViewById(R.id.cancel);
		this.cancelButton.setOnClickListener(this);
		this.searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns true, marking the action handled, only for a non-blank keyword; blank
				// input runs no search.
				keyword = searchBox.getText().toString().trim();
				boolean doSearch = false;
				if (!TextUtils.isEmpty(keyword)) {
					startSearch();
					doSearch = true;
				}
				return doSearch;
			}
		});
		this.searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				setClearButtonVisible(s.length() > 0);
			}
		});
		// When a keyword remains from before, the box is refilled, the cursor is placed at its end
		// and the search runs again.
		if (!TextUtils.isEmpty(keyword)) {
			this.searchBox.setText(keyword);
			this.searchBox.setSelection(keyword.length());
			startSearch();
		}
		this.clearButton.setOnClickListener(this);
		
		super.onCreateView(inflater, container, savedInstanceState);
		listView.showLoadMoreView(super.isNeedLoadMore());
		return contentView;
	}

	/**
	 * Runs 250 ms later through handler, making the box focusable before requesting focus and
	 * showing the keyboard.
	 */
	private void focusAndShowKeyboard(final EditText searchBox) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchBox.setFocusable(true);
				searchBox.setFocusableInTouchMode(true);
				searchBox.requestFocus();
				PublishSearchXiamiFragment.this.showKeyboard();

			}
		},250);
		
	}

	protected void onRefreshData() {
		
	}
	
	@Override
	public void onItemClick(boolean isChecked, boolean localMusic, MusicInfo music) {
		// Unchecking clears the selection; the localMusic flag is ignored.
		this.selectedSong = isChecked ? music : null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.hideKeyboard();
	}

	@Override
	public void onPrepare(int position) {
		super.onPrepare(position);
		getMusicAdapter().prepareAudioInfo(position);
	}

	@Override
	protected void loadMore() {
		pageIndex++;
		requestSongs();
	}

	protected void setClearButtonVisible(boolean visible) {
		if (visible) {
			this.clearButton.setVisibility(View.VISIBLE);
		} else {
			this.clearButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts again at page 0: it hides the no-result text, shows the load-more footer, pauses
	 * playback and empties the adapter. The request is sent before the clear, and the callback
	 * clears again for page 0 before adding.
	 */
	private void startSearch() {
		this.pageIndex = 0;
		this.noResultView.setVisibility(View.GONE);
		this.listView.showLoadMoreView(true);
		requestSongs();
		MediaController.getInstance().pause();
		getMusicAdapter().clearItem();
	}
	
	protected void onResetData() {
		
	}

	private void requestSongs() {
		// Asks for 20 songs at pageIndex. The callback's fields hold only this one response.
		this.xiamiSdk.searchSong(this.keyword, 20, this.pageIndex, new SearchSongsCallback(){
			
			private int pageCount;
			private List<MusicInfo> musicList;

			@Override
			public void onResponse(int resultCode, Pair<QueryInfo, List<OnlineSong>> result) {
				if (result != null && !CollectionUtils.isEmpty(result.second)) {
					// Page count from the total: 45 results gives ceil(45 / 20.0) = 3 pages,
					// indices 0 to 2.
					this.pageCount = (int)Math.ceil(result.first.getResultCount() * 1.0 / 20);
			        this.musicList = new ArrayList<MusicInfo>();
					// skip songs whose id was already added
					HashSet<Object> songIdSet = new HashSet<Object>();
					for (OnlineSong song : result.second) {
						// Duplicates are detected only within this response's list, because the
						// set is new on each call.
						if (songIdSet.add(song.getSongId())) {
							MusicInfo music = new MusicInfo();
							AudioInfo audioInfo = new AudioInfo();
							audioInfo.setId(String.valueOf(song.getSongId()));
							audioInfo.setUrl(song.getListenFile());
							audioInfo.setXiami(true);
							music.setAudioInfo(audioInfo);
							music.setId(audioInfo.getId());
							music.setArtist(song.getArtistName());
							music.setAlbumArt(song.getAlbumName());
							music.setName(song.getSongName());
							this.musicList.add(music);
						}
					}
				}
				// List and adapter updates are posted through handler rather than made in the
				// callback itself. A null or empty response leaves musicList null, so page 0 is
				// just cleared and the empty view updated.
				handler.post(new Runnable(){
					@Override
					public void run() {
						if (pageIndex == 0) {
							getMusicAdapter().clearItem();
						}
						if (!CollectionUtils.isEmpty(musicList)) {
							getMusicAdapter().addItem(musicList);
							setNextCursorId(null);
							// More pages remain while pageIndex < pageCount - 1. With 3 pages,
							// load more shows after pages 0 and 1 but not after page 2.
							setNeedLoadMore(pageIndex < pageCount - 1);
						}
						updateEmptyView();
						getMusicAdapter().notifyDataSetChanged();
						listView.showLoadMoreView(isNeedLoadMore());
					}
				});
			}
		
		});
		// The keyboard is hidden as soon as the request is sent, not when the answer arrives.
		hideKeyboard();
	}
	
	/**
	 * Checks in order: a song must be checked, its audio length must be above 0, and it must last
	 * at most 360000 ms. Each failure shows a toast and keeps the screen open.
	 */
	private void confirmSelection() {
		if (getActivity() != null) {
			if (this.selectedSong == null) {
				Toaster.toastShort(R.string.choose_music_toast);
			} else if (this.selectedSong.getAudioInfo().getLength() <= 0) {
				Toaster.toastShort(R.string.xiami_loading);
			} else if (this.selectedSong.getAudioInfo().getLengthInMillis() > 360000L) {
				Toaster.toastShort(R.string.xiami_duration_limit);
			} else {
				returnSelectedSong();
			}
		}
	}
	
	/**
	 * Returns the song under the same music extra key the music picker uses, then closes the
	 * activity.
	 */
	private void returnSelectedSong() {
		Intent data = new Intent();
		Bundle b = new Bundle();
		b.putSerializable("PublisherRecordFragment.INTENT_EXTRA_MUSIC_INFO", this.selectedSong);
		data.putExtras(b);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	/**
	 * Load more is always on. Paging runs through loadMore and requestSongs, while
	 * constructAndPerformRequest, onRefreshData and onResetData do nothing.
	 */
	@Override
	protected boolean isLoadMoreEnabled() {
		return Boolean.TRUE;
	}
	
	@Override
	protected AbstractAdapter getAdapter() {
		return getMusicAdapter();
	}
	
	@Override
	protected void constructAndPerformRequest(boolean loadMore) {
		
	}
	@Override
	public void onCutClick() {
		
	}
	
	
}
