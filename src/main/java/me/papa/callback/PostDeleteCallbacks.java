/*
 * Handles the API result of deleting a post. On success it stops playback if this post is playing,
 * advances the playlist, removes the stored offline download record, flags the post for removal in
 * Variables, dismisses the dialog, notifies the dialog's delete listener and clears play history.
 * On every response it toasts the error description when one is present and dismisses the dialog.
 */
package me.papa.callback;

import android.text.TextUtils;

import me.papa.Variables;
import me.papa.api.AbstractApiCallbacks;
import me.papa.api.ApiResponse;
import me.papa.controller.MediaController;
import me.papa.controller.PlayListController;
import me.papa.audio.task.DownloadController;
import me.papa.database.MySqlLiteDataBase;
import me.papa.listener.OnDeletePostListener;
import me.papa.model.AudioOfflineInfo;
import me.papa.model.PostInfo;
import me.papa.utils.Toaster;
import me.papa.widget.dialog.MoreDialogBuilder;

public class PostDeleteCallbacks extends AbstractApiCallbacks<String>{

	protected PostInfo post;
	private MoreDialogBuilder dialog;

	public PostDeleteCallbacks(MoreDialogBuilder dialog, PostInfo post) {
		this.dialog = dialog;
		this.post = post;
	}

	@Override
	protected void onSuccess(String result) {
		String postId = post.getId();
		MediaController controller = MediaController.getInstance();
		// Stopping, moving to the next track and download cleanup happen only for the post that is
		// currently playing; deleting any other post skips all three.
		if (controller.isPlayingPost(post)) {
			controller.stop();
			PlayListController.getInstance().playNext();

			//删除播放的任务
			if (post.isAudioAvailable()) {
				AudioOfflineInfo info = MySqlLiteDataBase.getInstance().query(post.getAudio().getId());
				// The query can return null when no offline record exists for this audio id, and
				// then no download is deleted.
				if (info != null) {
					DownloadController.getInstance().delete(info);
				}
			}
		}

		// The id is stored before the flag is set, so a reader of the flag can already find which
		// post to drop.
		Variables.setNeedRemovePostId(postId);
		Variables.setPostNeedRemove();
		dialog.dismiss();
		OnDeletePostListener onDeletePostListener = dialog
				.getOnDeletePostListener();
		if (onDeletePostListener != null)
			onDeletePostListener.onDelete();
		//删除播放历史
		MySqlLiteDataBase.getInstance().deletePlayHistoryByPostId(postId);

	}

	@Override
	protected void onResponse(ApiResponse<String> response) {
		if (response != null && !TextUtils.isEmpty(response.getErrorDescription())) {
			Toaster.toastLong(response.getErrorDescription());
		}
		dialog.dismiss();
	}
}
