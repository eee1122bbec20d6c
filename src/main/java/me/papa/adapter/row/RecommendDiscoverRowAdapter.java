/*
 * Shows a recommendation row made of a title, up to six user cells and a "more" area. createView
 * looks up the six name views, avatars and cell layouts into fixed-size arrays in the holder.
 * bindView fills the first cells from the info's users and hides the rest. The "more" area
 * relaunches MainFragmentActivity with a push-style intent that carries the info's goto page.
 */
package me.papa.adapter.row;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.papa.R;
import me.papa.activity.MainFragmentActivity;
import me.papa.fragment.BaseListFragment;
import me.papa.model.PushInfo;
import me.papa.model.PushParam;
import me.papa.model.RecommendDiscoverInfo;
import me.papa.model.UserInfo;
import me.papa.push.PushType;
import me.papa.widget.PaPerLoadImageView;

public class RecommendDiscoverRowAdapter {

	public static View createView(ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listrow_recommenddiscover, null);
		RecommendDiscoverViewHolder holder = new RecommendDiscoverViewHolder();

		holder.titleView = (TextView) view.findViewById(R.id.title_view);

		// The same index in nameViews, avatarViews and itemLayouts refers to the same cell, and
		// bindView relies on that pairing.
		holder.nameViews[0] = (TextView) view.findViewById(R.id.user_name_view1);
		holder.nameViews[1] = (TextView) view.findViewById(R.id.user_name_view2);
		holder.nameViews[2] = (TextView) view.findViewById(R.id.user_name_view3);
		holder.nameViews[3] = (TextView) view.findViewById(R.id.user_name_view4);
		holder.nameViews[4] = (TextView) view.findViewById(R.id.user_name_view5);
		holder.nameViews[5] = (TextView) view.findViewById(R.id.user_name_view6);

		holder.avatarViews[0] = (PaPerLoadImageView) view.findViewById(R.id.avatar1);
		holder.avatarViews[1] = (PaPerLoadImageView) view.findViewById(R.id.avatar2);
		holder.avatarViews[2] = (PaPerLoadImageView) view.findViewById(R.id.avatar3);
		holder.avatarViews[3] = (PaPerLoadImageView) view.findViewById(R.id.avatar4);
		holder.avatarViews[4] = (PaPerLoadImageView) view.findViewById(R.id.avatar5);
		holder.avatarViews[5] = (PaPerLoadImageView) view.findViewById(R.id.avatar6);

		holder.itemLayouts[0] = (LinearLayout) view.findViewById(R.id.item_layout1);
		holder.itemLayouts[1] = (LinearLayout) view.findViewById(R.id.item_layout2);
		holder.itemLayouts[2] = (LinearLayout) view.findViewById(R.id.item_layout3);
		holder.itemLayouts[3] = (LinearLayout) view.findViewById(R.id.item_layout4);
		holder.itemLayouts[4] = (LinearLayout) view.findViewById(R.id.item_layout5);
		holder.itemLayouts[5] = (LinearLayout) view.findViewById(R.id.item_layout6);
		holder.moreLayout = (LinearLayout) view.findViewById(R.id.more_layout);

		view.setTag(holder);
		return view;
	}

	public static void bindView(final BaseListFragment fragment, View view, final RecommendDiscoverInfo info) {
		RecommendDiscoverViewHolder holder = (RecommendDiscoverViewHolder) view.getTag();
		holder.titleView.setText(info.getTitle());
		// The limit matches the six-slot arrays, and users past the sixth are ignored. For
		// example, with four users cells 0 to 3 are shown and cells 4 and 5 are GONE. getUsers()
		// must be non-null.
		int limit = 6;
		int userCount = info.getUsers().size();
		for (int i = 0; i < limit; i++) {
			if (i < userCount) {
				holder.nameViews[i].setText(info.getUsers().get(i).getName());
				holder.avatarViews[i].loadImageFromCache(info.getUsers().get(i).avatarLarge(), new String[] { info.getUsers()
						.get(i).avatarMid() });
				// A fresh final reference is taken in each pass, so every avatar's listener opens
				// its own user.
				final UserInfo user = info.getUsers().get(i);
				holder.avatarViews[i].setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						fragment.getUserLinkClickListener().onClick(user);
					}
				});
				holder.itemLayouts[i].setVisibility(View.VISIBLE);
			} else {
				holder.itemLayouts[i].setVisibility(View.GONE);
			}
		}
		holder.moreLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tap is dressed as a push message: a PushInfo of type GotoPage whose param
				// apptitle holds the goto page as a string. The extras and action then send the
				// activity down its push-handling path.
				PushParam pushParam = new PushParam();
				pushParam.setApptitle(String.valueOf(info.getGotoPage()));
				PushInfo pushInfo = new PushInfo();
				pushInfo.setParam(pushParam);
				pushInfo.setType(PushType.GotoPage.getValue());
				Intent intent = new Intent(fragment.getActivity(), MainFragmentActivity.class);
				intent.putExtra("from", "push");
				intent.putExtra("push_info", pushInfo);
				intent.putExtra("push_back_stack_disable", true);
				// With NEW_TASK and CLEAR_TOP, an existing MainFragmentActivity in the task has
				// the activities above it cleared and receives this intent.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction("action_receive_push");
				fragment.getActivity().startActivity(intent);
			}
		});
	}

	/**
	 * Six slots, one for each user cell of the row.
	 */
	private static class RecommendDiscoverViewHolder {
		public TextView titleView;
		public TextView[] nameViews = new TextView[6];
		public PaPerLoadImageView[] avatarViews = new PaPerLoadImageView[6];
		public LinearLayout[] itemLayouts = new LinearLayout[6];
		public LinearLayout moreLayout;
	}
}
