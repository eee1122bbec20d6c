/*
 * Fills a user row in the registration recommendation list with an avatar, a name, an optional
 * section header, a subtitle and a follow button. The subtitle depends on how the user is
 * connected. createView inflates the row and stores its child views in a holder set as the view's
 * tag; bindView reads that tag, so it only works on views made by createView. The row's look
 * follows the user's follow, follow-back and block flags, and a tap anywhere on the row hands the
 * user to the fragment's relationRequest.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.fragment.BaseListFragment;
import me.papa.model.InternalInfo;
import me.papa.model.QQInfo;
import me.papa.model.UserInfo;
import me.papa.model.WeiboInfo;
import me.papa.service.AuthHelper;
import me.papa.utils.StringUtils;
import me.papa.widget.ActionButton;
import me.papa.widget.image.CircleImageView;

public class RegisterInternalRowAdapter extends BaseRowAdapter{
    public static void bindView(final View convertView, final InternalInfo info, final BaseListFragment fragment) {
        // The logged-in user's id, used below to hide the follow button on that user's own row.
        String userId = AuthHelper.getInstance().getUserId();

        // Without an item, its user or a logged-in id, the method returns before touching the
        // view, so the row keeps whatever it showed before.
        if (info == null || info.getUser() == null || TextUtils.isEmpty(userId)) {
            return;
        }

        RegisterInternalViewHolder holder = (RegisterInternalViewHolder) convertView.getTag();

        UserInfo user = info.getUser();
        String username = user.getName();
        String avatarUrl = user.avatarSmall();
        String connectType = info.getConnectType();
        WeiboInfo sinaInfo = getSinaWeiboInfo(user);
        QQInfo qqInfo = getQzoneInfo(user);
        boolean followed = user.getFollowed();
        boolean followMe = user.getFollowedMe();
        boolean isBlocked = user.getBlocking();

        // The separator flag only adds header text to this same row; the user fields below are
        // still bound.
        boolean isSeperator = info.isSeperator();
        // 设置列表条目的背景
        holder.itemLayout.setBackgroundResource(R.drawable.list_item_normal);

        // 设置分隔符文字
        if (isSeperator) {
            holder.separator.setVisibility(View.VISIBLE);
            holder.separator.setText(info.getSeperatorText());
        } else {
            holder.separator.setVisibility(View.GONE);
        }

        // 设置头像
        if (!TextUtils.isEmpty(avatarUrl)) {
            holder.avatar.setUrl(avatarUrl);
        } else {
            // With no avatar URL the image is reset to its original drawable, so a recycled row
            // does not keep another user's avatar.
            holder.avatar.initOriginalDrawable();
        }

        // 设置用户名
        if (!TextUtils.isEmpty(username)) {
            holder.title.setText(username);
        } else {
            // Set to empty rather than left alone, so a recycled row drops the previous name.
            holder.title.setText("");
        }

        // The connect type picks the subtitle source, matched ignoring case. Weibo and QQ fall
        // back to a stock string when the account has no name. Mobile is used only when a phone
        // name exists. Any other type hides the subtitle.
        if (!TextUtils.isEmpty(connectType)) {
            holder.subTitle.setVisibility(View.VISIBLE);
            if (StringUtils.equalsIgnoreCase(connectType, InternalInfo.ConnectType.Weibo.getValue())) {
                // 微博
                if (sinaInfo != null && !TextUtils.isEmpty(sinaInfo.getName())) {
                    holder.subTitle.setText(sinaInfo.getName());
                } else {
                    holder.subTitle.setText(AppContext.getString(R.string.connect_type_weibo_no_name));
                }
                // Each branch sets its own left icon, replacing the one left from a recycled row.
                holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_bind_sina, 0, 0, 0);
            } else if (StringUtils.equalsIgnoreCase(connectType, InternalInfo.ConnectType.QqConnect.getValue())) {
                // QQ
                if (qqInfo != null && !TextUtils.isEmpty(qqInfo.getNickname())) {
                    holder.subTitle.setText(qqInfo.getNickname());
                } else {
                    holder.subTitle.setText(AppContext.getString(R.string.connect_type_qq_no_name));
                }
                holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_bind_qq, 0, 0, 0);
            } else if (StringUtils.equalsIgnoreCase(connectType, InternalInfo.ConnectType.Mobile.getValue()) && !TextUtils.isEmpty(info.getPhoneName())) {
                // 电话
                holder.subTitle.setText(info.getPhoneName());
                holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.setting_bind_mobile, 0, 0, 0);
            } else {
                holder.subTitle.setVisibility(View.GONE);
            }
        } else {
            // With no connect type, the subtitle shows the signature from the inherited
            // getSignature with its icon cleared, or is hidden when that text is empty.
            holder.subTitle.setVisibility(View.VISIBLE);
            holder.subTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            String verifiedReason = getSignature(user);
            if (!TextUtils.isEmpty(verifiedReason)) {
                holder.subTitle.setText(verifiedReason);
            } else {
                holder.subTitle.setVisibility(View.GONE);
            }
        }


        // Ids are compared ignoring case, and the button is hidden on the logged-in user's own
        // row.
        if (!StringUtils.equalsIgnoreCase(user.getId(), userId)) {
            holder.followButton.setVisibility(View.VISIBLE);
            // Blocking wins over follow state: a blocked user shows the unblock label in dark
            // gray, whatever the follow flags say.
            if (isBlocked) {
                holder.followButton.setText(R.string.unblock, R.color.dark_gray);
            } else if (!followed) {
                holder.followButton.setImageResource(R.drawable.follow_icon);
                holder.followButton.setText(R.string.follow);
            } else {
                // A followed user who also follows back gets the mutual icon and follow_each text;
                // a followed user who does not gets followed_icon and the followed text.
                int followStatus = followMe ? R.drawable.follow_each_other_icon : R.drawable.followed_icon;
                holder.followButton.setImageResource(followStatus);
                holder.followButton.setText(followMe ? R.string.follow_each : R.string.followed);
            }
        } else {
            holder.followButton.setVisibility(View.GONE);
        }

        // The listener is set again on every bind, so a tap always uses the current item's user.
        convertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                fragment.relationRequest(info.getUser());
            }
        });
    }

    public static View createView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View convertView = inflater.inflate(R.layout.row_register_recommend, null);

        RegisterInternalViewHolder holder = new RegisterInternalViewHolder();
        holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item);
        holder.avatar = (CircleImageView) convertView.findViewById(R.id.user_avatar);
        holder.title = (TextView) convertView.findViewById(R.id.title);
        holder.subTitle = (TextView) convertView.findViewById(R.id.sub_title);
        holder.followButton = (ActionButton) convertView.findViewById(R.id.follow_button);
        holder.separator = (TextView)convertView.findViewById(R.id.separator);

        convertView.setTag(holder);
        return convertView;
    }

    /**
     * Child views looked up once by createView and kept as the row's tag.
     */
    private static class RegisterInternalViewHolder {
        public LinearLayout itemLayout;
        public CircleImageView avatar;
        public TextView title;
        public TextView subTitle;
        public ActionButton followButton;
        public TextView separator;
    }
}
