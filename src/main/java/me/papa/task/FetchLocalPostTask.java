/*
 * Loads one post by the id given as the first argument from the local database on a background
 * thread and caches it in the shared feed store. It then hands the post to the listener on the UI
 * thread, along with the forceLocal flag set at construction.
 */
package me.papa.task;

import me.papa.database.MySqlLiteDataBase;
import me.papa.model.FeedInfo;
import me.papa.store.FeedStore;

public class FetchLocalPostTask extends BaseAsyncTask<String, Void, FeedInfo> {
	private FetchLocalPostListener listener;
	private boolean forceLocal;

	public FetchLocalPostTask(FetchLocalPostListener listener, boolean forceLocal) {
		this.listener = listener;
		this.forceLocal = forceLocal;
	}

	protected FeedInfo loadPost(String... params) {
		FeedInfo postInfo = MySqlLiteDataBase.getInstance().getPostInfo(params[0]);
		FeedStore.getInstance().put(postInfo);

		return postInfo;
	}

	protected void notifyListener(FeedInfo feed) {
		// With no listener the post is still cached, but nobody is notified.
		if (listener != null) {
			listener.onLocalFetched(feed, forceLocal);
		}
	}

	@Override
	protected FeedInfo doInBackground(String... params) {
		return loadPost(params);
	}

	@Override
	protected void onPostExecute(FeedInfo feed) {
		notifyListener(feed);
	}

	public interface FetchLocalPostListener {
		public void onLocalFetched(FeedInfo feed, boolean forceLocal);
	}
}
