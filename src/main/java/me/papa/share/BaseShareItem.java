package me.papa.share;

import me.papa.model.CoPublishTemplateInfo;
import me.papa.share.fragment.CoPublisherShareFragment;

/**
 * One way of sharing a co-publish invitation from the share panel.
 */
public abstract class BaseShareItem {
	protected CoPublisherShareFragment fragment;

	public BaseShareItem(CoPublisherShareFragment fragment) {
		this.fragment = fragment;
	}

	public abstract void share(String text, CoPublishTemplateInfo templateInfo);

	/**
	 * The panel closes once the share is handed over.
	 */
	protected void onFinishShare() {
		if (fragment != null) {
			fragment.finish();
		}
	}
}
