/*
 * Fills a header row in the search lists with a title, an optional subtitle and an optional action
 * icon. createView stores the child views in a holder set as the view's tag, and bindView reads
 * them back. Only a History header inside a SearchHolderFragment gets the clear icon and a tap
 * that clears the history. Every other header is left with no icon and no click action.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.fragment.SearchHolderFragment;
import me.papa.model.SeperatorInfo;

public class SearchSeperatorRowAdapter extends BaseRowAdapter {

    /**
     * The separator must not be null, since its subtitle, title and type are read without a check.
     */
    public static void bindView(final BaseListFragment fragment, View convertView, SeperatorInfo seperator, final int position) {
        SearchSeperatorViewHolder holder = (SearchSeperatorViewHolder) convertView.getTag();
        // An empty subtitle is removed with GONE, so the title takes its space.
        if(!TextUtils.isEmpty(seperator.getSubTitle())){
            holder.subTitle.setVisibility(View.VISIBLE);
            holder.subTitle.setText(seperator.getSubTitle());
        }else {
            holder.subTitle.setVisibility(View.GONE);
        }
        holder.title.setText(seperator.getTitle());
        // The icon and click action are reset on every bind so a recycled History header does not
        // leave its clear icon or clear action on another type.
        holder.icon.setVisibility(View.GONE);
        holder.layout.setOnClickListener(null);

        // The fragment type is checked first so the cast inside the click listener cannot fail;
        // other fragments keep the reset state set above.
        if(fragment instanceof SearchHolderFragment){
            // Only the History type has a case; every other type falls to default and keeps no
            // icon and no action.
            switch (seperator.getType()) {
                case History:{
                    holder.layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SearchHolderFragment)fragment).clearHistory();
                        }
                    });
                    holder.icon.setVisibility(View.VISIBLE);
                    holder.icon.setImageResource(R.drawable.label_clean_icon);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.row_search_seperator, null);

        SearchSeperatorViewHolder holder = new SearchSeperatorViewHolder();
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
        holder.layout = (LinearLayout) convertView.findViewById(R.id.layout1);
        holder.icon = (ImageView) convertView.findViewById(R.id.icon);
        convertView.setTag(holder);
        return convertView;
    }

    private static class SearchSeperatorViewHolder {
        public TextView title;
        public TextView subTitle;
        public LinearLayout layout;
        public ImageView icon;
    }
}
