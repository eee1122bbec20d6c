/*
 * Builds and fills ranked user rows for a list. createView inflates the row layout once and stores
 * a holder with the avatar, name, description, play count and rank views as the view's tag.
 * bindView later reads that tag back to fill the same views for a FollowInfo at a given list
 * position. The two calls must run in that order on the same view, because bindView casts the tag
 * without checking it. Tapping the row hands the user to the fragment's user-link listener.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.model.FollowInfo;
import me.papa.model.UserInfo;
import me.papa.utils.StringUtils;
import me.papa.widget.image.CircleImageView;

public class FinderTopRowAdapter extends BaseRowAdapter {

    /**
     * Caches the child views found once in createView, so each later bind skips the lookups.
     */
    private static class FinderTopViewHolder {
        public CircleImageView avatar;
        public TextView username;
        public TextView description;
        public TextView playedCount;
        public TextView playedRank;
    }

    public static View createView(ViewGroup parent) {
        // Inflating with a null parent means the layout's root parameters are not applied here;
        // the list supplies layout params when it attaches the row.
        View convertView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.row_finder_top, null);

        FinderTopViewHolder viewHolder = new FinderTopViewHolder();
        viewHolder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
        viewHolder.username = (TextView) convertView.findViewById(R.id.username);
        viewHolder.description = (TextView) convertView.findViewById(R.id.description);
        viewHolder.playedCount = (TextView) convertView.findViewById(R.id.played_count);
        viewHolder.playedRank = (TextView) convertView.findViewById(R.id.played_rank);

        convertView.setTag(viewHolder);
        return convertView;
    }

    public static void bindView(final BaseFragment fragment, final Context context, View convertView, final FollowInfo followInfo, int position) {
        // Rows with no data or no user are left untouched, so a recycled view keeps whatever it
        // showed before.
        if (followInfo == null || followInfo.getUser() == null) {
            return;
        }

        FinderTopViewHolder viewHolder = (FinderTopViewHolder) convertView.getTag();
        final UserInfo user = followInfo.getUser();
        final String username = user.getName();
        final String avatarUrl = user.avatarSmall();
        // Rank is the zero-based position plus one, so position 0 shows "1" and position 9 shows
        // "10".
        String rank = "" + (position + 1);

        if (!TextUtils.isEmpty(username)) {
            viewHolder.username.setText(username);
            // The verified badge sits in the right compound drawable slot, and passing 0 clears
            // it; this matters when a recycled row previously showed a verified user.
            viewHolder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, user.getVerified() ? R.drawable.verified_papa : 0, 0);
        } else {
            viewHolder.username.setText("");
            viewHolder.username.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        String description = getSignature(user);
        // An empty signature collapses the description view with GONE so it takes no space.
        if (!TextUtils.isEmpty(description)) {
            viewHolder.description.setVisibility(View.VISIBLE);
            viewHolder.description.setText(description);
        } else {
            viewHolder.description.setVisibility(View.GONE);
        }

        viewHolder.playedCount.setText(AppContext.getString(R.string.play_count, user.getTotalPlayedCount()));

        if (!TextUtils.isEmpty(avatarUrl)) {
            viewHolder.avatar.setUrl(avatarUrl);
        } else {
            // With no avatar URL the image resets to its default drawable, so a reused row does
            // not keep a previous user's picture.
            viewHolder.avatar.initOriginalDrawable();
        }

        viewHolder.playedRank.setText(rank);

        // Ranks "1" through "3" are drawn red at 22sp and every later rank is dark gray at 18sp.
        // Both color and size are set on every branch, so recycled rows never carry the larger
        // style down the list.
        if (StringUtils.equals(rank, "1")) {
            viewHolder.playedRank.setTextColor(AppContext.getColor(R.color.red));
            viewHolder.playedRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        } else if (StringUtils.equals(rank, "2")) {
            viewHolder.playedRank.setTextColor(AppContext.getColor(R.color.red));
            viewHolder.playedRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        } else if (StringUtils.equals(rank, "3")) {
            viewHolder.playedRank.setTextColor(AppContext.getColor(R.color.red));
            viewHolder.playedRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        } else {
            viewHolder.playedRank
                    .setTextColor(AppContext.getColor(R.color.dark_gray));
            viewHolder.playedRank.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        }

        // A new listener is set on each bind, so the closure captures the current user rather than
        // the one first bound to this view.
        convertView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.getUserLinkClickListener().onClick(user);
            }
        });
    }
}
