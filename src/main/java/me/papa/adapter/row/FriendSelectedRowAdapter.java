/*
 * Builds and fills rows for picking users to mention. createView tags the inflated row with a
 * holder, and bindView shows an AtInfo's avatar, display name, optional header text, and a
 * selected or unselected marker. A tap on the marker is handed to the fragment's onAtClick, which
 * owns the selection change. The row only draws atInfo.getSelected() as it stands at bind time, so
 * a rebind is needed to show a new state.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import me.papa.R;
import me.papa.model.AtInfo;
import me.papa.publish.fragment.PublishBaseSelectFragment;
import me.papa.widget.ActionButton;
import me.papa.widget.image.PaImageView;

public class FriendSelectedRowAdapter extends BaseRowAdapter {

    private static class FriendSelectedViewHolder {
        public TextView separator;
        public PaImageView avatar;
        public TextView username;
        public ActionButton selected;
    }

    public static View createView(ViewGroup parent) {
        View convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_friend_at_selected, null);

        FriendSelectedViewHolder viewHolder = new FriendSelectedViewHolder();
        viewHolder.avatar = (PaImageView) convertView
                .findViewById(R.id.user_avatar);
        viewHolder.username = (TextView) convertView
                .findViewById(R.id.username);
        viewHolder.selected = (ActionButton) convertView
                .findViewById(R.id.selected);
        viewHolder.separator = (TextView) convertView
                .findViewById(R.id.separator);
        convertView.setTag(viewHolder);

        return convertView;
    }

    public static void bindView(View convertView, final AtInfo atInfo, final PublishBaseSelectFragment fragment, Map<String, AtInfo> selectedList) {

        if (atInfo == null) {
            return;
        }
        FriendSelectedViewHolder viewHolder = (FriendSelectedViewHolder) convertView.getTag();
        if (!TextUtils.isEmpty(atInfo.getAvatar())) {
            viewHolder.avatar.setUrl(atInfo.getAvatar());
        } else {
            viewHolder.avatar.initOriginalDrawable();
        }

        // Prefers the nickname and falls back to the name when the nickname is null or empty.
        if (TextUtils.isEmpty(atInfo.getNickname())) {
            viewHolder.username.setText(atInfo.getName());
        } else {
            viewHolder.username.setText(atInfo.getNickname());
        }
        // Visibility follows isSeparator and the header text is written in every case, so a
        // recycled row never keeps an old header.
        if (atInfo.isSeparator()) {
            viewHolder.separator.setVisibility(atInfo.isSeparator() ? View.VISIBLE
                    : View.GONE);
            viewHolder.separator.setText(atInfo.getSeparatorText());
        } else {
            viewHolder.separator.setVisibility(atInfo.isSeparator() ? View.VISIBLE
                    : View.GONE);
            viewHolder.separator.setText(atInfo.getSeparatorText());
        }
        // The marker image is picked fresh on each bind from the model's selected flag.
        viewHolder.selected.setImageResource(atInfo.getSelected() ? R.drawable.icon_at_selected
                : R.drawable.icon_at_normal);
        // Loading display is turned off on each bind, so the marker behaves as a plain toggle
        // image.
        viewHolder.selected.setNeedLoading(false);
        viewHolder.selected.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.onAtClick(atInfo);
            }
        });
    }
}
