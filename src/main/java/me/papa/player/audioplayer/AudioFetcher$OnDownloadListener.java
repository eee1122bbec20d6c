package me.papa.player.audioplayer;

/**
 * 下载监听器接口
 */
public abstract interface AudioFetcher$OnDownloadListener {
	/**
	 * 下载完成时回调
	 * @param audioPathName 下载任务返回的结果
	 */
	public abstract void onDownloadFinished(String audioPathName);
}
