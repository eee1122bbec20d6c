package me.papa.fragment;

import android.graphics.Bitmap;
import android.view.View;

import me.papa.api.request.UploadFileRequest;

/**
 * Shows the downloaded bitmap and hides both spinner and placeholder. Then it
 * uploads the same bitmap; the result lands in AvatarUploadCallbacks.
 */
final class RegisterBaseFragment$SetAvatarRunnable implements Runnable
{
	@Override
	public final void run()
	{
		task.owner.avatarView.setImageBitmap(bitmap);
		task.owner.progressBar.setVisibility(View.GONE);
		task.owner.avatarPlaceholder.setVisibility(View.GONE);
		UploadFileRequest request = new UploadFileRequest(
				task.owner.getActivity(),
				task.owner.getLoaderManager(),
				new RegisterBaseFragment$AvatarUploadCallbacks(task.owner));
		request.upload(bitmap);
	}
	
	final Bitmap bitmap;
	final RegisterBaseFragment$BitmapDownloadTask task;
	
	RegisterBaseFragment$SetAvatarRunnable(RegisterBaseFragment$BitmapDownloadTask downloadTask, Bitmap downloadedBitmap)
	{
		super();
		task = downloadTask;
		bitmap = downloadedBitmap;
	}
}
