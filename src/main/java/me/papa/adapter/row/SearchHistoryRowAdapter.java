/*
 * Fills a row of up to four recent search terms. createView looks up four text views and keeps
 * them in a holder set as the view's tag. bindView shows one term per view and makes each tap
 * search that term again through the fragment, which must be a SearchHolderFragment for the cast
 * in the listener.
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

public class SearchHistoryRowAdapter extends BaseRowAdapter {

    public static void bindView(final BaseListFragment fragment, View convertView, final List<String> history, final int position) {
        SearchHistoryViewHolder holder = (SearchHistoryViewHolder) convertView.getTag();
        // Slot i takes entry i. A non-empty term is shown, an empty string turns the slot
        // INVISIBLE so its space stays, and a slot past the list end turns GONE; a two-term list
        // shows slots 0 and 1 and removes 2 and 3.
        for (int i = 0; i < 4; i++) {
            if (i < history.size()) {
                holder.items[i].setVisibility(View.VISIBLE);
                final String text = history.get(i);
                if (!TextUtils.isEmpty(text)) {
                    holder.items[i].setText(text);
                    holder.items[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SearchHolderFragment)fragment).searchHistory(text);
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
        View convertView = inflater.inflate(R.layout.row_search_history, null);

        SearchHistoryViewHolder holder = new SearchHistoryViewHolder();
        holder.items[0] = (TextView) convertView.findViewById(R.id.item1);
        holder.items[1] = (TextView) convertView.findViewById(R.id.item2);
        holder.items[2] = (TextView) convertView.findViewById(R.id.item3);
        holder.items[3] = (TextView) convertView.findViewById(R.id.item4);

        convertView.setTag(holder);
        return convertView;
    }

    private static class SearchHistoryViewHolder {
        /**
         * Only the first four entries are filled by createView and read by bindView.
         */
        public TextView[] items = new TextView[10];
    }
}
