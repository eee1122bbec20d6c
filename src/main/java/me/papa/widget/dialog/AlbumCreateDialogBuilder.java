/*
 * Builds an edit dialog whose positive button sends a create-album request with the typed name, an
 * empty description and the post id, then closes the dialog without waiting for the reply. The
 * reply arrives through the fragment's loader manager. A failure shows the server's error text in
 * a toaster, or the generic response message when there is no text. A success shows a toaster,
 * flags the sidebar for update and refreshes the hosting activity.
 */
package me.papa.widget.dialog;

import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;

import me.papa.R;
import me.papa.Variables;
import me.papa.activity.BaseFragmentActivity;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.api.request.album.CreateAlbumRequest;
import me.papa.fragment.BaseFragment;
import me.papa.http.ResponseMessage;
import me.papa.model.response.AlbumDetailResponse;

/**
 * Asks for the name of a new album and creates it with the given post in it. On success the
 * screen is refreshed; a failure shows the server's message.
 */
public class AlbumCreateDialogBuilder extends EditDialogBuilder {

	public AlbumCreateDialogBuilder(final FragmentActivity activity, final BaseFragment fragment,
			final String postId) {
		super(activity);
		setTitle(R.string.album_create);
		setNegativeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		setPositiveClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = getSummary();
				// An empty name sends nothing and leaves the dialog open.
				if (TextUtils.isEmpty(title)) {
					return;
				}
				new CreateAlbumRequest(activity, fragment.getLoaderManager(),
						new AbstractApiCallbacks<AlbumDetailResponse>() {
							@Override
							protected void onRequestFail(ApiResponse<AlbumDetailResponse> responseMessage) {
								// A null response skips the toaster and goes to the generic
								// message path.
								String errorDescription = responseMessage != null
										? responseMessage.getErrorDescription() : null;
								if (TextUtils.isEmpty(errorDescription)) {
									ResponseMessage.show(responseMessage);
								} else {
									ToasterDialog.showToasterDialog(fragment, errorDescription,
											R.drawable.toaster_failed_icon);
								}
							}

							@Override
							protected void onSuccess(AlbumDetailResponse response) {
								// The fragment may be detached by the time the reply arrives; in
								// that case nothing is shown or flagged.
								if (fragment.getActivity() != null) {
									ToasterDialog.showToasterDialog(fragment, R.string.add_success,
											R.drawable.toaster_success_icon);
									Variables.setSidebarUpdated(true);
									if (fragment.getActivity() instanceof BaseFragmentActivity) {
										((BaseFragmentActivity) fragment.getActivity()).refresh();
									}
								}
							}
						}).perform(title, "", postId);
				// The dialog is dismissed right after the request starts, so the callbacks run
				// after it is gone.
				dismiss();
			}
		});
	}
}
