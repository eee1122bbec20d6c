/*
 * Looks up one action-bar helper, registered as a system service under ACTION_BAR_SERVICE, and
 * uses it to fill an inflated bar view from the current ActionBarConfigurer. attach or configure
 * stores the configurer and sends a synchronous local ACTION_BAR_UPDATED broadcast.
 * configureActionBar then reads that configurer to set the back button's visibility, the title's
 * text and padding, and the custom left and right views. forceUpdate re-runs that fill on the
 * remembered bar view, and clicks on the bar go out as ACTION_BAR_CLICK broadcasts.
 */
package me.papa.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.papa.AppContext;
import me.papa.R;
import me.papa.actionbar.ActionBarConfigurer;

public class ActionBarService {
	public static final String ACTION_BAR_SERVICE = "me.papa.service.ActionBarTransparentService";
	public static final String ACTION_BAR_CLICK = "me.papa.service.action_bar_clicked";
	public static final String ACTION_BAR_BACK_CLICK = "me.papa.service.action_bar_back_clicked";
	public static final String ACTION_BAR_UPDATED = "me.papa.service.action_bar_updated";
	private ActionBarConfigurer configurer;
	private Context context;
	private View actionBarView;
	private TextView titleView;

	public ActionBarService(Context context) {
		this.context = context;
	}

	public static ActionBarService getInstance(Context context) {
		return getInstance();
	}

	/**
	 * Fetched through the application context's getSystemService, so it works only when that
	 * context serves this name; otherwise it throws IllegalStateException instead of returning
	 * null.
	 */
	public static ActionBarService getInstance() {
		ActionBarService bar = (ActionBarService) AppContext.getContext()
				.getSystemService(ACTION_BAR_SERVICE);
		if (bar == null) {
			throw new IllegalStateException(
					"ActionBarTransparentService not available");
		}
		return bar;
	}

	public void actionBarChanged() {
		Intent bc = new Intent(ACTION_BAR_UPDATED);
		// sendBroadcastSync runs the registered receivers before it returns, so any listener has
		// already reacted to the new configurer by the time attach returns.
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(bc);
	}

	public void attach(ActionBarConfigurer configurer) {
		this.configurer = configurer;
		actionBarChanged();
	}

	public void configure(ActionBarConfigurer configurer) {
		attach(configurer);
	}

	/**
	 * Reads configurer without a null check, so attach or configure must run first. A null view
	 * changes nothing, including the remembered bar view.
	 */
	public void configureActionBar(View actionBarView) {
		if (actionBarView != null) {
			this.actionBarView = actionBarView;
			this.actionBarView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent bc = new Intent(ACTION_BAR_CLICK);
					LocalBroadcastManager.getInstance(context).sendBroadcastSync(bc);
				}
			});
			View backButton = actionBarView
					.findViewById(R.id.actionbar_transparent_back);
			if (backButton != null) {
				backButton.setVisibility(configurer.showBackButton() ? View.VISIBLE
						: View.GONE);
			}
			View title = actionBarView
					.findViewById(R.id.actionbar_transparent_title);
			if (title != null && title instanceof TextView) {
				titleView = (TextView) title;
				if (TextUtils.isEmpty(configurer.getTitle())) {
					titleView.setVisibility(View.GONE);
				} else {
					titleView.setVisibility(View.VISIBLE);
					titleView.setText(configurer.getTitle());
				}
				// The same padding goes on the left and right, and top and bottom stay 0; it is
				// applied even when the title is hidden.
				titleView.setPadding(configurer.getTitlePadding(), 0, configurer.getTitlePadding(), 0);
			}

			View rightView = actionBarView
					.findViewById(R.id.actionbar_custom_right_container);
			if (rightView != null && rightView instanceof ViewGroup) {
				ViewGroup right = (ViewGroup) rightView;
				// Cleared before adding, so repeat calls through forceUpdate replace the custom
				// view rather than stacking a second copy; a null custom view leaves the container
				// empty.
				right.removeAllViews();

				View actionBarRightView = configurer.customViewRight(
						LayoutInflater.from(actionBarView.getContext()), null);
				if (actionBarRightView != null) {
					right.addView(actionBarRightView);
				}
			}

			View leftView = actionBarView
					.findViewById(R.id.actionbar_custom_left_container);
			if (leftView != null && leftView instanceof ViewGroup) {
				ViewGroup left = (ViewGroup) leftView;
				left.removeAllViews();

				View actionBarLeftView = configurer.customViewLeft(
						LayoutInflater.from(actionBarView.getContext()), null);
				if (actionBarLeftView != null) {
					left.addView(actionBarLeftView);
				}
			}
		}
	}

	public void forceUpdate() {
		if (actionBarView != null) {
			configureActionBar(actionBarView);
		}
	}

	public void setTitle(String title) {
		updateTitle(title);
	}

	public void updateTitle(String title) {
		// titleView is set only when configureActionBar found a TextView title, so this needs that
		// call first. Unlike configureActionBar, it shows the view even for an empty title.
		titleView.setText(title);
		titleView.setVisibility(View.VISIBLE);
	}
}
