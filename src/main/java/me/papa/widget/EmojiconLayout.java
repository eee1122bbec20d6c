/*
 * Builds an emoji keyboard panel that stacks a ViewPager of emoji grid pages, a row of page dots
 * and a bottom bar with two tab buttons and a send button, and keeps it hidden until showInput.
 * One EmojiHolderPagerAdapter stays on the pager, and switching tabs swaps the EmojisPagerAdapter
 * inside it, resets the dots and restores that tab's last page from Preferences. A grid tap
 * inserts text into the attached EditText, sends a delete key, or passes a downloaded image to the
 * EmojiCallback. The panel height starts from a stored preference and grows when
 * calculationSystemInputHeight sees the root view's height jump by more than the current height.
 * getBigEmojiList parses a cached JSON list on a background task and swaps in a new big-emoji
 * adapter.
 */
package me.papa.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.model.EmojiInfo;
import me.papa.model.MultiImageInfo;
import me.papa.service.CustomObjectMapper;
import me.papa.task.BigEmojiAsyncTask;
import me.papa.utils.CollectionUtils;
import me.papa.utils.ViewUtils;
import me.papa.widget.emojicon.Emojicon;

/**
 * 表情输入键盘布局
 * 
 */
public class EmojiconLayout extends LinearLayout implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	
	/**
	 * Read by getBigEmojiList from the app cache directory; nothing is loaded if the file is
	 * absent.
	 */
	public static final String CACHE_NAME = "emoji_last.json";

	/**
	 * Sixty built-in entries that both tabs page through until getBigEmojiList supplies a
	 * downloaded big set.
	 */
	public static final Emojicon[] DATA = {
			Emojicon.fromCodePoint(0x1f604),
			Emojicon.fromCodePoint(0x1f60a),
			Emojicon.fromCodePoint(0x1f609),
			Emojicon.fromCodePoint(0x1f60d),
			Emojicon.fromCodePoint(0x1f618),
			Emojicon.fromCodePoint(0x1f61d),
			Emojicon.fromCodePoint(0x1f633),
			Emojicon.fromCodePoint(0x1f601),
			Emojicon.fromCodePoint(0x1f614),
			Emojicon.fromCodePoint(0x1f60c),
			Emojicon.fromCodePoint(0x1f612),

			Emojicon.fromCodePoint(0x1f602),
			Emojicon.fromCodePoint(0x1f62d),
			Emojicon.fromCodePoint(0x1f62a),
			Emojicon.fromCodePoint(0x1f630), 
			Emojicon.fromCodePoint(0x1f613), 
			Emojicon.fromCodePoint(0x1f62b), 
			Emojicon.fromCodePoint(0x1f631), 
			Emojicon.fromCodePoint(0x1f47b), 
			Emojicon.fromCodePoint(0x1f47f), 
			Emojicon.fromCodePoint(0x1f621), 

			Emojicon.fromCodePoint(0x1f622), 
			Emojicon.fromCodePoint(0x1f606), 
			Emojicon.fromCodePoint(0x1f60b), 
			Emojicon.fromCodePoint(0x1f637),
			Emojicon.fromCodePoint(0x1f60e), 
			Emojicon.fromCodePoint(0x1f634), 
			Emojicon.fromCodePoint(0x1f632), 
			Emojicon.fromCodePoint(0x1f607), 
			Emojicon.fromCodePoint(0x1f60f),
			
			Emojicon.fromCodePoint(0x1f648),
			Emojicon.fromCodePoint(0x1f649), 
			Emojicon.fromCodePoint(0x1f64a), 
			Emojicon.fromCodePoint(0x1f4a6), 
			Emojicon.fromCodePoint(0x1f4a4), 
			Emojicon.fromChar('\u2764'), 
			Emojicon.fromCodePoint(0x1f494), 
			Emojicon.fromCodePoint(0x1f64f), 
			Emojicon.fromCodePoint(0x1f48b), 
			Emojicon.fromCodePoint(0x1f48d), 
			Emojicon.fromCodePoint(0x1f44d), 
			Emojicon.fromCodePoint(0x1f44e), 

			Emojicon.fromCodePoint(0x1f44c), 
			Emojicon.fromCodePoint(0x1f44a), 
			Emojicon.fromChar('\u270a'),
			Emojicon.fromChar('\u270c'),
			Emojicon.fromCodePoint(0x1f64c),
			Emojicon.fromChar('\u2600'),
			Emojicon.fromChar('\u26c5'), 
			Emojicon.fromChar('\u2601'), 
			Emojicon.fromChar('\u26a1'),
			Emojicon.fromChar('\u2614'),
			Emojicon.fromChar('\u2744'),
			Emojicon.fromChar('\u26c4'),
			Emojicon.fromChar('\u2728'),
			Emojicon.fromChar('\u274c'),
			Emojicon.fromChar('\u2b55'),
			Emojicon.fromChar('\u2757'),
			Emojicon.fromChar('\u2753'),
			Emojicon.fromCodePoint(0x1f4af),
	};

	/**
	 * Starts as the pager height (stored height minus both bars, at least half the screen width);
	 * once updateLayoutHeight runs it holds the whole panel height, bars included.
	 */
	private int emojiHeight;

	private ViewPager viewPager;

	private PagerPointer pointer;

	private View bottomView;

	private View iconButton;

	private View bigButton;

	private int screenWidth;

	/**
	 * Sum of pager, dot row and bottom bar heights as added in initView; returned by
	 * getLayoutHeight.
	 */
	private int layoutHeight;

	private int pointerHeight;

	private int bottomHeight;

	private EmojisPagerAdapter emojiAdapter;

	private EmojisPagerAdapter bigEmojiAdapter;

	/**
	 * The only adapter ever set on viewPager; tab switches change its inner adapter instead of
	 * calling setAdapter again.
	 */
	private EmojiHolderPagerAdapter holderAdapter;

	private EmojiCallback callback;

	/**
	 * Current pager height in pixels; each new EmojisPagerAdapter sizes its cells from it, so it
	 * must be updated before adapters are rebuilt.
	 */
	private int pagerHeight;

	private EditText editText;

	/**
	 * Last root view height seen by calculationSystemInputHeight; 0 means no height recorded yet.
	 */
	private int inputHeight;
	
	private View sendButton;
	
	/**
	 * Current tab; its value is the suffix of the Preferences key that stores the last page for
	 * that tab.
	 */
	private EmojiInputType inputType = EmojiInputType.EMOJI;

	@SuppressLint("NewApi")
	public EmojiconLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	public EmojiconLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		// The panel starts hidden; showInput and hideInput only toggle visibility.
		setBackgroundResource(R.color.white);
		setVisibility(View.GONE);
		setOrientation(LinearLayout.VERTICAL);

		screenWidth = ViewUtils.getScreenWidthPixels();
		viewPager = new ViewPager(getContext());
		pointerHeight = (int) ViewUtils.dpToPx(20.f);
		bottomHeight = (int) ViewUtils.dpToPx(40.f);
		pointer = new PagerPointer(getContext());

		// Example at 3x density on a 1080 px wide screen: stored 600 minus 120 (bottom bar) minus
		// 60 (dots) is 420, below 1080 >> 1 = 540, so the pager is 540 px tall.
		emojiHeight = Preferences.getInstance().getEmojiHeight() - bottomHeight
				- pointerHeight;
		if (emojiHeight < (screenWidth >> 1)) {
			emojiHeight = screenWidth >> 1;
		}
		LayoutParams pagerParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
				emojiHeight);
		layoutHeight = 0;
		layoutHeight += pagerParams.height;
		pagerHeight = pagerParams.height;
		// Must run after pagerHeight is set, because the first adapter computes its cell heights
		// from it.
		setupAdapters();
		addView(viewPager, pagerParams);

		LayoutParams lineParmas = new LayoutParams(LayoutParams.MATCH_PARENT,
				pointerHeight);
		layoutHeight += lineParmas.height;
		pointer.setGravity(Gravity.CENTER_HORIZONTAL);
		addView(pointer, lineParmas);

		// bottom view
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				bottomHeight);
		layoutHeight += params.height;
		// Inflated with no parent, so the bar takes its size from the params passed to addView.
		bottomView = LayoutInflater.from(getContext()).inflate(
				R.layout.layout_emoji_bottom, null);
		addView(bottomView, params);
		
		iconButton = bottomView.findViewById(R.id.emoji_input_icon);
		iconButton.setOnClickListener(this);
		bigButton = bottomView.findViewById(R.id.emoji_input_big);
		sendButton = bottomView.findViewById(R.id.emoji_input_send);
		sendButton.setOnClickListener(this);
		bigButton.setOnClickListener(this);

		// Matches the initial EMOJI tab so the selected state agrees with inputType.
		iconButton.setSelected(true);
		bigButton.setSelected(false);
	}

	/**
	 * Only grows the panel: the new value must differ from layoutHeight and exceed emojiHeight.
	 * The pager gets the full height minus both bars, existing pages are resized through
	 * holderAdapter, and the full height is saved, which initView later reduces by the bars again.
	 */
	private void updateLayoutHeight(int height) {
		if (height != layoutHeight && height > emojiHeight) {
			emojiHeight = height;
			layoutHeight = emojiHeight;
			viewPager.getLayoutParams().height = emojiHeight - bottomHeight
					- pointerHeight;
			pagerHeight = viewPager.getLayoutParams().height;
			viewPager.requestLayout();
			holderAdapter.updateItemHeight(viewPager.getLayoutParams().height);
			Preferences.getInstance().saveEmojiHeight(emojiHeight);
		}
	}

	/**
	 * Dispatches only a key-down DEL event (action 0), flagged as coming from the soft keyboard,
	 * so the field deletes as it would for a keyboard delete press.
	 */
	private void sendBackspace(EditText v) {
		KeyEvent event = new KeyEvent(0L, 0L, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0,
				0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		v.dispatchKeyEvent(event);
	}

	/**
	 * Image entries carry no text and are skipped. With no selection the emoji is appended;
	 * otherwise it replaces the selected range, using min and max because a backwards selection
	 * has start after end (start 5, end 2 replaces 2 to 5).
	 */
	private void insertEmojicon(EditText v, Emojicon emojicon) {
		if (v == null || emojicon == null || emojicon.getImage() != null) {
			return;
		}
		int start = v.getSelectionStart();
		int end = v.getSelectionEnd();
		if (start < 0) {
			v.append(emojicon.getEmoji());
		} else {
			v.getText().replace(Math.min(start, end), Math.max(start, end),
					emojicon.getEmoji(), 0, emojicon.getEmoji().length());
		}
	}

	/**
	 * Builds the 4 by 2 adapter from the built-in set only if no downloaded set exists yet; with
	 * sixty entries that is eight pages, the last holding four. Old page views are removed before
	 * the swap, dots reset to page 0, and then the saved page is restored if it is within the new
	 * page count.
	 */
	private void showBigEmojis() {
		inputType = EmojiInputType.BIG;
		
		if (bigEmojiAdapter == null) {
			List<Emojicon> emojicons = Arrays.asList(DATA);
			bigEmojiAdapter = new EmojisPagerAdapter(emojicons, 4, 2,
					pagerHeight);
		}
		viewPager.removeAllViews();
		holderAdapter.setCurrentAdapter(bigEmojiAdapter);
		holderAdapter.notifyDataSetChanged();
		refreshPointer();
		// Key for this tab is "last_input_position2"; the default 0 leaves the first page showing.
		int lastIndentifier = Preferences.getInstance().getInt("last_input_position" + inputType.getValue(), 0);
		if(holderAdapter.getCount() > lastIndentifier && lastIndentifier >= 0) {
			viewPager.setCurrentItem(lastIndentifier);
			pointer.selectIndex(lastIndentifier);
		}
	}

	/**
	 * Small tab: 7 by 3 cells with one reserved for the delete key gives 20 emojis per page, so
	 * sixty entries make three pages of 21 cells each.
	 */
	private void showEmojis() {
		inputType = EmojiInputType.EMOJI;
		
		viewPager.removeAllViews();
		if (emojiAdapter == null) {
			List<Emojicon> emojicons = Arrays.asList(DATA);
			emojiAdapter = new EmojisPagerAdapter(emojicons, 7, 3, pagerHeight,
					true);
		}
		holderAdapter.setCurrentAdapter(emojiAdapter);
		holderAdapter.notifyDataSetChanged();
		refreshPointer();
		int lastIndentifier = Preferences.getInstance().getInt("last_input_position" + inputType.getValue(), 0);
		if(holderAdapter.getCount() > lastIndentifier && lastIndentifier >= 0) {
			viewPager.setCurrentItem(lastIndentifier);
			pointer.selectIndex(lastIndentifier);
		}
	}

	/**
	 * One dot per page of the current inner adapter, with the first dot selected.
	 */
	private void refreshPointer() {
		pointer.bindPoints(holderAdapter.getCount(), 0,
				R.drawable.white_point_selected, R.drawable.white_point_icon);
		pointer.selectIndex(0);
	}

	private void setupAdapters() {

		List<Emojicon> emojicons = Arrays.asList(DATA);
		emojiAdapter = new EmojisPagerAdapter(emojicons, 7, 3, pagerHeight,
				true);

		holderAdapter = new EmojiHolderPagerAdapter();
		holderAdapter.setCurrentAdapter(emojiAdapter);
		viewPager.setAdapter(holderAdapter);
		refreshPointer();
		// Keeps the dot row in step with swipes; the other two callbacks are unused.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				pointer.selectIndex(position);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		//restore position
		int lastIndentifier = Preferences.getInstance().getInt("last_input_position" + inputType.getValue(), 0);
		// Page 0 needs no restore because refreshPointer has already selected it.
		if(holderAdapter.getCount() > lastIndentifier && lastIndentifier > 0) {
			viewPager.setCurrentItem(lastIndentifier);
			pointer.selectIndex(lastIndentifier);
		}
	}

	/**
	 * Stores the page under the key of the current inputType, so callers must save before changing
	 * tabs, as onClick does.
	 */
	private void saveInputPosition() {
		//save position
		Preferences.getInstance().putInt("last_input_position" + inputType.getValue(), viewPager.getCurrentItem());
	}

	/**
	 * The first call only records the root height. Later calls pass the absolute change to
	 * updateLayoutHeight; example: 1800 then 1100 gives 700, which grows the panel if 700 exceeds
	 * emojiHeight. The new height is always recorded afterwards.
	 */
	public void calculationSystemInputHeight(View rootView) {
		if (rootView == null) {
			return;
		}
		int currentHeight = rootView.getHeight();
		if (inputHeight < 1) {
			inputHeight = currentHeight;
		} else {
			if (inputHeight != currentHeight) {
				updateLayoutHeight(Math.abs(inputHeight - currentHeight));
			}
			inputHeight = currentHeight;
		}
	}

	/**
	 * Builds every page view eagerly in the constructor and keeps them in a SparseArray keyed by
	 * page index, so the pager reuses the same views when pages are re-added.
	 */
	public class EmojisPagerAdapter extends EmojiPagerAdapter {
		private SparseArray<EmojiPagerItem> pages;

		public EmojisPagerAdapter(List<Emojicon> data, int columns, int rows,
				int height) {
			this(data, columns, rows, height, false);
		}

		public EmojisPagerAdapter(List<Emojicon> data, int columns, int rows,
				int height, boolean withBackKey) {
			pages = new SparseArray<EmojiPagerItem>();
			// Cells per page for emoji entries; with the delete key one cell per page is held back
			// for it.
			int itemCount = columns * rows + (withBackKey ? -1 : 0);
			// Page count rounded up: 60 entries at 8 per page gives 7 full pages plus one, so 8.
			int totalCount = (data.size() % itemCount == 0) ? (data.size() / itemCount)
					: ((data.size() / itemCount) + 1);

			int padding = ViewUtils.getDimenPx(R.dimen.normal_tiny_margin);
			// Splits the screen width into columns after subtracting columns + 1 margins, then
			// takes 2 dp off each cell.
			int width = (int) ((screenWidth - padding * (columns + 1)) / columns - ViewUtils
					.dpToPx(2.f));
			// Leaves one margin above and below the grid and splits the rest evenly across rows.
			int itemHeight = (int) ((height - ViewUtils
					.getDimenPx(R.dimen.normal_tiny_margin) * 2) / rows);

			pages.clear();
			for (int i = 0; i < totalCount; i++) {
				List<Emojicon> mData = new ArrayList<Emojicon>();

				{
					int startIndex = i * itemCount, endIndex = startIndex
							+ itemCount;
					if (endIndex > data.size()) {
						endIndex = data.size();
					}
					for (int k = startIndex; k < endIndex; k++) {
						mData.add(data.get(k));
					}
					EmojiPagerItem itemView = new EmojiPagerItem(getContext());
					itemView.setOnItemClickListener(EmojiconLayout.this);
					if(withBackKey) {
						// Appended after the emojis on every page, including a short last page, so
						// it is always the final cell.
						Emojicon backKeyIcon = Emojicon.fromResource(R.drawable.del_btn_nor, -1);
						backKeyIcon.setBackKey(true);
						mData.add(backKeyIcon);
					}
					itemView.setAdapter(columns, rows, width, itemHeight, mData);
					pages.put(i, itemView);
				}

			}
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in pages and is added again by instantiateItem.
			container.removeView(pages.get(position));
		}

		@Override
		public int getCount() {
			return pages.size();
		}

		/**
		 * Returns the outer pagerHeight, not the height passed to this adapter's constructor.
		 */
		@Override
		public int getUpdateItemHeight() {
			return pagerHeight;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The returned key is the page view itself, which is why isViewFromObject compares by
			// identity.
			container.addView(pages.get(position));
			return pages.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * Passes the given value to each page's updateItemHeight.
		 */
		@Override
		public void updateItemWidth(int height) {
			for (int i = 0; i < getCount(); i++) {
				EmojiPagerItem item = pages.get(i);
				item.updateItemHeight(height);
			}
		}
	}

	public int getLayoutHeight() {
		return layoutHeight;
	}

	public void hideInput() {
		setVisibility(View.GONE);
	}

	/**
	 * Persists the current page for the current tab so the next session reopens it.
	 */
	public void onPause() {
		//save position
		saveInputPosition();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.emoji_input_icon:
			// Tapping the active tab does nothing; otherwise the old tab's page is saved before
			// inputType changes.
			if(inputType != EmojiInputType.EMOJI) {
				saveInputPosition();
				showEmojis();
				iconButton.setSelected(true);
				bigButton.setSelected(false);
			}
			break;
			
		case R.id.emoji_input_big:
			if(inputType != EmojiInputType.BIG) {
				saveInputPosition();
				showBigEmojis();
				iconButton.setSelected(false);
				bigButton.setSelected(true);
			}
			break;
			
		case R.id.emoji_input_send:
			if (callback != null) {
				callback.onEmojiSendClick();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Assumes every grid item is an Emojicon. A downloaded picture is not text; it goes to the
		// callback instead of the field.
		Emojicon emojicon = (Emojicon) parent.getItemAtPosition(position);
		if (emojicon.getImage() != null) {
			if (callback != null) {
				callback.onBigEmojiClick(emojicon.getImage(), emojicon.getId());
			}
		} else if (editText != null) {
			if (emojicon.isBackKey()) {
				if (editText != null) {
					sendBackspace(editText);
				}
			} else {
				insertEmojicon(editText, emojicon);
			}
		}
	}

	public void setEditText(EditText editText) {
		this.editText = editText;
	}

	public void showInput() {
		setVisibility(View.VISIBLE);
	}

	public void setEmojiCallback(EmojiCallback callback) {
		this.callback = callback;
	}

	public interface EmojiCallback {
		public void onBigEmojiClick(MultiImageInfo imageInfo, String name);

		public void onEmojiSendClick();
	}

	/**
	 * The numeric value becomes the suffix of the saved-page Preferences key, 1 for EMOJI and 2
	 * for BIG.
	 */
	public enum EmojiInputType {
		EMOJI(1), BIG(2);

		private int value;

		private EmojiInputType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
	
	
	/**
	 * Replaces the big adapter with the downloaded set; the pager is rebuilt at once only when the
	 * big tab is showing, otherwise the new adapter is used at the next switch. bigButton is null
	 * only before initView has run.
	 */
	protected void setUpBigEmoji(final List<Emojicon> bigEmojis) {
		if(bigButton != null) {
			bigEmojiAdapter = new EmojisPagerAdapter(bigEmojis, 4, 2, pagerHeight, false);
			
			if(inputType == EmojiInputType.BIG) {
				showBigEmojis();
			}
			bigButton.setVisibility(VISIBLE);
		}
	}
	
	/**
	 * Does nothing without the cache file. The task parses it off the UI thread, turns each
	 * EmojiInfo into a network Emojicon, and returns null on any parse or IO error or an empty
	 * list; onPostExecute then keeps the current adapter.
	 */
	public void getBigEmojiList() {
		File file = new File(AppContext.getContext().getCacheDir(), CACHE_NAME);
		if (file.exists()) {
			new BigEmojiAsyncTask<Void, Void, List<Emojicon>>() {

				@Override
				protected List<Emojicon> doInBackground(Void... params) {
					CustomObjectMapper mapper = CustomObjectMapper.getInstance();
					try {
						// Reads the whole file as a JSON tree, then maps that tree to a list of
						// EmojiInfo.
						JsonNode rootNode = mapper.readValue(file,
								JsonNode.class);

						if (rootNode != null) {
							List<EmojiInfo> emojis = mapper.readArrayList(rootNode,
									EmojiInfo.class);

							if (!CollectionUtils.isEmpty(emojis)) {
								List<Emojicon> emojicons = new ArrayList<Emojicon>(
										emojis.size());

								for (EmojiInfo info : emojis) {
									emojicons.add(Emojicon.fromNetWork(info.getId(), info
											.getImage(), info.getThumb()));
								}
								return emojicons;
							}
						}

					} catch (JsonParseException e) {
						e.printStackTrace();
					} catch (JsonMappingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					return null;

				}

				@Override
				protected void onPostExecute(List<Emojicon> result) {
					if(!CollectionUtils.isEmpty(result)) {
						setUpBigEmoji(result);
					}
				}

			}.execute();
		}
	}
	
}
