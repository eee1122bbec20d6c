/*
 * Flattens search content into one mixed list of ModeHolder rows, where each row pairs a type code
 * with its payload. The set*Data methods append rows: one row per user, topic or suggestion, or a
 * separator row (type 0) followed by a single row holding the whole history or hot-topic list.
 * getView reads the type code to pick the row adapter that creates the view and the one that binds
 * it. A caller clears the list and then appends the sections in the order they should appear.
 */
package me.papa.adapter;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.R;
import me.papa.adapter.row.SearchHistoryRowAdapter;
import me.papa.adapter.row.SearchHotTopicRowAdapter;
import me.papa.adapter.row.SearchSeperatorRowAdapter;
import me.papa.adapter.row.SearchSuggestRowAdapter;
import me.papa.adapter.row.SearchTopicRowAdapter;
import me.papa.adapter.row.SearchUserRowAdapter;
import me.papa.fragment.BaseListFragment;
import me.papa.model.FollowInfo;
import me.papa.model.HotTagInfo;
import me.papa.model.ModeHolder;
import me.papa.model.SearchHistoryLinkedHashMap;
import me.papa.model.SearchSuggestInfo;
import me.papa.model.SeperatorInfo;
import me.papa.model.TagInfo;

public class SearchAdapter extends AbstractAdapter<ModeHolder> {
    /**
     * Row type codes returned by getItemViewType; 0, used for separators, has no constant.
     */
    public static final int TYPE_USER = 1;
    public static final int TYPE_TAG = 2;
    public static final int TYPE_HISTORY = 3;
    public static final int TYPE_HOT_TOPIC = 4;
    public static final int TYPE_SUGGEST = 5;
    String tag = "SearchAdapter";
    private BaseListFragment fragment;

    public SearchAdapter(BaseListFragment fragment) {
        this.fragment = fragment;
        this.context = AppContext.getContext();
        this.items = new ArrayList<ModeHolder>();
    }

    /**
     * Separator rows carry a title, an optional subtitle and a Type that tells the separator row
     * which section it heads.
     */
    private SeperatorInfo buildSeparator(String title, String subTitle, SeperatorInfo.Type type) {
        SeperatorInfo sep = new SeperatorInfo();
        sep.setTitle(title);
        sep.setSubTitle(subTitle);
        sep.setType(type);

        return sep;
    }

    @Override
    public void addItem(List<ModeHolder> list) {

    }

    @Override
    public void addItem(ModeHolder holder) {

    }

    @Override
    public void clearItem() {
        if (this.items != null) {
            this.items.clear();
        }
    }

    @Override
    public int getCount() {
        return this.items == null ? 0 : this.items.size();
    }

    @Override
    public ModeHolder getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The stored type code doubles as the ListView view type, so recycled views only come back
        // for rows of the same kind.
        return this.items.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        if (convertView == null) {
            // A type outside 0 to 5 matches no case, so convertView is passed through as received.
            switch (type) {
                case SearchAdapter.TYPE_USER:
                    convertView = SearchUserRowAdapter.createView(parent);
                    break;
                case SearchAdapter.TYPE_TAG:
                    convertView = SearchTopicRowAdapter.createView(parent);
                    break;
                case SearchAdapter.TYPE_HISTORY:
                    convertView = SearchHistoryRowAdapter.createView(parent);
                    break;
                case SearchAdapter.TYPE_HOT_TOPIC:
                    convertView = SearchHotTopicRowAdapter.createView(parent);
                    break;
                case SearchAdapter.TYPE_SUGGEST:
                    convertView = SearchSuggestRowAdapter.createView(parent);
                    break;
                case 0:
                    convertView = SearchSeperatorRowAdapter.createView(parent);
                    break;
                default:

                    break;
            }
        }

        // Each payload is cast to the class its type implies, so a holder built with a mismatched
        // type and payload fails here with a ClassCastException.
        switch (type) {
            case SearchAdapter.TYPE_USER:
                SearchUserRowAdapter.bindView(convertView, (FollowInfo) this.items.get(position).getObject());
                break;
            case SearchAdapter.TYPE_TAG:
                SearchTopicRowAdapter.bindView(position, (TagInfo) this.items.get(position).getObject(), convertView);
                break;
            case SearchAdapter.TYPE_HISTORY:
                SearchHistoryRowAdapter.bindView(fragment, convertView, (List) this.items.get(position).getObject(), position);
                break;
            case SearchAdapter.TYPE_HOT_TOPIC:
                SearchHotTopicRowAdapter.bindView(fragment, convertView, (List) this.items.get(position).getObject(), position);
                break;
            case SearchAdapter.TYPE_SUGGEST:
                SearchSuggestRowAdapter.bindView(position, fragment, (SearchSuggestInfo) this.items.get(position).getObject(), convertView);
                break;
            case 0:
                SearchSeperatorRowAdapter.bindView(fragment, convertView, (SeperatorInfo) this.items.get(position).getObject(), position);
                break;
            default:

                break;
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // The used type codes, 0 through 5, all fall below this count, as ListView requires.
        return 7;
    }

    public void setFollowData(List<FollowInfo> users) {
        for (FollowInfo user : users) {
            this.items.add(new ModeHolder(SearchAdapter.TYPE_USER, user));
        }
    }

    public void setHistoryData(SearchHistoryLinkedHashMap data) {
        // The history section is headed by a separator whose subtitle is the clear label.
        this.items.add(new ModeHolder(0, buildSeparator(AppContext.getContext().getString(R.string.topic_recently_search), AppContext.getContext().getString(R.string.clear), SeperatorInfo.Type.History)));

        List<String> datas = new ArrayList<String>();
        for (String key : data.keySet()) {
            // Inserting each key at the front reverses the map's iteration order; keys iterated as
            // a, b, c end up as c, b, a.
            datas.add(0, key);
        }

        // The whole history goes into a single row whose payload is the list of keys.
        this.items.add(new ModeHolder(SearchAdapter.TYPE_HISTORY, datas));
    }

    public void setHotTopicData(List<HotTagInfo> hotTopics) {
        // The hot-search header has no subtitle, and all hot topics share the row that follows it.
        this.items.add(new ModeHolder(0, buildSeparator(AppContext.getContext().getString(R.string.hot_search), null, SeperatorInfo.Type.HotTopic)));
        this.items.add(new ModeHolder(SearchAdapter.TYPE_HOT_TOPIC, hotTopics));
    }

    public void setSuggestData(List<SearchSuggestInfo> users) {
        for (SearchSuggestInfo sug : users) {
            this.items.add(new ModeHolder(SearchAdapter.TYPE_SUGGEST, sug));
        }

    }

    public void setTopicData(List<TagInfo> topics) {
        for (TagInfo topic : topics) {
            this.items.add(new ModeHolder(SearchAdapter.TYPE_TAG, topic));
        }
    }

}
