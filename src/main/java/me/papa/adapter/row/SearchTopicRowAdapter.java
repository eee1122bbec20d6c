/*
 * Fills a search result row for a tag with its name and, when positive, a count. createView stores
 * both text views in a holder set as the view's tag for bindView to read.
 */
package me.papa.adapter.row;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.TagInfo;

public class SearchTopicRowAdapter {
    static String TAG = "SearchTopicRowAdapter";
    public static void bindView(int position, TagInfo info, View view) {
        // A null tag returns before binding and leaves the view unchanged.
        if (null == info) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.tagName.setText(info.getTag());
        // A zero or negative count hides the count view; a count of 12 is passed as the string
        // "12" into the papa_count_format resource.
        if(info.getCount() > 0) {
            holder.tagCount.setVisibility(View.VISIBLE);
            holder.tagCount.setText(AppContext.getString(R.string.papa_count_format, "" + info.getCount()));
        } else {
            holder.tagCount.setVisibility(View.GONE);
        }
    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.layout_search_tag_item, null);
        ViewHolder holder = new ViewHolder();
        holder.tagCount = (TextView) convertView.findViewById(R.id.tag_count);
        holder.tagName = (TextView) convertView.findViewById(R.id.tag_name);
        convertView.setTag(holder);
        return convertView;
    }

    public static class ViewHolder{
        public TextView tagName;
        public TextView tagCount;
    }
}
