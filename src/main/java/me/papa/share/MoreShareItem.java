/*
 * Shares the fragment's title and description as plain text through the system app chooser, then
 * reports completion through the inherited onFinishShare hook.
 */
package me.papa.share;

import android.content.Intent;

import me.papa.AppContext;
import me.papa.R;
import me.papa.model.CoPublishTemplateInfo;
import me.papa.share.fragment.CoPublisherShareFragment;

public class MoreShareItem extends BaseShareItem {

	public MoreShareItem(CoPublisherShareFragment fragment) {
		super(fragment);
	}

	@Override
	public void share(String text, CoPublishTemplateInfo templateInfo) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, fragment.getTitle());
			shareIntent.putExtra(Intent.EXTRA_TEXT, fragment.getDesc());
			// Returning here skips onFinishShare, while an exception caught below still reaches
			// it.
			if (fragment.getActivity() == null) {
				return;
			}
			// The chooser title comes from the same share string resource that the fragment
			// returns as its title.
			fragment.getActivity().startActivity(
					Intent.createChooser(shareIntent, AppContext.getContext().getString(R.string.share)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		onFinishShare();
	}

}
