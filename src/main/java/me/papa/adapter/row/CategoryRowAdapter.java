/*
 * Fills category rows with an icon, title and subtitle. createView inflates the layout and caches
 * its three views in a holder tag, which bindView reads back for each category.
 */
package me.papa.adapter.row;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.model.CategoryInfo;
import me.papa.widget.image.PaImageView;

public class CategoryRowAdapter {

	public static void bindView(View v, CategoryInfo category, BaseFragment fragment) {
		if (category != null) {
			final CategoryRowViewHolder tag = (CategoryRowViewHolder) v.getTag();
			final String avatar = category.getIcon();
			final String username = category.getTitle();
			final String subTitle = category.getSubTitle();
			// The icon is loaded only when its URL is non-empty; otherwise the image view is left
			// as it was.
			if (!TextUtils.isEmpty(avatar)) {
				tag.avatar.setUrl(avatar);
			}
			tag.username.setText(username);
			tag.subTitle.setText(subTitle);
		}
	}

	public static View createView(ViewGroup vg) {
		final Context context = vg.getContext();

		final View v = LayoutInflater.from(context).inflate(R.layout.row_category, null);
		final CategoryRowViewHolder tag = new CategoryRowViewHolder();
		tag.avatar = (PaImageView) v.findViewById(R.id.user_avatar);
		tag.username = (TextView) v.findViewById(R.id.username);
		tag.subTitle = (TextView) v.findViewById(R.id.sub_title);
		v.setTag(tag);
		return v;
	}

	private static class CategoryRowViewHolder {
		PaImageView avatar;
		TextView username;
		TextView subTitle;
	}
}
