/*
 * Screen for editing a post's tags: a tag text field, a flow of history and hot-tag chips, and a
 * suggestion list driven by text changes. onCreate turns the incoming JSON tag array into a
 * full-width-comma string and loads saved history from Preferences; onCreateView fills the field
 * and shows history chips. Cached hot tags are shown from disk, then fetched again, and both paths
 * rebuild the chip flow. Tapping a chip or suggestion writes the tag into the field and clears the
 * list; the done button splits the field into a JSON array, saves it to history and returns it.
 */
package me.papa.publisher.fragment;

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

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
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
import me.papa.model.response.BaseListResponse;
import me.papa.model.DiskCacheResult;
import me.papa.model.HotTagInfo;
import me.papa.model.TagInfo;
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
     * One key serves both ways: a JSON string array comes in as a fragment argument and goes back
     * out as the result Intent extra.
     */
    public static final String ARGUMENTS_KEY_EXTRA_TAGS = "me.papa.publisher.fragment.PublisherAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS";

    /**
     * Caps only how many history chips are shown; saved history is not trimmed here.
     */
    private final int maxHistoryCount = 6;
    SpannableTagEditText tagEditText;
    private FlowLayout historyLayout;

    private FetchHotTopicListRequest hotTopicRequest;
    /**
     * Saved tags, newest first, parsed in onCreate; null when nothing is saved or the JSON fails
     * to parse, which hides the history section.
     */
    private JSONArray tagHistory;
    private String initialTags;
    /**
     * The last tag picked from a chip or suggestion; while the field's reported text equals it, no
     * new search is made.
     */
    private String selectedTag;
    private ScrollView placeholderScroll;
    ActionbarButton doneButton;
    /**
     * Tags longer than this are cut to 20 characters when collected.
     */
    private final int maxTagLength = 20;

    /**
     * Builds one clickable chip; the tag string is kept as the view tag so the listener can read
     * it back.
     */
    private View createTagView(String value) {
        TextView tv = createTagTextView();
        tv.setBackgroundResource(R.drawable.tag_bg);
        tv.setText(value);
        tv.setTag(value);
        tv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Views with no String tag, such as the separator's inner text view, are ignored.
                if (v.getTag() == null || !(v.getTag() instanceof String)) {
                    return;
                }
                selectedTag = (String) v.getTag();
                int start = tagEditText.getSelectionStart();
                int prev = tagEditText.getSelectionStart() - 1;
                // A full-width comma is put before the new tag only when the cursor is past the
                // start and the character before it is not already that comma. For example, with
                // "music" and the cursor at 5, tapping "rock" gives "music，rock". The text is
                // appended at the end, not at the cursor.
                if (start > 0 && prev < tagEditText.getText().toString().length()) {
                    char prevChar = tagEditText.getText().toString().charAt(prev);
                    if (prevChar != '，') {
                        tagEditText.append("，" + (String) v.getTag());
                    } else {
                        tagEditText.append((String) v.getTag());
                    }
                } else {
                    tagEditText.append((String) v.getTag());
                }
                tagEditText.checkChannel();
                // Clearing the keyword and the adapter makes updateEmptyView bring the chip area
                // back.
                searchKeyword = null;
                getAdapter().clearItem();
                getAdapter().notifyDataSetChanged();
                updateEmptyView();
            }
        });
        return tv;
    }

    private TextView createTagTextView() {
        TextView tv = new TextView(AppContext.getContext());
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextColor(getResources().getColor(R.color.black_fade));
        tv.setBackgroundResource(R.drawable.tag_bg);
        tv.setTextSize(14);
        tv.setPadding(BaseRowAdapter.getPaddingMid(),
                BaseRowAdapter.getPaddingSmall(),
                BaseRowAdapter.getPaddingMid(),
                BaseRowAdapter.getPaddingSmall());
        return tv;
    }

    /**
     * Thin vertical divider, 2 px wide, padded above and below, placed between history chips and
     * hot-tag chips.
     */
    private View createSeparatorView() {
        FrameLayout layout = new FrameLayout(AppContext.getContext());
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setPadding(0, BaseRowAdapter.getPaddingSmall(), 0, BaseRowAdapter.getPaddingSmall());

        TextView tv = new TextView(AppContext.getContext());
        tv.setTextColor(getResources().getColor(R.color.black_fade));
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(14);
        tv.setWidth(2);
        tv.setBackgroundResource(R.drawable.seperator_v);
        tv.setText(" ");
        tv.setTag(" ");
        layout.addView(tv);
        return layout;
    }

    /**
     * The request is built once and reused, so later calls only perform it again.
     */
    private void requestHotTags() {
        if (hotTopicRequest == null) {
            hotTopicRequest = new FetchHotTopicListRequest(getActivity(), getLoaderManager(), new AbstractStreamingApiCallbacks<BaseListResponse<HotTagInfo>>() {
                @Override
                protected void onSuccess2(BaseListResponse<HotTagInfo> baseListResponse) {
                    // An empty or missing list leaves the chips as they are, so cached hot tags
                    // stay on screen.
                    if (baseListResponse.getLooseListResponse() != null && !CollectionUtils.isEmpty(baseListResponse.getLooseListResponse().getList())) {
                        // History is redrawn first because showHistoryTags clears the layout;
                        // without it the new hot tags would be added after the old ones.
                        showHistoryTags();
                        showHotTags(baseListResponse.getLooseListResponse().getList());
                    }
                }
            }) {
                private File cacheFile;

                @Override
                public boolean isNeedCache() {
                    return true;
                }

                @Override
                public File cacheResponseFile() {
                    // Built lazily from the same file name that loadCachedResponse reads, so the
                    // response cached here is what the next cache load finds.
                    if (cacheFile == null) {
                        cacheFile = new File(getContext().getCacheDir(), PublishAddTagFragment.this.getCacheFilename());
                    }
                    return cacheFile;
                }

                @Override
                protected String getApiPath() {
                    return "tag/hot/recommendTag";
                }
            };
        }
        hotTopicRequest.perform();
    }

    /**
     * With history, clears the layout and adds at most six chips; without it, hides the whole
     * section.
     */
    private void showHistoryTags() {
        if (tagHistory == null) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.removeAllViews();
            try {
                for (int i = 0; i < tagHistory.length(); i++) {
                    if (i >= maxHistoryCount) {
                        break;
                    }
                    // A bad entry throws out of the loop, so chips after it are not shown.
                    historyLayout.addView(createTagView(tagHistory.getString(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds hot-tag chips after any history chips. With no history the layout is cleared first, so
     * a repeat call does not duplicate chips.
     */
    private void showHotTags(List<HotTagInfo> tags) {
        if (tagHistory == null) {
            historyLayout.removeAllViews();
        }
        if (CollectionUtils.isEmpty(tags)) {
            // No hot tags: the section stays visible only if history exists.
            historyLayout.setVisibility(tagHistory == null ? View.GONE : View.VISIBLE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
            if (tagHistory != null){
                historyLayout.addView(createSeparatorView());
            }
            int count = tags.size();
            for (int i = 0; i < count; i++) {
                HotTagInfo tagInfo = tags.get(i);
                historyLayout.addView(createTagView(tagInfo.getTag()));
            }
        }
    }

    /**
     * Joins with the full-width comma the edit text uses as its separator: ["a","b","c"] gives
     * "a，b，c"; null or empty gives "".
     */
    private String joinTags(ArrayList<String> tags) {
        StringBuilder str = new StringBuilder();
        if (tags != null && tags.size() > 0) {
            int size = tags.size();
            for (int i = 0; i < size; i++) {
                str.append(tags.get(i));
                if (size > i + 1) {
                    str.append("，");
                }
            }
        }
        return str.toString();
    }

    /**
     * Merges the new tags ahead of the old history, dropping duplicates. Walking the new array
     * backward and inserting at the front keeps each tag's last position: new ["a","b","a"]
     * becomes [b,a]; with old history [c,b] the result is [b,a,c].
     */
    private void saveTagHistory(JSONArray tags) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            for (int i = tags.length() - 1; i >= 0; i--) {
                if (!list.contains(tags.getString(i))) {
                    list.add(0, tags.getString(i));
                }
            }
            if (tagHistory != null) {
                for (int i = 0; i < tagHistory.length(); i++) {
                    if (!list.contains(tagHistory.getString(i))) {
                        list.add(tagHistory.getString(i));
                    }
                }
            }
            // If a JSONException is thrown before this line, the unmerged input array is saved
            // instead.
            tags = new JSONArray(list);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Preferences.getInstance().saveAddTagsHistory(tags.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String tags = getArguments().getString(PublishAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS);
            // A parse failure leaves initialTags null, so the field opens empty.
            if (!TextUtils.isEmpty(tags)) {
                CustomObjectMapper mapper = CustomObjectMapper.getInstance(AppContext.getContext());
                try {
                    JsonNode jsonNode = mapper.readValue(tags, JsonNode.class);
                    //集合类型
                    ArrayList<String> list = mapper.readArrayList(jsonNode, String.class);
                    initialTags = joinTags(list);
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        String tagHStr = Preferences.getInstance().getAddTagsHistory();
        if (!TextUtils.isEmpty(tagHStr)) {
            try {
                tagHistory = new JSONArray(tagHStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_publisher_add_tags, container, false);
        listView = (PullToRefreshListView) view.findViewById(R.id.list);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        tagEditText = (SpannableTagEditText) view.findViewById(R.id.text);
        // Widest a tag may be drawn: screen width minus 2.5 normal margins, e.g. 1080 − 2.5 × 32 =
        // 1000 px.
        int maxtagW = (int) (ViewUtils.getScreenWidth(AppContext.getContext()) - 2.5 * ViewUtils.getDimenPx(R.dimen.normal_margin));
        tagEditText.setMaxTagWidht(maxtagW);
        if (!TextUtils.isEmpty(initialTags)) {
            tagEditText.setText(initialTags);
            tagEditText.checkChannel();
        }
        // Returns false so the edit text still handles the touch itself, moving the cursor as
        // usual.
        tagEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboardDelayed();
                return false;
            }
        });
        placeholderScroll = (ScrollView) view.findViewById(R.id.layout1);
        historyLayout = (FlowLayout) view.findViewById(R.id.recommend_discover_layout);
        showHistoryTags();
        super.onCreateView(inflater, container, savedInstanceState);
        // The list starts with no refresh, no load-more footer and stays hidden until a search
        // fills it.
        listView.onRefreshComplete();
        listView.showLoadMoreView(false);
        listView.setVisibility(View.GONE);
        tagEditText.setTextCallBack(new SpannableTagEditText.TextCallBack() {
            @Override
            public void onTextChanged(String text) {
                // Every text change becomes the search keyword. Empty text clears results; text
                // equal to the tag just picked clears them without a new request; any other text
                // drops the picked tag and searches.
                searchKeyword = text;
                if (TextUtils.isEmpty(text)) {
                    getAdapter().clearItem();
                    getAdapter().notifyDataSetChanged();
                    updateEmptyView();
                } else {
                    if (!StringUtils.equals(selectedTag, text)) {
                        selectedTag = null;
                        constructAndPerformRequest(true);
                    } else {
                        getAdapter().clearItem();
                        getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });
        showKeyboardDelayed();
        return view;
    }

    private void showKeyboardDelayed() {
        // Waits 400 ms, then acts only if the fragment is still resumed, puts the cursor at the
        // end and opens the keyboard.
        tagEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    tagEditText.setFocusable(true);
                    tagEditText.setFocusableInTouchMode(true);
                    tagEditText.requestFocus();
                    tagEditText.setSelection(tagEditText.getText().toString().length());
                    showKeyboard();
                }
            }
        }, 400);
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void hideKeyboard() {
        if (getView() != null) {
            InputMethodManager inputManager = (InputMethodManager) AppContext
                    .getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the root view's window token, so nothing happens before the view exists or
            // after it is destroyed.
            inputManager.hideSoftInputFromWindow(getView().getWindowToken(),
                    InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }

    @Override
    protected void setupItemClickListener() {
        if (listView != null) {
            ((ListView) listView.getRefreshableView()).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Adapter indexes exclude list headers: with one header, position 3 maps to
                    // item 2.
                    int headOffset = getListHeaderViewsCount();
                    TagInfo tag = (TagInfo) getAdapter().getItem(position - headOffset);
                    selectedTag = tag.getTag();
                    tagEditText.replaceChannel(tag.getTag());
                    getAdapter().clearItem();
                    getAdapter().notifyDataSetChanged();
                    updateEmptyView();
                }

            });
        }
    }

    @Override
    protected void updateEmptyView() {
        // The chip area shows only when there are no results and no keyword; a keyword with no
        // matches still shows the empty list.
        if ((getAdapter()).getCount() < 1
                && TextUtils.isEmpty(searchKeyword)) {
            listView.setVisibility(View.GONE);
            placeholderScroll.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            placeholderScroll.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCacheLoaded(DiskCacheResult cacheResult) {
        // Invalid cache shows nothing. The network request runs either way, so its response
        // replaces the cached chips.
        if (isValidCache(cacheResult)) {
            showHotTags(cacheResult.getBaseListResponse().getLooseListResponse().getList());
        }
        requestHotTags();
    }

    @Override
    protected BaseListResponse<HotTagInfo> loadCachedResponse() {
        Context cx = getActivity();
        // Returns null once the fragment is detached from its activity.
        return cx == null ? null : HotTagInfo.loadSerializedList(new File(AppContext.getContext().getCacheDir(), getCacheFilename()));
    }

    @Override
    public ActionBarConfigurer getActionBarConfigurer() {
        return new StandardActionBar() {
            @Override
            public View customViewRight(LayoutInflater inflater, ViewGroup container) {
                View root = inflater.inflate(R.layout.actionbar_text, container);
                doneButton = (ActionbarButton) root.findViewById(R.id.actionbar_compose);
                doneButton.setText(R.string.done);
                doneButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Does nothing when detached. Otherwise returns the collected tags as
                        // RESULT_OK and finishes.
                        if (getActivity() != null) {
                            hideKeyboard();
                            Intent intent = new Intent();
                            intent.putExtra(PublishAddTagFragment.ARGUMENTS_KEY_EXTRA_TAGS, collectTags());
                            getActivity().setResult(Activity.RESULT_OK, intent);
                            getActivity().finish();
                        }

                    }

                    // Normalises full-width commas to ASCII, splits on them, and drops blank
                    // pieces: "abc，，def" gives ["abc","def"]. Over-long tags are cut to 20
                    // characters with one toast per tap. The array is also saved to history, even
                    // when empty.
                    private String collectTags() {
                        String text = tagEditText.getText().toString().trim().replaceAll("\n", "");
                        JSONArray array = new JSONArray();
                        if (!TextUtils.isEmpty(text)) {
                            text = text.replaceAll("，", ",");
                            String[] tags = text.split("[,]");
                            boolean toast = true;
                            for (String tag : tags) {
                                if (!TextUtils.isEmpty(tag) && tag.trim().length() > 0) {
                                    if (tag.length() > maxTagLength) {
                                        tag = tag.substring(0, maxTagLength);
                                        if (toast) {
                                            toast = false;
                                            Toaster.toastShort(R.string.channel_too_long);
                                        }
                                    }
                                    array.put(tag);
                                }

                            }
                        }
                        String tagStr = array.toString();
                        saveTagHistory(array);
                        return tagStr;
                    }
                });
                return root;
            }

            @Override
            public String getTitle() {
                return getString(R.string.add_tag);
            }
        };
    }

    @Override
    protected String getCacheFilename() {
        // Shared name for the hot-tag cache file, read by loadCachedResponse and written through
        // the request's cacheResponseFile.
        return "search_hot_topic_v2.json";
    }
}
