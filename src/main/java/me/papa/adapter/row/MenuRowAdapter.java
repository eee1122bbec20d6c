/*
 * Binds one menu row: a title, an optional subtitle, a count shown either as a red unread badge or
 * as plain text, an unread dot, a more arrow and, for custom rows, a bind-state view. createView
 * stores a MenuRowHolder as the view's tag for bindView to read back.
 */
package me.papa.adapter.row;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import me.papa.R;
import me.papa.Variables;
import me.papa.fragment.BaseListFragment;
import me.papa.model.MenuInfo;
import me.papa.utils.StringUtils;
import me.papa.widget.BindStateView;

public class MenuRowAdapter extends BaseRowAdapter {

    public static void bindView(final BaseListFragment fragment, View view, final int position, final MenuInfo menuInfo) {


        if (menuInfo == null) {
            return;
        }

        MenuRowHolder holder = (MenuRowHolder) view.getTag();

        final String title = menuInfo.getTitle();
        final String subTitle = menuInfo.getSubTitle();
        final String count = menuInfo.getCount();

        holder.title.setText(title);

        if (TextUtils.isEmpty(subTitle)) {
            holder.subTitle.setVisibility(View.GONE);
        } else {
            holder.subTitle.setVisibility(View.VISIBLE);
            holder.subTitle.setText(subTitle);
        }

        // The more arrow is hidden when a red count or a tip dot is shown. Example: a red-count
        // row with count "3" shows unreadCount and hides count and more. A plain row with count
        // "3" shows count and keeps more.
        boolean isCount = (menuInfo.isRedCount() && !TextUtils.isEmpty(count)) || menuInfo.isTip();
        holder.more.setVisibility(isCount ? View.GONE : View.VISIBLE);

        // At most one of count and unreadCount is visible, and an empty count hides both.
        if (menuInfo.isRedCount()) {
            holder.count.setVisibility(View.GONE);
            if (TextUtils.isEmpty(count)) {
                holder.unreadCount.setVisibility(View.GONE);
            } else {
                holder.unreadCount.setVisibility(View.VISIBLE);
                holder.unreadCount.setText(count);
            }
        } else {
            holder.unreadCount.setVisibility(View.GONE);
            if (TextUtils.isEmpty(count)) {
                holder.count.setVisibility(View.GONE);
            } else {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(count);
            }
        }

        holder.unreadTip.setVisibility(menuInfo.isTip() ? View.VISIBLE : View.GONE);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Custom rows show bind state for four accounts. Each account counts as bound only when
        // its stored status equals "Binded" exactly.
        if (menuInfo.isCumtomView()) {
            boolean isSinaBind = StringUtils.equals("Binded", Variables.getBindSinaStatus());
            boolean isQQBind = StringUtils.equals("Binded", Variables.getBindQQStatus());
            boolean isMobileBind = StringUtils.equals("Binded", Variables.getBindMobileStatus());
            boolean isRenrenBind = StringUtils.equals("Binded", Variables.getBindRenrenStatus());
            holder.bindStateView.setBindState(isSinaBind, isQQBind, isMobileBind, isRenrenBind);
            holder.bindStateView.setVisibility(View.VISIBLE);
        } else {
            holder.bindStateView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates with a null parent, so the root's XML layout params are not applied.
     */
    public static View createView(ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(R.layout.row_menu_item, null);

        MenuRowHolder holder = new MenuRowHolder();
        holder.title = (TextView) view.findViewById(R.id.title);
        holder.subTitle = (TextView) view.findViewById(R.id.sub_title);
        holder.unreadTip = (ImageView) view.findViewById(R.id.unread_tip);
        holder.count = (TextView) view.findViewById(R.id.count);
        holder.unreadCount = (TextView) view.findViewById(R.id.unread_count);
        holder.bindStateView = (BindStateView) view.findViewById(R.id.bind_state_view);
        holder.more = (ImageView) view.findViewById(R.id.more);

        view.setTag(holder);
        return view;
    }

    /**
     * The outer class reads these private fields directly, which Java allows for a nested class.
     */
    private static class MenuRowHolder {
        private TextView title;
        private TextView subTitle;
        private ImageView unreadTip;
        private TextView count;
        private TextView unreadCount;
        private BindStateView bindStateView;
        private ImageView more;
    }

}
