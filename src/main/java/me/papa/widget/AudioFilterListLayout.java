/*
 * A horizontal strip of eleven audio filter items that keeps one item highlighted and reports
 * choices by name to an OnFilterChangedListener. init inflates the layout and fills three parallel
 * arrays indexed 0 to 10: eight presets (0-7), then items 8, 9 and 10, each with its own handling.
 * Taps go through onClick and notify the listener. selectFilterByIndex does the same highlighting
 * for code-driven selection, but it mutes the listener and scrolls the item into view. applyFilter
 * does the actual swap and relies on defaultIconRes still holding the old item's normal icon, so
 * callers update it only afterwards.
 */
package me.papa.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.listener.OnFilterChangedListener;
import me.papa.recorder.audiorecorder.AudioRecorder;
import me.papa.utils.ChannelUtil;
import me.papa.utils.ViewUtils;

public class AudioFilterListLayout extends HorizontalScrollView implements View.OnClickListener {
    /**
     * Parallel arrays: slot i in each holds the row, icon and label of filter index i, from 0 to
     * 10.
     */
    private ImageView[] itemIcons;
    private ViewGroup[] itemLayouts;
    private TextView[] itemTexts;
    private OnFilterChangedListener onFilterChangedListener;
    /**
     * Index of the highlighted item. It is never 8, because applyFilter skips the swap for that
     * index.
     */
    private int currentFilterIndex;
    /**
     * Name passed with the last highlighted item. It stays unchanged when index 8 or the current
     * index is chosen again.
     */
    private String currentFilterName;
    /**
     * Both colours are read through the application context when the fields are initialised,
     * before init runs.
     */
    private int selectedTextColor = AppContext.getContext().getResources().getColor(R.color.assistant_text_cyan);
    private int normalTextColor = AppContext.getContext().getResources().getColor(R.color.preview_text_gray);
    /**
     * Normal (unselected) icon of the current item, put back on it when another item takes the
     * highlight.
     */
    private int defaultIconRes;
    /**
     * When false, applyFilter skips the listener. selectFilterByIndex clears it for the length of
     * its call.
     */
    private boolean notifyListener = true;
    /**
     * Frame and icon around item 9. For index 9 the highlight is shown by swapping filterAddIcon,
     * not itemIcons[9].
     */
    private FrameLayout filterAddLayout;
    private ImageView filterAddIcon;

    public AudioFilterListLayout(Context context) {
        super(context);
        init(context);
    }

    public AudioFilterListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AudioFilterListLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.audio_filter_list, this);

        // Slots 0-7 are the preset rows, 8 and 10 the customized rows and 9 the music row. These
        // indices must match the names and icons used in onClick and selectFilterByIndex.
        this.itemLayouts = new ViewGroup[11];
        this.itemIcons = new ImageView[11];
        this.itemTexts = new TextView[11];

        this.itemLayouts[0] = (ViewGroup) view.findViewById(R.id.audioFilterListItem0);
        this.itemLayouts[1] = (ViewGroup) view.findViewById(R.id.audioFilterListItem1);
        this.itemLayouts[2] = (ViewGroup) view.findViewById(R.id.audioFilterListItem2);
        this.itemLayouts[3] = (ViewGroup) view.findViewById(R.id.audioFilterListItem3);
        this.itemLayouts[4] = (ViewGroup) view.findViewById(R.id.audioFilterListItem4);
        this.itemLayouts[5] = (ViewGroup) view.findViewById(R.id.audioFilterListItem5);
        this.itemLayouts[6] = (ViewGroup) view.findViewById(R.id.audioFilterListItem6);
        this.itemLayouts[7] = (ViewGroup) view.findViewById(R.id.audioFilterListItem7);

        this.itemIcons[0] = (ImageView) view.findViewById(R.id.audioFilterIcon0);
        this.itemIcons[1] = (ImageView) view.findViewById(R.id.audioFilterIcon1);
        this.itemIcons[2] = (ImageView) view.findViewById(R.id.audioFilterIcon2);
        this.itemIcons[3] = (ImageView) view.findViewById(R.id.audioFilterIcon3);
        this.itemIcons[4] = (ImageView) view.findViewById(R.id.audioFilterIcon4);
        this.itemIcons[5] = (ImageView) view.findViewById(R.id.audioFilterIcon5);
        this.itemIcons[6] = (ImageView) view.findViewById(R.id.audioFilterIcon6);
        this.itemIcons[7] = (ImageView) view.findViewById(R.id.audioFilterIcon7);

        this.itemTexts[0] = (TextView) view.findViewById(R.id.audioFilterName0);
        this.itemTexts[1] = (TextView) view.findViewById(R.id.audioFilterName1);
        this.itemTexts[2] = (TextView) view.findViewById(R.id.audioFilterName2);
        this.itemTexts[3] = (TextView) view.findViewById(R.id.audioFilterName3);
        this.itemTexts[4] = (TextView) view.findViewById(R.id.audioFilterName4);
        this.itemTexts[5] = (TextView) view.findViewById(R.id.audioFilterName5);
        this.itemTexts[6] = (TextView) view.findViewById(R.id.audioFilterName6);
        this.itemTexts[7] = (TextView) view.findViewById(R.id.audioFilterName7);

        this.itemLayouts[8] = (ViewGroup) view.findViewById(R.id.audioFilterCustomizedLayout);
        this.itemIcons[8] = (ImageView) view.findViewById(R.id.audioFilterCustomizedIcon);
        this.itemTexts[8] = (TextView) view.findViewById(R.id.audioFilterCustomizedName);

        this.itemLayouts[9] = (ViewGroup) view.findViewById(R.id.audioFilterItem9);
        this.itemIcons[9] = (ImageView) view.findViewById(R.id.audioFilterIcon9);
        this.itemTexts[9] = (TextView) view.findViewById(R.id.audioFilterName9);
        // Looked up on this view rather than on the inflated root. Both are the same hierarchy,
        // since inflate attached the layout to this view and returned it.
        this.filterAddLayout = (FrameLayout) findViewById(R.id.audioFilterAddLayout);
        this.filterAddIcon = (ImageView) findViewById(R.id.audioFilterAddIcon);

        this.itemLayouts[10] = (ViewGroup) view.findViewById(R.id.audioFilterCustomizedLayout1);
        this.itemIcons[10] = (ImageView) view.findViewById(R.id.audioFilterCustomizedIcon1);
        this.itemTexts[10] = (TextView) view.findViewById(R.id.audioFilterCustomizedName1);
        FrameLayout audioFilterCustomizedFilterLayout = (FrameLayout) this.findViewById(R.id.audioFilterAddLayout1);

        // Item 10 and its frame are made visible only when the channel check passes; otherwise
        // they keep the visibility the layout gives them.
        if (ChannelUtil.needAudioFilter()) {
            this.itemLayouts[10].setVisibility(View.VISIBLE);
            audioFilterCustomizedFilterLayout.setVisibility(View.VISIBLE);
        }

        // At a 44100 Hz sample rate only items 0, 4, 5, 6 and 7 and no separators remain. This
        // runs after the channel check, so it hides item 10 even if that check showed it.
        if (AudioRecorder.getAUDIO_SAMPLE_RATE_IN_HZ() == 44100) {
            this.itemLayouts[1].setVisibility(GONE);
            this.itemLayouts[2].setVisibility(GONE);
            this.itemLayouts[3].setVisibility(GONE);
            this.itemLayouts[8].setVisibility(GONE);
            this.itemLayouts[9].setVisibility(GONE);
            this.itemLayouts[10].setVisibility(GONE);
            this.findViewById(R.id.audioFilterItemApart0).setVisibility(GONE);
            this.findViewById(R.id.audioFilterItemApart1).setVisibility(GONE);
            this.findViewById(R.id.audioFilterItemApart2).setVisibility(GONE);
            audioFilterCustomizedFilterLayout.setVisibility(GONE);
        }

        // Every row routes taps to onClick, which tells them apart by view id.
        this.itemLayouts[0].setOnClickListener(this);
        this.itemLayouts[1].setOnClickListener(this);
        this.itemLayouts[2].setOnClickListener(this);
        this.itemLayouts[3].setOnClickListener(this);
        this.itemLayouts[4].setOnClickListener(this);
        this.itemLayouts[5].setOnClickListener(this);
        this.itemLayouts[6].setOnClickListener(this);
        this.itemLayouts[7].setOnClickListener(this);
        this.itemLayouts[8].setOnClickListener(this);
        this.itemLayouts[9].setOnClickListener(this);
        this.itemLayouts[10].setOnClickListener(this);

        // Start with Original (index 0) as current. defaultIconRes must be item 0's normal icon so
        // the first swap restores that item correctly.
        this.currentFilterName = "Original";
        this.currentFilterIndex = 0;
        this.defaultIconRes = R.drawable.audio_filter_icon_original;
    }

    /**
     * Passes forceNotify false, so whether the listener hears about the choice depends only on
     * notifyListener.
     */
    private void selectFilter(final String filtername, final int index, final int selectedIconId) {
        this.applyFilter(filtername, index, selectedIconId, false);
    }

    /**
     * Notifies first, then moves the highlight. The listener also fires when index is already
     * current, or when it is 8; neither case changes the highlight. forceNotify turns
     * notifyListener on and leaves it on. Example: with current 1 and defaultIconRes cheerful,
     * choosing index 4 gives item 4 woof_selected and cyan text and gives item 1 cheerful and gray
     * text. Current then becomes 4, and the caller sets defaultIconRes to woof.
     */
    private void applyFilter(final String filtername, final int index, final int selectedIconId, boolean forceNotify) {
        if (forceNotify) {
            this.notifyListener = true;
        }
        if (this.onFilterChangedListener != null && this.notifyListener) {
            this.onFilterChangedListener.onFilterChanged(filtername);
        }

        // Index 8 is never highlighted, so the previous item stays current and selectedIconId (-1
        // for it) goes unused.
        if ((this.currentFilterIndex != index) && (index != 8)) {
            if (index == 9) {
                this.filterAddIcon.setImageResource(R.drawable.audio_filter_selected_add_icon);
            } else {
                this.itemIcons[index].setImageResource(selectedIconId);
            }

            this.itemTexts[index].setTextColor(this.selectedTextColor);

            // Item 9's highlight lives on filterAddIcon, so removing it swaps that icon back
            // instead of using defaultIconRes.
            if (this.currentFilterIndex == 9) {
                this.filterAddIcon.setImageResource(R.drawable.audio_filter_normal_add_icon);
            } else {
                this.itemIcons[currentFilterIndex].setImageResource(this.defaultIconRes);
            }
            this.itemTexts[currentFilterIndex].setTextColor(this.normalTextColor);

            this.currentFilterIndex = index;
            this.currentFilterName = filtername;

        }
    }

    /**
     * Hides the music row and its frame without touching the selection, so index 9 can stay
     * current while hidden.
     */
    public final void hideFilterAdd() {
        this.itemLayouts[9].setVisibility(View.GONE);
        this.filterAddLayout.setVisibility(View.GONE);
    }

    /**
     * Removing the music only hides its row; it does not select another filter.
     */
    public final void clearMusic() {
        hideFilterAdd();
    }

    public final void selectFilter(int index, boolean isForceNotify) {
        selectFilterByIndex(index, isForceNotify);
    }

    /**
     * Shows the music row through showFilterAdd, with the same fallbacks for a null bitmap or an
     * empty name.
     */
    public final void setMusic(Bitmap musicIcon, String musicName) {
        showFilterAdd(musicIcon, musicName);
    }

    /**
     * 根据索引来选择是哪个音频特效
     */
    public final void selectFilterByIndex(int index, boolean isForceNotify) {
        // Programmatic selection mutes the listener. Only case 9 can still notify, and only when
        // isForceNotify is true. index must be 0-10, or itemLayouts[index] below throws.
        this.notifyListener = false;

        switch (index) {
            case 0:
                // As in onClick, defaultIconRes is set after the swap, so during the swap it still
                // held the old item's icon.
                selectFilter("Original", 0, R.drawable.audio_filter_icon_original_selected);
                defaultIconRes = R.drawable.audio_filter_icon_original;
                break;
            case 1:
                selectFilter("Cheerful", 1, R.drawable.audio_filter_icon_cheerful_selected);
                defaultIconRes = R.drawable.audio_filter_icon_cheerful;
                break;
            case 2:
                selectFilter("Emotional", 2, R.drawable.audio_filter_icon_emotional_selected);
                defaultIconRes = R.drawable.audio_filter_icon_emotional;
                break;
            case 3:
                selectFilter("Hip-Hop", 3, R.drawable.audio_filter_icon_hiphop_selected);
                defaultIconRes = R.drawable.audio_filter_icon_hiphop;
                break;
            case 4:
                selectFilter("Woof", 4, R.drawable.audio_filter_icon_woof_selected);
                defaultIconRes = R.drawable.audio_filter_icon_woof;
                break;
            case 5:
                selectFilter("Meow", 5, R.drawable.audio_filter_icon_meow_selected);
                defaultIconRes = R.drawable.audio_filter_icon_meow;
                break;
            case 6:
                selectFilter("Quick", 6, R.drawable.audio_filter_icon_quick_selected);
                defaultIconRes = R.drawable.audio_filter_icon_quick;
                break;
            case 7:
                selectFilter("Stage", 7, R.drawable.audio_filter_icon_stage_selected);
                defaultIconRes = R.drawable.audio_filter_icon_stage;
                break;
            case 8:
                // defaultIconRes stays as it is, because index 8 never becomes current.
                selectFilter("UploadMusic", 8, -1);
                break;
            case 9:
                // Only case 9 passes isForceNotify through. With true it turns notifyListener on
                // before the listener check, so this call notifies.
                applyFilter("FilterAdd", 9, R.drawable.audio_filter_selected_add_icon, isForceNotify);
                defaultIconRes = R.drawable.audio_filter_selected_add_icon;
                break;
            case 10:
                selectFilter("AudioCustomized", 10, R.drawable.audio_filter_customized_selected_icon);
                defaultIconRes = R.drawable.audio_filter_customized_icon;
                break;
        }

        // Item 9 is not scrolled to. The Handler below binds to the calling thread's Looper, so
        // this method needs a thread that has one, normally the UI thread.
        if (index != 9) {
            final ViewGroup group = this.itemLayouts[index];
            // Wait until the item has been laid out, then scroll it into view
            new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        // Polls every 50 ms until the item has been laid out (width above 0). It
                        // then scrolls so the item starts two item-widths from the left, e.g. a
                        // left edge of 600 within the scrolled content and width 120 scroll to 360.
                        // A hidden item is not waited for.
                        if (group.getWidth() > 0) {
                            this.removeMessages(0);
                            AudioFilterListLayout.this
                                    .smoothScrollTo(ViewUtils.getLeftIn(AudioFilterListLayout.this, group) - group.getWidth() * 2, 0);
                        } else if (group.getVisibility() != View.GONE) {
                            this.sendEmptyMessageDelayed(0, 50);
                        }
                    }
                }
            }.sendEmptyMessageDelayed(0, 50);
        }

        // Turned back on so later taps through onClick notify again. A forced call in case 9 has
        // already set it true.
        this.notifyListener = true;
    }

    /**
     * Shows the music row with its cover, or with the add icon when filterIcon is null. An empty
     * title keeps the label's previous text.
     */
    public final void showFilterAdd(Bitmap filterIcon, String title) {
        this.itemLayouts[9].setVisibility(View.VISIBLE);
        if (null != filterIcon) {
            this.itemIcons[9].setImageBitmap(filterIcon);
        } else {
            this.itemIcons[9].setImageResource(R.drawable.audio_filter_selected_add_icon);
        }
        if (!TextUtils.isEmpty(title)) {
            this.itemTexts[9].setText(title);
        }
        this.filterAddLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Name of the highlighted item; it is Original until another item is highlighted.
     */
    public String getCurrentFilterName() {
        return this.currentFilterName;
    }

    /**
     * Returns the music row's cover image, not filterAddIcon, which carries the highlight.
     */
    public ImageView getFilterAddImageView() {
        return this.itemIcons[9];
    }

    /**
     * Tap path with the same names, icons and defaultIconRes updates as selectFilterByIndex, but
     * the listener is normally active and nothing scrolls. A tap on item 9 is not forced, so it
     * notifies only while notifyListener is true.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.audioFilterListItem0:
                this.selectFilter("Original", 0, R.drawable.audio_filter_icon_original_selected);
                this.defaultIconRes = R.drawable.audio_filter_icon_original;
                break;
            case R.id.audioFilterListItem1:
                this.selectFilter("Cheerful", 1, R.drawable.audio_filter_icon_cheerful_selected);
                this.defaultIconRes = R.drawable.audio_filter_icon_cheerful;
                break;
            case R.id.audioFilterListItem2:
                this.selectFilter("Emotional", 2, R.drawable.audio_filter_icon_emotional_selected);
                this.defaultIconRes = R.drawable.audio_filter_icon_emotional;
                break;
            case R.id.audioFilterListItem3:
                this.selectFilter("Hip-Hop", 3, R.drawable.audio_filter_icon_hiphop_selected);
                this.defaultIconRes = R.drawable.audio_filter_icon_hiphop;
                break;
            case R.id.audioFilterListItem4:
                this.selectFilter("Woof", 4, R.drawable.audio_filter_icon_woof_selected);
                this.defaultIconRes = R.drawable.audio_filter_icon_woof;
                break;
            case R.id.audioFilterListItem5:
                this.selectFilter("Meow", 5, R.drawable.audio_filter_icon_meow_selected);
                this.defaultIconRes = R.drawable.audio_filter_icon_meow;
                break;
            case R.id.audioFilterListItem6:
                this.selectFilter("Quick", 6, R.drawable.audio_filter_icon_quick_selected);
                this.defaultIconRes = R.drawable.audio_filter_icon_quick;
                break;
            case R.id.audioFilterListItem7:
                this.selectFilter("Stage", 7, R.drawable.audio_filter_icon_stage_selected);
                this.defaultIconRes = R.drawable.audio_filter_icon_stage;
                break;
            case R.id.audioFilterCustomizedLayout:
                this.selectFilter("UploadMusic", 8, -1);
                break;
            case R.id.audioFilterItem9:
                this.selectFilter("FilterAdd", 9, R.drawable.audio_filter_selected_add_icon);
                this.defaultIconRes = R.drawable.audio_filter_selected_add_icon;
                break;
            case R.id.audioFilterCustomizedLayout1:
                this.selectFilter("AudioCustomized", 10, R.drawable.audio_filter_customized_selected_icon);
                this.defaultIconRes = R.drawable.audio_filter_customized_icon;
                break;
        }
    }

    /**
     * A null listener turns notification off.
     */
    public void setOnFilterChangedListener(OnFilterChangedListener listener) {
        this.onFilterChangedListener = listener;
    }
}
