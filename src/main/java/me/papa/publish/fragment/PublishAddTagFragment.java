/*
 * Lets the user type or pick tags for a post, then returns them to the calling activity as a JSON
 * array string. Incoming tags are joined with full-width commas into the edit text. Saved history
 * and server hot tags, shown from a disk cache first, fill a flow layout of clickable chips.
 * Typing starts a search through the base class, and updateEmptyView swaps the chip panel and the
 * results list. Choosing a chip or result sets selectedTag, so the resulting text change does not
 * search. The done button splits the text, caps each tag, saves the merged history and finishes.
 */
package me.papa.publish.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;
import me.papa.adapter.row.BaseRowAdapter;
import me.papa.api.AbstractStreamingApiCallbacks;
import me.papa.api.request.FetchHotTopicListRequest;
import me.papa.fragment.BaseSearchTagRecommendFragment;
import me.papa.model.DiskCache;
import me.papa.model.HotTagInfo;
import me.papa.model.TagInfo;
import me.papa.model.response.BaseListResponse;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.CollectionUtils;
import me.papa.utils.StringUtils;
import me.papa.utils.Toaster;
import me.papa.utils.ViewUtils;
import me.papa.widget.ActionbarButton;
import me.papa.widget.FlowLayout;
import me.papa.widget.SpannableTagEditText;
import me.papa.widget.pulltorefresh.PullToRefreshBase;
import me.papa.widget.pulltorefresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONException;

public class PublishAddTagFragment extends BaseSearchTagRecommendFragment {
    /**
     * Used both to read incoming tags in onCreate and to return the finished tags from the done
     * button; in both directions the value is a JSON array of strings.
     */
    public static final String ARGUMENTS_KEY_EXTRA_TAGS = "me.papa.publish.fragment.PublisherAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS";

    /**
     * Caps only how many history tags showHistoryTags lays out; every hot tag is shown.
     */
    private final int maxRecommendCount = 6;
    /**
     * Longer tags are cut to their first 20 characters in collectTags.
     */
    private final int maxTagLength = 20;

    /**
     * Holds the history and hot-tag panel; updateEmptyView shows either it or the results list,
     * never both.
     */
    private ScrollView emptyStateScroll;
    /**
     * Built on first use by requestHotTags and reused for each later fetch.
     */
    private FetchHotTopicListRequest hotTopicRequest;

    /**
     * Incoming tags joined with full-width commas, or null when the argument is missing or fails
     * to parse; onCreateView loads it into the edit text.
     */
    private String extraTags;
    private FlowLayout recommendLayout;

    SpannableTagEditText tagEditText;
    ActionbarButton doneButton;

    /**
     * Stored history, newest first as written by saveHistory; null when nothing is stored or the
     * stored text is not valid JSON, and then the panel shows only hot tags.
     */
    private JSONArray historyTags;
    /**
     * Tag just chosen from a chip or a result. onTextChanged compares new text against it, so
     * choosing a tag does not search for that same tag; any other text resets it to null.
     */
    private String selectedTag;

    /**
     * Builds a clickable chip; the tag text is also stored as the view tag, which the click
     * handler reads back.
     */
    private View createTagView(final String text) {
        TextView tagText = createTagTextView();
        tagText.setBackgroundResource(R.drawable.tag_bg);
        tagText.setText(text);
        tagText.setTag(text);
        tagText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v.getTag() != null && v.getTag() instanceof String) {
                    selectedTag = (String) v.getTag();

                    // The separator test looks at the character before the caret, while append
                    // always adds at the end. For text "music" with the caret at 5, that character
                    // is 'c', so "，rock" is appended, giving "music，rock"; with empty text the
                    // caret is 0 and "rock" is appended alone.
                    int inputStart = tagEditText.getSelectionStart();
                    int previous = tagEditText.getSelectionStart() - 1;

                    // inputStart > 0 keeps previous at 0 or more, and a caret of -1 (no selection)
                    // also falls through to the plain append.
                    if (inputStart > 0 && previous < tagEditText.getText().toString().length() && tagEditText.getText().toString()
                            .charAt(previous) != '，') {
                        tagEditText.append("，" + (String) v.getTag());
                    } else {
                        tagEditText.append((String) v.getTag());
                    }
                    tagEditText.checkChannel();
                    // The searchKeyword is cleared so updateEmptyView, seeing an empty adapter and no
                    // searchKeyword, switches back to the recommendation panel.
                    searchKeyword = null;
                    getAdapter().clearItem();
                    getAdapter().notifyDataSetChanged();
                    updateEmptyView();
                }
            }
        });
        return tagText;
    }

    /**
     * Joins with full-width commas and no trailing separator: [a,b,c] gives "a，b，c", [a] gives
     * "a", and null or empty gives "", which onCreateView treats as no tags.
     */
    private String joinTags(ArrayList<String> tags) {
        StringBuilder buf = new StringBuilder();
        if (tags != null && tags.size() > 0) {
            int size = tags.size();
            for (int i = 0; i < size; i++) {
                buf.append(tags.get(i));
                if (size > (i + 1)) {
                    buf.append("，");
                }
            }
        }

        return buf.toString();
    }

    /**
     * Appends one chip per hot tag. Without history the layout is cleared first. With history, a
     * separator is added after whatever the layout already holds, so the history must be laid out
     * beforehand, as the request success path does through showHistoryTags.
     */
    private void showHotTags(List<HotTagInfo> hotTags) {
        if (historyTags == null) {
            recommendLayout.removeAllViews();
        }

        if (CollectionUtils.isEmpty(hotTags)) {
            // With no hot tags, the layout stays visible only if history exists to fill it.
            recommendLayout.setVisibility(historyTags == null ? View.GONE : View.VISIBLE);
        } else {
            recommendLayout.setVisibility(View.VISIBLE);
            if (historyTags != null) {
                View separator = createSeparatorView();
                recommendLayout.addView(separator);
            }
            int size = hotTags.size();
            for (int i = 0; i < size; i++) {
                HotTagInfo tag = hotTags.get(i);

                View tagView = createTagView(tag.getTag());
                recommendLayout.addView(tagView);
            }

        }

    }

    /**
     * Saves the new tags first, then the older history, with no duplicates. For example, new
     * [a,b,a] with history [x,y,b] is saved as [b,a,x,y]. Only the last copy of a repeated new tag
     * keeps its place, and the old history keeps its order.
     */
    private void saveHistory(JSONArray tags) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // Walking backwards and inserting at index 0 is what leaves the last copy of a
            // repeated tag in place.
            for (int i = tags.length() - 1; i >= 0; i--) {
                if (!list.contains(tags.getString(i))) {
                    list.add(0, tags.getString(i));
                }
            }

            if (historyTags != null) {
                for (int i = 0; i < historyTags.length(); i++) {
                    if (!list.contains(historyTags.getString(i))) {
                        list.add(historyTags.getString(i));
                    }
                }
            }

            // The merged list has no length cap; only the display is limited by maxRecommendCount.
            tags = new JSONArray(list);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If reading an element throws, tags is not replaced, so the array as passed in is what
        // gets stored.
        Preferences.getInstance().saveAddTagsHistory(tags.toString());
    }

    /**
     * Defers by 400 ms. The isResumed check drops the work if the fragment is no longer resumed by
     * then, so a post from a touch just before pausing does not open the keyboard.
     */
    private void focusInputDelayed() {
        tagEditText.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isResumed()) {
                    tagEditText.setFocusable(true);
                    tagEditText.setFocusableInTouchMode(true);
                    tagEditText.requestFocus();
                    // Puts the caret at the end, so a chip click checks the last character of the
                    // text for a separator.
                    tagEditText.setSelection(tagEditText.getText().toString().length());
                    showKeyboard();
                }
            }
        }, 400);

    }

    /**
     * Chips share text size 14, the fade colour and the row adapter's padding, and are created
     * with the application context.
     */
    private TextView createTagTextView() {
        TextView tagText = new TextView(AppContext.getContext());
        tagText.setEllipsize(TextUtils.TruncateAt.END);
        tagText.setTextColor(getResources().getColor(R.color.black_fade));
        tagText.setBackgroundResource(R.drawable.tag_bg);
        tagText.setTextSize(14);
        tagText.setPadding(BaseRowAdapter.getPaddingMid(), BaseRowAdapter.getPaddingSmall(),
                BaseRowAdapter.getPaddingMid(), BaseRowAdapter.getPaddingSmall());
        return tagText;
    }

    /**
     * Vertical divider placed between history chips and hot chips: a 2 px wide TextView with a
     * separator background inside a vertically padded frame.
     */
    private View createSeparatorView() {
        FrameLayout layout = new FrameLayout(AppContext.getContext());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.setPadding(0, BaseRowAdapter.getPaddingSmall(), 0, BaseRowAdapter.getPaddingSmall());


        TextView line = new TextView(AppContext.getContext());
        line.setTextColor(getResources().getColor(R.color.black_fade));
        line.setGravity(Gravity.CENTER);
        line.setTextSize(14);
        line.setWidth(2);
        line.setBackgroundResource(R.drawable.separator_v);
        line.setText(" ");
        line.setTag(" ");
        layout.addView(line);

        return layout;
    }

    /**
     * The response is cached to the same file loadCachedResponse reads, since both are named by
     * getCacheFilename.
     */
    private void requestHotTags() {
        if (hotTopicRequest == null) {
            hotTopicRequest = new FetchHotTopicListRequest(getActivity(), this.getLoaderManager(),
                    new AbstractStreamingApiCallbacks<BaseListResponse<HotTagInfo>>() {

                        @Override
                        protected void onRequestSuccess(BaseListResponse<HotTagInfo> response) {
                            // A missing or empty list leaves the panel as it is, so the cached or
                            // history display is not wiped. On success the history is re-laid
                            // first, so showHotTags appends after it.
                            if (response.getLooseListResponse() != null &&
                                    !CollectionUtils.isEmpty(response.getLooseListResponse().getList())) {
                                showHistoryTags();
                                showHotTags(response.getLooseListResponse().getList());
                            }
                        }
                    }) {

                private File cacheFile;

                @Override
                public File cacheResponseFile() {

                    // Resolved once, then reused.
                    if (cacheFile == null) {
                        cacheFile = new File(getContext().getCacheDir(), PublishAddTagFragment.this.getCacheFilename());
                    }
                    return cacheFile;
                }

                @Override
                public boolean isNeedCache() {
                    return true;
                }

                @Override
                protected String getPath() {
                    return "tag/hot/recommendTag";
                }
            };
        }

        hotTopicRequest.perform();
    }

    private void showHistoryTags() {
        if (historyTags == null) {
            recommendLayout.setVisibility(View.GONE);
            return;
        }

        recommendLayout.removeAllViews();
        try {
            for (int i = 0; i < historyTags.length() && i < maxRecommendCount; i++) {
                View tagView = createTagView(historyTags.getString(i));
                recommendLayout.addView(tagView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void updateEmptyView() {

        // The list is shown only when there are results or a searchKeyword. Otherwise the history and
        // hot-tag panel is shown.
        if (getAdapter().getCount() < 1 && TextUtils.isEmpty(searchKeyword)) {
            pullToRefreshListView.setVisibility(View.GONE);
            emptyStateScroll.setVisibility(View.VISIBLE);
        } else {
            pullToRefreshListView.setVisibility(View.VISIBLE);
            emptyStateScroll.setVisibility(View.GONE);
        }
    }

    /**
     * Shows cached hot tags at once when the cache is valid, then always asks the server; success
     * rebuilds the panel as history plus fresh tags.
     */
    @Override
    protected void onDiskCacheLoaded(DiskCache diskCache) {
        if (isCacheValid(diskCache)) {
            showHotTags(diskCache.getResponse().getLooseListResponse().getList());
        }

        requestHotTags();

    }

    /**
     * Returns null while detached from an activity; otherwise it reads the file the hot-tag
     * request caches to.
     */
    @Override
    protected BaseListResponse<HotTagInfo> loadCachedResponse() {
        if (getActivity() != null) {
            return HotTagInfo
                    .loadSerializedList(new File(AppContext.getContext().getCacheDir(), getCacheFilename()));
        }
        return null;
    }

    @Override
    protected void setupItemClickListener() {
        if (pullToRefreshListView != null) {
            ((ListView) pullToRefreshListView.getRefreshableView())
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                                long id) {
                            // Click positions include list header views, so the header count is
                            // subtracted to get the adapter index.
                            final int index = position - getListHeaderViewsCount();

                            TagInfo tag = (TagInfo) getAdapter().getItem(index);
                            // selectedTag is set before replaceChannel, so if the edit text
                            // reports this same tag as new text, onTextChanged clears the list
                            // instead of searching for it.
                            selectedTag = tag.getTag();
                            tagEditText.replaceChannel(tag.getTag());
                            // Clearing the keyword and the adapter lets updateEmptyView bring the
                            // chip panel back.
                            searchKeyword = null;

                            getAdapter().clearItem();
                            getAdapter().notifyDataSetChanged();

                            updateEmptyView();

                        }
                    });
        }
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {

        return new StandardActionBar() {
            @Override
            public String getTitle() {
                return AppContext.getString(R.string.add_tag);
            }

            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                // The done button is created with the action bar, and its click ends the screen.
                View view = inflater.inflate(R.layout.actionbar_text, container);
                doneButton = (ActionbarButton) view.findViewById(R.id.actionbar_compose);
                doneButton.setText(R.string.done);

                doneButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Skipped when detached. The result carries the collected tags under the
                        // same key used for incoming tags, with RESULT_OK.
                        if (getActivity() != null) {
                            hideKeyboard();
                            Intent data = new Intent();
                            data.putExtra(ARGUMENTS_KEY_EXTRA_TAGS, collectTags());
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().finish();
                        }
                    }

                    // Turns the edit text into a JSON array and saves it into history. Example:
                    // "rock，jazz,,  " is trimmed, full-width commas become ',', and split gives
                    // [rock, jazz], because split drops trailing empty strings. A blank word in
                    // the middle is skipped. Words themselves stay untrimmed; the trim only tests
                    // for blank ones. Empty text gives "[]", and history is still re-saved.
                    private String collectTags() {

                        String text = tagEditText.getText().toString().trim();
                        text = text.replaceAll("\n", "");
                        JSONArray tags = new JSONArray();

                        if (!TextUtils.isEmpty(text)) {
                            boolean alert = true;

                            // Both comma forms separate tags.
                            String tmpArr[] = text.replaceAll("，", ",").split("[,]");
                            for (String word : tmpArr) {
                                if (!TextUtils.isEmpty(word) && word.trim().length() > 0) {
                                    // A 25-character tag keeps its first 20; the toast shows only
                                    // for the first tag cut, however many are cut.
                                    if (word.length() > maxTagLength) {
                                        word = word.substring(0, maxTagLength);
                                        if (alert) {
                                            alert = false;
                                            Toaster.toastShort(R.string.channel_too_long);
                                        }
                                    }

                                    tags.put(word);
                                }
                            }
                        }

                        String data = tags.toString();

                        // Saved before returning, so the next open of this screen lists these tags
                        // first in the history chips.
                        saveHistory(tags);
                        return data;
                    }
                });
                return view;
            }

        };
    }


    @Override
    protected String getCacheFilename() {
        return "search_hot_topic_v2.json";
    }

    /**
     * Needs the view's window token, so it does nothing before the view exists or after it is
     * gone.
     */
    @Override
    public void hideKeyboard() {

        if (getView() != null) {
            final InputMethodManager imm = (InputMethodManager) AppContext.getContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getView().getWindowToken(), 0);
        }
    }


    /**
     * Parses incoming tags and stored history; bad JSON in either is caught and leaves that field
     * null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            String tagsString = getArguments().getString(ARGUMENTS_KEY_EXTRA_TAGS);
            if (!TextUtils.isEmpty(tagsString)) {
                CustomObjectMapper obj = CustomObjectMapper.getInstance();
                try {
                    // The argument is a JSON array of strings; ["a","b"] becomes "a，b" for the
                    // edit text.
                    extraTags = joinTags(obj.readArrayList(obj.readValue(tagsString, JsonNode.class), String.class));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        String alreadyTags = Preferences.getInstance().getAddTagsHistory();
        if (!TextUtils.isEmpty(alreadyTags)) {
            try {
                historyTags = new JSONArray(alreadyTags);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publish_add_tags, container, false);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.list);
        pullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);//结果列表

        tagEditText = (SpannableTagEditText) view.findViewById(R.id.text);
        // Widest a tag may draw: screen width minus 2.5 normal margins, e.g. 1080 px minus 2.5 ×
        // 32 px = 1000 px.
        int width = (int) (ViewUtils.getScreenWidthPixels() - ViewUtils.getDimenPx(R.dimen.normal_margin) * 2.5);
        tagEditText.setMaxTagWidht(width);

        // checkChannel runs on the loaded text, as it does after each chip click.
        if (!TextUtils.isEmpty(extraTags)) {
            tagEditText.setText(extraTags);
            tagEditText.checkChannel();
        }

        //设置光标
        tagEditText.setOnTouchListener(new View.OnTouchListener() {
            // Returning false lets the edit text handle the touch normally; each touch also queues
            // another focusInputDelayed.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                focusInputDelayed();

                return false;
            }
        });

        emptyStateScroll = (ScrollView) view.findViewById(R.id.layout1);

        recommendLayout = (FlowLayout) view.findViewById(R.id.recommend_discover_layout);

        // History chips are laid out before super.onCreateView; hot tags arrive later from the
        // disk cache and the server.
        showHistoryTags();

        super.onCreateView(inflater, container, savedInstanceState);

        // The results list starts hidden, with no pull-to-refresh or load-more. It appears only
        // once there is a searchKeyword or results.
        pullToRefreshListView.onRefreshComplete();
        pullToRefreshListView.showLoadMoreView(false);
        pullToRefreshListView.setVisibility(View.GONE);


        // Each text change updates searchKeyword. Empty text clears results and shows the panel.
        // Text equal to the just-chosen tag only clears results. Any other text resets selectedTag
        // and starts a search.
        tagEditText.setTextCallBack(new SpannableTagEditText.TextCallBack() {

            @Override
            public void onTextChanged(String text) {
                searchKeyword = text;

                if (TextUtils.isEmpty(text)) {
                    getAdapter().clearItem();
                    getAdapter().notifyDataSetChanged();
                    updateEmptyView();
                } else {

                    if (!StringUtils.equals(PublishAddTagFragment.this.selectedTag, text)) {
                        selectedTag = null;
                        constructAndPerformRequest(true, false);
                    } else {
                        getAdapter().clearItem();
                        getAdapter().notifyDataSetChanged();
                    }
                }


            }
        });

        // Focus and keyboard come up shortly after the view is created.
        focusInputDelayed();
        return view;
    }


    /**
     * Hides the keyboard whenever the fragment pauses, including after the done button finishes
     * the activity.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }
}
