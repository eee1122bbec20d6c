/*
 * Fills a one-line search suggestion row and makes a tap run that suggestion as a search.
 * createView keeps the title view in a holder set as the view's tag, which bindView reads back.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.SearchHolderFragment;
import me.papa.model.SearchSuggestInfo;

public class SearchSuggestRowAdapter {
    static String TAG = "SearchSuggestRowAdapter";
    public static void bindView(int position, final BaseListFragment fragment, final SearchSuggestInfo info, View view) {
        // A null suggestion, or one with no text, returns before binding and leaves the view as it
        // was.
        if (null == info || TextUtils.isEmpty(info.getText())) {
            return;
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        holder.title.setText(info.getText());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a SearchHolderFragment can run the search, and the suggestion goes through
                // the same searchHistory call as a history term; in any other fragment a tap does
                // nothing.
                if(fragment instanceof SearchHolderFragment){
                    ((SearchHolderFragment)fragment).searchHistory(info.getText());
                }
            }
        });
    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.layout_search_suggest_text_item, null);
        ViewHolder holder = new ViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.title);
        convertView.setTag(holder);
        return convertView;
    }

    public static class ViewHolder{
        public TextView title;
    }
}
