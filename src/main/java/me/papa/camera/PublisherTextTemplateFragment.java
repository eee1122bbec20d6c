/*
 * Lets the user type text over a square background template and turns the result into a 640 by 640
 * JPEG, which is handed to PublishActivity. Templates come from three sources: one default cell, a
 * fixed set of bundled drawables, and a list read first from a disk cache and then from the
 * network. All of them are merged into cellList and shown as a paged grid through
 * AddTextFragmentAdapter. The done button's text records whether edit mode or compose mode is
 * active, and keyboard-driven resizes switch between the two. onCreate must run before the view is
 * built, because the image names and ids it loads feed the default and preset cells.
 */
package me.papa.camera;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.papa.AppContext;
import me.papa.PapaApplication;
import me.papa.Preferences;
import me.papa.R;
import me.papa.Variables;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.activity.PublishActivity;
import me.papa.analytics.AnalyticsManager;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.cache.PaAsyncTask;
import me.papa.camera.request.AddTextCellListRequest;
import me.papa.camera.request.AddTextCellListResponse;
import me.papa.enumeration.PublishType;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.BaseListFragment;
import me.papa.listener.OnInterceptKeyListener;
import me.papa.model.response.BaseListResponse;
import me.papa.model.DiskCacheResult;
import me.papa.model.ImageSize;
import me.papa.service.ActionBarService;
import me.papa.utils.CameraUtil;
import me.papa.utils.CollectionUtils;
import me.papa.utils.Log;
import me.papa.utils.NetworkUtil;
import me.papa.utils.Toaster;
import me.papa.utils.Utils;
import me.papa.utils.ViewUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.dialog.BaseDialog;
import me.papa.widget.dialog.PapaDialogBuilder;
import me.papa.widget.image.PaImageView;
import me.papa.widget.resizelayout.IResizelayout;
import me.papa.widget.resizelayout.ResizeFrameLayout;
import me.papa.widget.viewpagerindicator.CirclePageIndicator;

/**
 * Works as the item-click target of the template grid and as a key interceptor, so the back key
 * can go through cancelEdit before the fragment is left.
 */
public class PublisherTextTemplateFragment extends BaseListFragment
		implements AddTextItemClickCallBack, OnInterceptKeyListener {

	
	
	@Override
	protected String getCacheFilename() {
		// The same file name is used both to read the cached list and as the cache target of the
		// network request, so the cache read at startup holds the last server response.
		return CACHED_FILENAME;
	}

	/**
	 * Starts at 2 and can only drop to 1, in adjustColumnCount, when the grid would not fit under
	 * the square image.
	 */
	private int columns = 2;

	// 图片宽度的分划线
	private final int gridDivisor = 5 ;

	
	/**
	 * Set in onCreate and used as the side of the square image, edit text and text view, and as
	 * the base for the resize threshold.
	 */
	private int screenWidth;
	private int textAreaHeight;

	PaImageView imageView ;

	EditText editText ;

	private TextView textView;
	
	ActionbarButton dismissButton;
	
	ActionbarButton doneButton;

	private ResizeFrameLayout resizeLayout;
	private LinearLayout bottomLayout;
	// 用户添加的TAG
	private HashSet<String> pendingTags;
	


	// viewpager相关
	private ViewPager pager;

	private AddTextFragmentAdapter adapter;
	private CirclePageIndicator pageIndicator;

	private ViewGroup contentLayout;

	
	public static final String ARGUMENTS_FROM_PACAMERA ="FROM_PACAMERA";
	
	/**
	 * Number of text lines that fit in the square, worked out in onCreateView; LengthLimitWatcher
	 * trims input that goes past it.
	 */
	private int maxLines;
	
	/**
	 * Parallel to btnResIds: entry i is the background and entry i of btnResIds is its grid
	 * button, so both arrays must keep the same length (22 here).
	 */
	private int[] bgResIds = new int[] { R.drawable.addtext22, R.drawable.addtext23, R.drawable.addtext24,
			R.drawable.addtext25, R.drawable.addtext26, R.drawable.addtext27, R.drawable.addtext28, R.drawable.addtext_bg1,
			R.drawable.addtext_bg2, R.drawable.addtext_bg3, R.drawable.addtext_bg4, R.drawable.addtext_bg5, R.drawable.addtext_bg6,
			R.drawable.addtext_bg7, R.drawable.addtext_bg8, R.drawable.addtext_bg9, R.drawable.addtext_bg10,
			R.drawable.addtext_bg11, R.drawable.addtext_bg12, R.drawable.addtext_bg13, R.drawable.addtext_bg14,
			R.drawable.addtext_bg15 } ;
			
	private int[] btnResIds = new int[] { R.drawable.addtext22, R.drawable.addtext23, R.drawable.addtext24,
			R.drawable.addtext25, R.drawable.addtext26, R.drawable.addtext27, R.drawable.addtext28, R.drawable.addtext_btn1,
			R.drawable.addtext_btn2, R.drawable.addtext_btn3, R.drawable.addtext_btn4, R.drawable.addtext_btn5, R.drawable.addtext_btn6,
			R.drawable.addtext_btn7, R.drawable.addtext_btn8, R.drawable.addtext_btn9, R.drawable.addtext_btn10,
			R.drawable.addtext_btn11, R.drawable.addtext_btn12, R.drawable.addtext_btn13, R.drawable.addtext_btn14,
			R.drawable.addtext_btn15 };
	
	/**
	 * Loaded from resources; index 0 belongs to the default cell and index i+1 to preset i, so the
	 * array needs at least bgResIds.length + 1 entries.
	 */
	private String[] imageNames ;
	/**
	 * Ids "-1", "-2", ... matching imageNames by index, which keeps local cells apart from ids
	 * that come from the server.
	 */
	private String[] imageIds ;
	
	/**
	 * Stays true until the text is first tapped, and while it is true the resize listener ignores
	 * keyboard changes.
	 */
	private boolean idle = true;

	/**
	 * Walks ImageSize.values() from the last entry down to index 2 and keeps the first one whose
	 * value is at least a fifth of the screen width (216 px on a 1080 px screen). If none
	 * qualifies, it falls back to index 2, so indexes 0 and 1 are never chosen.
	 */
	private ImageSize pickImageSize() {
		int width = ViewUtils.getScreenWidth(AppContext.getContext());
		int divWidth = width / gridDivisor;
		ImageSize dst = null;
		ImageSize[] values = ImageSize.values();
		for (int i = values.length - 1; i >= 2; i--) {
			if (values[i].getValue() >= divWidth) {
				dst = values[i];
				break;
			}
		}

		if (dst == null) {
			dst = values[2];
		}

		return dst;

	}
	
	/**
	 * Current grid contents: the default cell first, then any server cells, then the presets. It
	 * is replaced whole by setCells.
	 */
	private List<AddTextCellInfo> cellList;
	
	private CellListCallback callback;
	
	private List<AddTextCellInfo> presetCells;
	
	private AddTextCellListRequest request;
	
	private AddTextCellInfo defaultCell;
	
	/**
	 * Built lazily from imageNames[0], so it needs onCreate to have run. It starts selected
	 * (select 1), and because the same object is reused in every list, its selection state carries
	 * over when the list is replaced.
	 */
	private AddTextCellInfo getDefaultCell() {
		if (defaultCell == null) {
			defaultCell = new AddTextCellInfo(R.drawable.addtext_default_bg, R.drawable.addtext_default_btn,
					R.color.black_fade, imageNames[0], imageIds[0]);
			defaultCell.setSelect(1);
		}
		return defaultCell;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenWidth = ViewUtils.getScreenWidth(AppContext.getContext());

		// The chosen size is stored globally before any cell image is loaded.
		Variables.setAddTextImageSize(pickImageSize());

		adjustColumnCount();
		
		Resources resources = AppContext.getContext().getResources();
		imageNames = resources.getStringArray(R.array.addtext_image_info);
		int imageNameSize = imageNames.length ;
		imageIds = new String[imageNameSize] ;
		
		// Example: three names give ids "-1", "-2" and "-3".
		for (int i = 0 ; i < imageNameSize ; i++) {
			imageIds[i] =  String.valueOf(-(i+1));
		}
		
		// Pending tags come from the caller and are passed on both when returning to the camera
		// and when publishing.
		Bundle bundle = getArguments();
		if (bundle != null) {
			fromPapaCamera = bundle.getBoolean(ARGUMENTS_FROM_PACAMERA, false);
			
			Serializable sTag = bundle.getSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS");
			if (sTag != null) {
				pendingTags = (HashSet<String>) sTag;
			}
		}
	}
	
	private boolean fromPapaCamera = false;

	/**
	 * Keeps the text within maxLines. If the cursor is a single caret inside the text, the
	 * character just before it is removed. Otherwise, about half of the characters the last edit
	 * inserted are cut from the end, and at least one is always cut.
	 */
	private class LengthLimitWatcher implements TextWatcher {
		private int deleteCount;
		private boolean trimming = false;
		
		@Override
		public void afterTextChanged(Editable s) {
			if (editText.getLineCount() > maxLines) {
	            String editStr = s.toString();
	            int selEndIndex = editText.getSelectionStart();
	            String newStr = null;
	            // Only a collapsed selection that is neither at index 0 nor at the end can remove
	            // one character in place. An insertion at the end falls through to cutting from
	            // the tail.
	            if (selEndIndex == editText.getSelectionEnd() && selEndIndex < editStr.length() && selEndIndex >= 1) {
	                newStr = (editStr.substring(0, selEndIndex - 1) + editStr.substring(selEndIndex));
	            } else {
	            	// Example: pasting 10 characters that overflow cuts 5 from the end. If the
	            	// text still overflows, the next pass cuts 2, then 1 and so on, because
	            	// setText re-enters this watcher.
	            	deleteCount = deleteCount / 2;
	                if (deleteCount <= 1) {
	                    deleteCount = 1;
	                }
	            	newStr = editStr.substring(0, s.length() - deleteCount);

	            }
	            // setText calls this watcher again. The flag stops beforeTextChanged from
	            // overwriting deleteCount with the size of that programmatic change, so the
	            // halving above continues.
	            trimming = true;
	            editText.setText(newStr);
	            
	            if (trimming) {
	            	Toaster.toastShort(R.string.addtext_edit_too_long);
	            }
	            
	            trimming = false;
				editText.setSelection(editText.getText().length());
	        }
			
			// Runs on every change, so the done button follows whether any text is present.
			setDoneEnabled(s.length() > 0);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Records how many characters the user's edit inserts, which the trimming branch uses
			// as the amount to cut.
			if (!trimming) {
				deleteCount = after;
			}
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/**
	 * Sums the grid height as 8 tiny margins, one normal margin, 2 little margins, and per column
	 * width/5 plus 2 little margins. It then takes (2c-1)/(2c) of that, which is 3/4 for 2
	 * columns. If the result exceeds the height left under a square image and the action bar, one
	 * column is dropped. Example: a 1080 by 1920 screen with a 144 px bar leaves 696 px, and a sum
	 * of 1000 gives 750, so columns becomes 1.
	 */
	private void adjustColumnCount() {
		int width = PapaApplication.getScreenWidth();
		int height = PapaApplication.getScreenHeight();

		int normalItemHeight = 0;

		int itemMarginV = ViewUtils.getDimenPx(R.dimen.normal_little_margin) << 1;
		int margin = ViewUtils.getDimenPx(R.dimen.normal_tiny_margin) << 3;

		normalItemHeight += margin;

		int itemHeight = width / gridDivisor;

		itemHeight = itemHeight + itemMarginV;

		int viewPagerMargin = ViewUtils.getDimenPx(R.dimen.normal_margin);
		normalItemHeight += viewPagerMargin;
		normalItemHeight += (ViewUtils.getDimenPx(R.dimen.normal_little_margin) << 1);
		normalItemHeight += itemHeight * columns;


		int topBar = ViewUtils.getActionbarHeight();

		int needHeight = normalItemHeight * ((columns << 1) - 1) / (columns << 1) ;

		if (needHeight > height - width - topBar) {
			if (columns - 1 > 0) {
				columns--;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		// The root is a ResizeFrameLayout so that keyboard show and hide arrive as height changes
		// through setupResizeListener.
		resizeLayout = (ResizeFrameLayout) LayoutInflater.from(getActivity())
				.inflate(R.layout.layout_camera_add_text, null);

		final ImageView topLayout = (ImageView) resizeLayout.findViewById(R.id.top_layout);
		
		int height = ViewUtils.getStatusHeight(AppContext.getContext());
     
		// The top image is sized to the status bar. It is hidden at once when coming from the
		// camera, and otherwise after hideDelayMs.
		topLayout.getLayoutParams().height = height;
		
		

		if (fromPapaCamera) {
			topLayout.setVisibility(View.GONE);
		} else {
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					topLayout.setVisibility(View.GONE);
				}
			}, hideDelayMs);
		}
		
		bottomLayout = (LinearLayout) resizeLayout.findViewById(R.id.bottom_line);
		setupResizeListener();
		contentLayout = (ViewGroup) resizeLayout.findViewById(R.id.add_text_content);

		imageView = (PaImageView) resizeLayout.findViewById(R.id.image_view);
		imageView.setImageResource(getDefaultCell().getBgRes());

		textView = (TextView) resizeLayout.findViewById(R.id.text);

		editText = (EditText) resizeLayout.findViewById(R.id.shareEditText);

		// Tapping the placeholder text turns on edit handling (idle false), swaps in the editable
		// field and opens the keyboard.
		textView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				idle = false;
				editText.setVisibility(View.VISIBLE);
				editText.requestFocus();
				textView.setVisibility(View.GONE);
				showKeyboard();
				showComposeMode();
			}
		});

		editText.addTextChangedListener(new LengthLimitWatcher());

		// The image, editor and placeholder all take the screen width as height, which makes the
		// content area a square.
		imageView.getLayoutParams().height = screenWidth;
		editText.getLayoutParams().height = screenWidth;
		textView.getLayoutParams().height = screenWidth;
		
		int padding = editText.getPaddingBottom() + editText.getPaddingTop() ;
		
		textAreaHeight = screenWidth - padding ;
		
		// Example: a 1080 px width, 40 px of vertical padding and a 60 px line height give 1040 /
		// 60 = 17 lines.
		maxLines = textAreaHeight / editText.getLineHeight() ;
		
		editText.setLines(maxLines);
		
		pager = (ViewPager) resizeLayout.findViewById(R.id.pager);
		pageIndicator = (CirclePageIndicator) resizeLayout.findViewById(R.id.indicator);

		// The adapter receives the lazily built cell list and this fragment as click callback, so
		// grid taps reach OnItemClickListener.
		adapter = new AddTextFragmentAdapter(getChildFragmentManager(), getCellList(), columns, gridDivisor, this);
		
		pager.setAdapter(adapter);
		pageIndicator.setViewPager(pager);
		pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
		
			@Override
			public void onPageSelected(int position) {
			}
		
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
		
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// The base class's view is not used; only its side effects are kept, and the inflated
		// resizeLayout is returned.
		super.onCreateView(inflater, container, savedInstanceState);

		return resizeLayout;
	}
	
	/**
	 * In edit mode (see isDoneState) the button stays enabled whatever the text; otherwise it
	 * follows the argument.
	 */
	private void setDoneEnabled(boolean enabled) {
		if (enabled || isDoneState()) {
			doneButton.setEnabled(true);
		} else {
			doneButton.setEnabled(false);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hideKeyboard();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Before the screen is paused, it returns to compose mode so the button and title match
		// the state once the keyboard is gone.
		showComposeMode();
		hideKeyboard();
	}


	/**
	 * The mode is read from the button's label: the addtext_ok string means edit mode. The result
	 * is false until the action bar has created the button.
	 */
	final boolean isDoneState() {
		return doneButton == null ? false :doneButton.getText()
				.equals(getActivity().getResources().getString(R.string.addtext_ok));
	}

	/**
	 * Needs dismissButton, doneButton and bottomLayout to exist, so it can only run after both
	 * onCreateView and the action-bar setup.
	 */
	private void showComposeMode() {
		
		dismissButton.setVisibility(View.VISIBLE);
		doneButton.setText(R.string.done);

		setDoneEnabled(getInputText().length() > 0);
		
		bottomLayout.setVisibility(View.VISIBLE);
		ActionBarService.getInstance().updateTitle(getString(R.string.title_add_text));
	}
	
	private void setupResizeListener() {
		resizeLayout.setResizelayout(new IResizelayout() {

			@Override
			public void onResize(final int oldh, final int h) {
				// The resize callback is posted to the handler so the mode switch runs outside the
				// layout pass that reported it.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The action-bar buttons may not exist yet during the first layouts, and
						// the mode methods dereference them.
						if (doneButton != null) {

							if (!idle) {
								// A shrink of more than a fifth of the screen width (216 px at
								// 1080) switches to edit mode. Any other resize switches to
								// compose mode. Nothing happens until the text has first been tapped.
								if (oldh - h > screenWidth / 5) {
									showEditMode();
								} else {
									showComposeMode();
								}
							}

						}
					}
				});
			}
		});
	}

	
	/**
	 * The visibility check makes repeated shrink events run only once, until compose mode shows
	 * the bottom layout again.
	 */
	private void showEditMode() {
		if (bottomLayout.getVisibility() != View.GONE) {
			dismissButton.setVisibility(View.GONE);
			doneButton.setText(R.string.addtext_ok);
			setDoneEnabled(true);
			bottomLayout.setVisibility(View.GONE);
			ActionBarService.getInstance().updateTitle(getString(R.string.title_edit_text));
		}
	}
	


    // 当前选中的模板，提交时需要
	private AddTextCellInfo selectedCell;
    
    /**
     * Deselects every other cell by reference. If the clicked cell was already selected, nothing
     * visual changes but the click is still logged. selectedCell changes only here, so the default
     * cell, which starts selected, never becomes selectedCell through its first click.
     */
    @Override
    public void OnItemClickListener(AddTextCellInfo w) {
        if (w != null) {
            Iterator<AddTextCellInfo> iterator = cellList.iterator();
            while (iterator.hasNext()) {
                AddTextCellInfo c = iterator.next();
                if (w != c) {
                    c.setSelect(0);
                }
            }
            
            if (w.getSelect() != 1) {
                selectedCell = w;
    			w.setSelect(1);
    			
    			int fontColor = 0;
    			
    			// Bundled cells use a drawable and a color resource. Server cells load their
    			// background by URL and parse an ARGB string, and Color.parseColor throws
    			// IllegalArgumentException on an unparsable value.
    			if (w.isDefaultInfo()) {
    				imageView.setImageResource(w.getBgRes());
    				fontColor = getResources().getColor(w.getFontColorRes());
    			} else {
    				// A transparent drawable is set before the URL load, so the previous
    				// background is replaced.
    				imageView.setOriginalDrawable(new ColorDrawable(Color.TRANSPARENT));
    				imageView.setUrl(w.getBgImage());
	                fontColor = Color.parseColor(w.getFontColorARGB());
	                
    			}
    			
    			if (textView.getVisibility() == View.VISIBLE) {
    				textView.setHintTextColor(fontColor);
    			}
    			
    			editText.setTextColor(fontColor);
    			editText.setHintTextColor(fontColor);
    					
    			// Handing the same list back to the adapter redraws the grid with the new
    			// selection flags.
    			setCells(cellList);
            }
            
			Map<String, String> logMap = new HashMap<String, String>();
        	if (w.getBtnImage() != null) {
        		logMap.put("name", w.getBtnImage().getId());
        		AnalyticsManager.getAnalyticsLogger().logOnClick(PublisherTextTemplateFragment.this, "c_addtext_bottom", logMap);
        	} else {
        		logMap.put("name", w.getImageInfo());
        		AnalyticsManager.getAnalyticsLogger().logOnClick(PublisherTextTemplateFragment.this, "c_addtext_bottom", logMap);
        	}
            
        }
    }
    
    private void setCells(List<AddTextCellInfo> cellList) {
    	this.cellList = cellList;
		adapter.setData(this.getCellList());
    }
    
    
    /**
     * Built once from the default and preset cells; after that it returns whatever setCells last
     * stored.
     */
    private List<AddTextCellInfo> getCellList() {
    	if (cellList == null) {
    		cellList = new ArrayList<AddTextCellInfo>();
    		cellList.add(getDefaultCell());
    		cellList.addAll(getPresetCells());
    	}
    	return cellList;
    }
	
	
	private List<AddTextCellInfo> getPresetCells() {
		if (presetCells == null) {
			presetCells = new ArrayList<AddTextCellInfo>();
			for (int i = 0 ; i < bgResIds.length ; i++) {
				// Offset by one because index 0 of imageNames and imageIds belongs to the default
				// cell.
				AddTextCellInfo cellInfo = new AddTextCellInfo(bgResIds[i], btnResIds[i], R.color.white, imageNames[i + 1], imageIds[i + 1]);
				presetCells.add(cellInfo);
			}
		}
		
		return presetCells;
	}
	
	/**
	 * Trimmed, so text made only of spaces counts as empty for the done and cancel checks.
	 */
	final String getInputText() {
		return editText.getText().toString().trim();
	}
	
	@Override
	public boolean isInterceptKey(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN &&
				event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Only the key-down of back is taken, and onBackPressed always consumes it.
			return onBackPressed();
		}
		return false;
	}

	@Override
	public boolean onBackPressed() {
		cancelEdit();
		super.onBackPressed();
		return true;
	}

	private long hideDelayMs = 300l;

	/**
	 * If any non-blank text is present, the user is asked to confirm before it is dropped;
	 * otherwise the screen leaves at once.
	 */
	final void cancelEdit() {
		AnalyticsManager.getAnalyticsLogger().logOnClick(this, "c_addtext_cancel");
		
		if (!TextUtils.isEmpty(getInputText())) {
			// 说明有文字
			showCancelDialog();
		} else {
			returnToCamera();
		}
		
	}
	
	protected void showCancelDialog() {
		if (getActivity() != null) {
			PapaDialogBuilder builder = new PapaDialogBuilder(getActivity());
			BaseDialog dialog = builder.setTitle(R.string.addtext_cancel_title)
			.setMessage(R.string.addtext_cancel_content)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					returnToCamera();
				}
			})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create();
			// Cancelling the dialog only closes it, so the text stays in place.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			dialog.show();
		}
	}

	/**
	 * With the camera preference on (its default is true) and Gingerbread or newer, it reopens
	 * PublishActivity in camera mode without animation and passes the pending tags back. Otherwise
	 * it only finishes the activity.
	 */
	private void returnToCamera() {
		if (Preferences.getInstance().getBoolean("USE_PAPACAMERA", true) &&
				Utils.hasGingerbread()) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("me.papa.activity.ARGUMENT_EXTRA_NO_ANIMATION", true);
			bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Camera.getValue());
			
			if (!CollectionUtils.isEmpty(pendingTags)) {
				bundle.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", pendingTags);
			}
			Intent intent = new Intent();
			intent.putExtras(bundle);
			PublishActivity.show(getActivity(), intent, 0);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.up_in, R.anim.down_out);
		} else {
			getActivity().finish();
		}
	}
	
	/**
	 * Passes selectedCell, which is still null until a template other than the already selected
	 * one has been clicked. In that case only the pending tags are sent, with no template tags,
	 * users or template id.
	 */
	final void publish() {
		// selectedCell is read when execute is called and reaches doInBackground as its only
		// argument.
		new PaAsyncTask<AddTextCellInfo, Void, String > () {
			
			private AddTextCellInfo cellInfo;
			
			private File outputFile;
			
			private Bitmap capturedBitmap;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				// The view is drawn on the UI thread; only the file writing runs in the background.
				capturedBitmap = captureView(contentLayout);
				
				// If the media directory gives no file, it falls back to a time-stamped JPEG under
				// the app's private files/Camera folder.
				outputFile = CameraUtil.getPhotoOutputMediaFile(AppContext.getContext());
				if (outputFile == null) {
					String filePath = AppContext.getContext().getFilesDir().getPath() +
							"/Camera/" + System.currentTimeMillis() + ".jpg";
			        outputFile = new File(filePath);
			    }
			}
			
			@Override
			protected void onPostExecute(String result) {
				if (!TextUtils.isEmpty(result)) {
					Bundle bundle = new Bundle();
					bundle.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_URI", result);
					bundle.putInt("me.papa.activity.PublisherActivity.INTENT_EXTRA_PUBLISH_TYPE", PublishType.Record.getValue());
					
					// Template tags are merged with the pending tags in a set, so a tag present in
					// both is passed once.
					if (cellInfo != null) {
						HashSet<String> tags = new HashSet<String>() ;
						if (!CollectionUtils.isEmpty(pendingTags)) {
							tags.addAll(pendingTags);
						}
						
						if (cellInfo.getTags() != null) {
							for (String s : cellInfo.getTags()) {
								tags.add(s);
							}
						}
						
						if (!CollectionUtils.isEmpty(tags)) {
							bundle.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", tags);
						}
						bundle.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_AT_USERS", cellInfo.getAtUsers());
						
						bundle.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TEXTTEMPLATEID", cellInfo.getId());
					} else if (!CollectionUtils.isEmpty(pendingTags)) {
						bundle.putSerializable("PublisherSubmitFragment.INTENT_EXTRA_PENDING_POST_TAGS", pendingTags);
					}
					
					Intent intent = new Intent();
					intent.putExtras(bundle);
					PublishActivity.show(getActivity(), intent, 0);
					
				} 
				// Publishing turned the button off. It is turned back on here whether or not the
				// write worked.
				setDoneEnabled(true);
				// A null result keeps the activity open, so the entered text is not lost.
				if (TextUtils.isEmpty(result)) {
					editText.setFocusableInTouchMode(true);
					return;
				}
				getActivity().finish();
			}
			
			@Override
			protected String doInBackground(AddTextCellInfo... arg0) {
				try {
					// cellInfo is set here and read in onPostExecute; it stays null when no
					// template was selected.
					if (arg0 != null && arg0.length > 0 ) {
						cellInfo = arg0[0];
					}
					
					
					FileOutputStream os = null;
					
					
					
					try {
						Bitmap bitmap = capturedBitmap;

						// captureView returns null after an OutOfMemoryError, which ends the task
						// with a null result.
						if (bitmap == null) {
							return null;
						}
				
						// The parent folders are created first, otherwise createNewFile and the
						// stream would fail for the files/Camera fallback path.
						File dir = outputFile.getParentFile();
						if (!dir.exists()) {
							dir.mkdirs();
						}

						outputFile.createNewFile();
						os = new FileOutputStream(outputFile);

						// Written as JPEG at quality 100, and only the path is returned.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
						
						return outputFile.getPath();

					} catch (IOException e) {
						Log.e(getSimpleName(), "Exception while writing image.", e);
					} finally {
						Util.closeSilently(os);
					}
					
				} catch (Exception e) {
					Log.e(getSimpleName(), "Exception while compressing image.",e);
				}
				return null;
			}
		}.execute(selectedCell);
	}
	
	/**
	 * Renders the view's drawing cache into a new 640 by 640 bitmap. Each axis is scaled on its
	 * own, so a 1080 by 1080 cache scales by 640/1080 (about 0.59) both ways, while a non-square
	 * view is stretched to a square.
	 */
	@SuppressLint("NewApi")
	private Bitmap captureView(View view) {
		Bitmap dst = null;
		try {
			dst = Bitmap.createBitmap(640, 640, Bitmap.Config.ARGB_8888);
			if (dst == null) {
				return null;
			}
		} catch (OutOfMemoryError e) {
			// Allocation failure is reported as null, which publish treats as a failed write.
			Log.e(getSimpleName(), "createBitmap OutOfMemoryError");
			System.gc();
			System.runFinalization();
			return null;
		}
					
		// 获取bitmap
		Canvas canvas = new Canvas(dst);
		Paint paint = new Paint();

		view.setDrawingCacheEnabled(true);
		Bitmap cacheBitmap = view.getDrawingCache();
		cacheBitmap.setHasAlpha(true);

		Matrix m = new Matrix();
		m.setScale(640f / (float) cacheBitmap.getWidth(), 640f / (float) cacheBitmap.getHeight());
		canvas.drawBitmap(cacheBitmap, m, paint);

		// The drawing cache is turned off and released once it has been copied.
		view.setDrawingCacheEnabled(false);
		view.destroyDrawingCache();
		cacheBitmap.recycle();
		
		return dst;
	}
	
	private class CellListCallback extends AbstractStreamingApiCallbacks<AddTextCellListResponse> {

		@Override
		protected void onResponse(AddTextCellListResponse apiResponse) {
			// Responses that arrive while the fragment is not resumed are dropped.
			if (apiResponse != null && isResumed()) {
				if (apiResponse.getLooseListResponse() != null) {
					List<AddTextCellInfo> list = apiResponse.getLooseListResponse().getList();
					onCellsLoaded(list);
				}
			}
		}
	}
	
	public static final String CACHED_FILENAME = "tag_addtext_v2.json";
	
	/**
	 * Changes the loaded list in place: the default cell goes first and the presets are appended.
	 * An empty or missing list leaves the current grid unchanged.
	 */
	private void onCellsLoaded(List<AddTextCellInfo> list) {
		if (isResumed() && !CollectionUtils.isEmpty(list)) {
			list.add(0, getDefaultCell());
			list.addAll(getPresetCells());
			setCells(list);
		}
	}
	
	protected AddTextCellListResponse loadCachedResponse() {
		final File file = new File(AppContext.getContext().getCacheDir(), getCacheFilename());
		
		// Reads the same cache file that the request writes, and returns null when it does not
		// exist yet.
		if (file != null && file.exists()) {
			return AddTextCellListResponse.loadSerializedList(file);
		}
		return null;
	}
	
	@Override
	protected void constructAndPerformRequest(boolean append) {
		
		// Gives up without a request when the fragment is detached or there is no connection; in
		// the second case the user is told.
		if (getActivity() == null) {
			Log.d(getSimpleName(), "Fragment not attached to Activity");
			return;
		}

		if (!NetworkUtil.hasConnection()) {
			Toaster.toastLong(R.string.error_network_unkown);
			return;
		}

		callback = getCallback();

		// The request is built once and reused for later calls. The append flag is not used.
		if (request == null) {
			request = new AddTextCellListRequest(this, callback) {

				private File cacheFile;

				@Override
				public boolean isNeedCache() {
					return true;
				}

				@Override
				public File cacheResponseFile() {
					// The cache file points to the same place as loadCachedResponse, so each
					// successful response becomes the next start's cached list.
					if (cacheFile == null) {
						cacheFile = new File(getContext().getCacheDir(),
								PublisherTextTemplateFragment.this.getCacheFilename());
					}
					return cacheFile;
				}
			};
		}
		request.perform();
	}
	
	private CellListCallback getCallback() {
		if (callback == null) {
			callback = new CellListCallback();
		}
		return callback;
	}
	
	@Override
	protected BaseListResponse getCachedResponse() {
		return loadCachedResponse();
	}
	
	@Override
	protected void onCacheLoaded(DiskCacheResult cache) {
        // A valid cache fills the grid at once. The network request below still runs and replaces
        // it when fresh cells arrive.
        if(isValidCache(cache)){
        	@SuppressWarnings("unchecked")
			ArrayList<AddTextCellInfo> tags = (ArrayList<AddTextCellInfo>) cache.getBaseListResponse().getLooseListResponse().getList();
			onCellsLoaded(tags);
        }
		constructAndPerformRequest(true);
	}
	
	@Override
	public ActionBarConfigurer getActionBarConfigurer() {
		return new BaseFragment.StandardActionBar() {

			@Override
			public String getTitle() {
				return AppContext.getContext().getResources().getString(R.string.title_add_text);
			}

			@Override
			public boolean showBackButton() {
				return false;
			}
			
			@Override
			public View customViewLeft(LayoutInflater inflater, ViewGroup container) {
				// dismissButton and doneButton are only assigned in these callbacks, so the mode
				// methods must not run before the action bar has been built.
				View rootView = inflater.inflate(R.layout.actionbar_text, container);
				
				dismissButton = (ActionbarButton) rootView.findViewById(R.id.actionbar_compose);
				dismissButton.setText(R.string.dismiss);
				dismissButton.setEnabled(true);
				dismissButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						cancelEdit();
					}
				});
				return rootView;
			}
			
			@Override
			public View customViewRight(LayoutInflater inflater, ViewGroup container) {
				View rightView = inflater.inflate(R.layout.actionbar_text, container); 

				doneButton = (ActionbarButton) rightView.findViewById(R.id.actionbar_compose);
				doneButton.setText(R.string.done);
				doneButton.setEnabled(true);

				// Enabled and then passed through setDoneEnabled, so the button starts disabled:
				// there is no text yet and the label is not the edit-mode one.
				setDoneEnabled(false);
				doneButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// In edit mode the button only closes the keyboard, and the resulting
						// resize switches back to compose mode. In compose mode it checks the text
						// and the background, then publishes.
						if (isDoneState()) {
							AnalyticsManager.getAnalyticsLogger().logOnClick(PublisherTextTemplateFragment.this, "c_addtext_ok");

							hideKeyboard();
						} else {
							if (TextUtils.isEmpty(getInputText())) {
								Toaster.toastShort(R.string.no_content);
								
							} else if (imageView.getDrawable() == null) {
								Toaster.toastShort(R.string.no_image_bg);
								
							} else {
								AnalyticsManager.getAnalyticsLogger().logOnClick(PublisherTextTemplateFragment.this, "c_addtext_done");

								// The button and the editor are locked while the image is written.
								// onPostExecute turns the button back on and, on failure, restores
								// touch focus to the editor.
								setDoneEnabled(false);
					
								editText.clearFocus();
								editText.setFocusable(false);
								
								
								
								publish();

							}
						}
					}
				});

				return rightView;
			}
		};
	}

}
