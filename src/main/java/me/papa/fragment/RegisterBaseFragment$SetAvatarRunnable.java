package me.papa.fragment;

import android.graphics.Bitmap;

import me.papa.api.request.UploadFileRequest;

/**
 * Shows the downloaded bitmap and hides both spinner and placeholder (8 is View.GONE). Then it
 * uploads the same bitmap; the result lands in AvatarUploadCallbacks.
 */
final class RegisterBaseFragment$SetAvatarRunnable implements Runnable
{
	@Override
	public final void run()
	{
		task.owner.avatarView.setImageBitmap(bitmap);
		task.owner.progressBar.setVisibility(8);
		task.owner.avatarPlaceholder.setVisibility(8);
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
