package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.analytics.AnalyticsManager;
import me.papa.fragment.BaseListFragment;
import me.papa.model.SessionsInfo;
import me.papa.utils.Utils;
import me.papa.widget.image.CircleImageView;

/**
 * Binds one message session row: avatar, name, latest message, time and unread dot.
 */
public class SessionRowAdapter extends BaseRowAdapter {
    public static void bindView(final BaseListFragment fragment, Context context, View convertView, final SessionsInfo session, int space) {
        // Returns early without touching the view when the session or its user is null.
        if (session == null || session.getUser() == null) {
            return;
        }

        String username = session.getUser().getName();
        String avatarUrl = session.getUser().avatarSmall();

        SessionViewHolder holder = (SessionViewHolder) convertView.getTag();

        // Set username
        if (!TextUtils.isEmpty(username)) {
            holder.username.setText(username);
        } else {
            holder.username.setText("");
        }

        // Set latest message
        if (!TextUtils.isEmpty(session.getLatestMessage())) {
            holder.latestMessage.setText(session.getLatestMessage());
        } else {
            // Cleared explicitly so a recycled row does not keep another session's message.
            holder.latestMessage.setText("");
        }

        // Set create time
        String createTime = Utils.formatTime(session.getUpdateTime());
        holder.createTime.setText(createTime);

        // Set unread tip
        holder.unreadTip.setVisibility(session.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);

        // Set user avatar
        if (!TextUtils.isEmpty(avatarUrl)) {
            holder.avatar.setUrl(avatarUrl);
        } else {
            holder.avatar.initOriginalDrawable();
        }

        // Avatar Click Listener
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fragment != null) {
                    fragment.getUserLinkClickListener().onClick(session.getUser());
                    AnalyticsManager.getAnalyticsLogger().logOnClick(fragment, "c_avatar");
                }
            }
        });
    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.row_sessions, null);

        SessionViewHolder holder = new SessionViewHolder();
        holder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
        holder.username = (TextView) convertView.findViewById(R.id.username);
        holder.latestMessage = (TextView) convertView.findViewById(R.id.inbox_latest_message);
        holder.createTime = (TextView) convertView.findViewById(R.id.create_time);
        holder.unreadTip = (ImageView) convertView.findViewById(R.id.unread_tip);

        convertView.setTag(holder);
        return convertView;
    }

    private static class SessionViewHolder {
        public CircleImageView avatar;
        public TextView username;
        public TextView latestMessage;
        public TextView createTime;
        public ImageView unreadTip;
    }
}
