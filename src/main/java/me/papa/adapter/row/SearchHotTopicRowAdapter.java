/*
 * Fills a row of up to eight hot topic tags on the search screen. createView looks up eight text
 * views into a holder kept as the view's tag, and bindView fills them in list order. A tap passes
 * the whole tag object, not only its text, to the fragment's searchHotTag, so the fragment must be
 * a SearchHolderFragment.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.SearchHolderFragment;
import me.papa.model.HotTagInfo;

public class SearchHotTopicRowAdapter {
    public static void bindView(final BaseListFragment fragment, View convertView, final List<HotTagInfo> hotTopic, final int position) {
        SearchHotTopicViewHolder holder = (SearchHotTopicViewHolder) convertView.getTag();
        // Slot i shows entry i. An empty tag text leaves the slot INVISIBLE so the layout keeps
        // its place, and slots past the list end become GONE, so five tags show slots 0 to 4 and
        // remove 5 to 7.
        for (int i = 0; i < 8; i++) {
            if (i < hotTopic.size()) {
                holder.items[i].setVisibility(View.VISIBLE);
                // Kept final so the click listener below captures this slot's own tag.
                final HotTagInfo hotTag = hotTopic.get(i);
                final String text = hotTopic.get(i).getTag();
                if (!TextUtils.isEmpty(text)) {
                    holder.items[i].setText(text);
                    holder.items[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SearchHolderFragment)fragment).searchHotTag(hotTag);
                        }
                    });
                } else {
                    holder.items[i].setVisibility(View.INVISIBLE);
                }
            } else {
                holder.items[i].setVisibility(View.GONE);
            }
        }
    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.row_search_hot_topic, null);

        SearchHotTopicViewHolder holder = new SearchHotTopicViewHolder();
        holder.items[0] = (TextView) convertView.findViewById(R.id.item1);
        holder.items[1] = (TextView) convertView.findViewById(R.id.item2);
        holder.items[2] = (TextView) convertView.findViewById(R.id.item3);
        holder.items[3] = (TextView) convertView.findViewById(R.id.item4);
        holder.items[4] = (TextView) convertView.findViewById(R.id.item5);
        holder.items[5] = (TextView) convertView.findViewById(R.id.item6);
        holder.items[6] = (TextView) convertView.findViewById(R.id.item7);
        holder.items[7] = (TextView) convertView.findViewById(R.id.item8);

        convertView.setTag(holder);
        return convertView;
    }

    private static class SearchHotTopicViewHolder {
        /**
         * Only the first eight entries are filled by createView and read by bindView.
         */
        public TextView[] items = new TextView[10];
    }
}
