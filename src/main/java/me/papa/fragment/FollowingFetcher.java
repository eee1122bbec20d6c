/*
 * Supplies the signed-in user's following list to a listener, either from a serialized cache file
 * or by paging the "relation/following" endpoint. fetch starts a thread running CacheOrFetchTask,
 * which compares the server's last-following timestamp with the one saved in Preferences. If the
 * server's is newer, it saves it and runs FetchAllTask. Otherwise it reads the cache file, falling
 * back to FetchAllTask when there is none. FetchAllTask fills the shared followings field page by
 * page and writes it to the cache. Both paths post a runnable to the main-looper handler, which
 * hands followings to the listener on the UI thread.
 */
package me.papa.fragment;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.papa.AppContext;
import me.papa.Preferences;
import me.papa.api.ApiHttpClient;
import me.papa.api.ApiUrlHelper;
import me.papa.api.RequestParams;
import me.papa.model.FollowInfo;
import me.papa.model.TimeMap;
import me.papa.service.AuthHelper;
import me.papa.service.CustomObjectMapper;
import me.papa.utils.Utils;
import me.papa.utils.CacheObjectUtil;
import me.papa.utils.CollectionUtils;

public class FollowingFetcher {

	/**
	 * Bound to the main looper, so both delivery runnables run on the UI thread whichever thread
	 * created this fetcher.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Written by the background tasks and read by the delivery runnables. It stays null when every
	 * page came back empty or failed, and then null is both cached and delivered.
	 */
	List followings;
	/**
	 * Set only by startFetchAll, from the signed-in user, just before the paging thread starts.
	 */
	String userId;

	public final void fetch(FollowingFetcherListener listener) {

		// Returns at once. The result arrives later through the listener, or never when no user is
		// signed in and a full fetch is needed.
		new Thread(new CacheOrFetchTask(this, listener)).start();

	}

	static File getFollowingCacheFile() {
		// The same path is used for writing in FetchAllTask and reading in CacheOrFetchTask.
		return new File(AppContext.getContext().getCacheDir() + File.separator + "follow_fetch");
	}

	static ArrayList loadPage(FollowingFetcher fetcher, String nextCursorId) {
		return fetcher.fetchPage(nextCursorId);
	}

	// Loads the whole following list of the current user on a background thread
	static void startFetchAll(FollowingFetcher fetcher, FollowingFetcherListener listener) {
		// With no signed-in user nothing starts, so the listener is never called.
		if (AuthHelper.getInstance().getCurrentUser() != null) {
			fetcher.userId = AuthHelper.getInstance().getCurrentUser().getId();
			new Thread(new FetchAllTask(fetcher, listener)).start();
		}
	}

	static long getSavedTimestamp() {
		return Preferences.getInstance(AppContext.getContext()).getFollowingTimeStamp();
	}

	/**
	 * Returns the FollowInfo list parsed from the "response" node. It returns null when there is
	 * no response, on an error status, when the body parses to no root node, or on any exception.
	 * On both status branches the entity is consumed after use.
	 */
	private ArrayList fetchPage(String nextCursorId) {
		RequestParams params = new RequestParams();
		params.put("count", "3000");
		params.put("user", userId);
		// An empty or null cursor asks for the first page.
		if (!TextUtils.isEmpty(nextCursorId)) {
			params.put("cursor", nextCursorId);
		}

		HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext()).get(ApiUrlHelper.expandPath("relation/following"), params);
		if (response != null) {
			try {
				if (Utils.isErrorResponse(response)) {
					EntityUtils.consume(response.getEntity());
					return null;
				} else {
					String contentStr = EntityUtils.toString(response.getEntity());
					EntityUtils.consume(response.getEntity());
					CustomObjectMapper objectMapper = CustomObjectMapper.getInstance(AppContext.getContext());
					JsonNode rootNode = objectMapper.readValue(contentStr, JsonNode.class);
					if (rootNode != null) {
						return objectMapper.readArrayList(rootNode.get("response"), FollowInfo.class);
					}
				}
			} catch (JsonMappingException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Any failure (no response, error status, parse or other exception) leaves 0, which the caller
	 * treats as "nothing newer on the server".
	 */
	static long fetchTimestamp() {
		long timeStamp = 0;
		HttpResponse response = ApiHttpClient.getInstance(AppContext.getContext()).execute(ApiUrlHelper.expandPath("timestamp"));
		if (response != null) {
			try {
				if (Utils.isErrorResponse(response)) {
					EntityUtils.consume(response.getEntity());
				} else {
					String contentStr = EntityUtils.toString(response.getEntity());
					EntityUtils.consume(response.getEntity());
					CustomObjectMapper objectMapper = CustomObjectMapper.getInstance(AppContext.getContext());
					TimeMap timeMap = objectMapper.readValue(contentStr, TimeMap.class);
					timeStamp = timeMap.getLastFollowing();
				}
			} catch (JsonMappingException e) {
				e.printStackTrace();
				timeStamp = 0;
			} catch (IOException e) {
				e.printStackTrace();
				timeStamp = 0;
			} catch (Exception e) {
				e.printStackTrace();
				timeStamp = 0;
			}
		}
		return timeStamp;
	}

	static final class FetchAllTask implements Runnable
	{

	    private final FollowingFetcherListener listener;

	    FetchAllTask(FollowingFetcher fetcher,
	            FollowingFetcherListener listener)
	    {
	        this.fetcher = fetcher;
	        this.listener = listener;
	    }

	    @Override
	    public final void run()
	    {
	        ArrayList list = null;
	        // Keep requesting pages while a full page of 50 items comes back
	        do
	        {
	            // The first request has no cursor. Each later one sends the id of the last item of
	            // the previous page; for example, a page ending in id "x" leads to cursor=x.
	            list = FollowingFetcher.loadPage(fetcher, list == null ? null : ((FollowInfo)list.get(list.size() - 1)).getId());
	            // A null or empty page adds nothing, and its null or short size ends the loop.
	            if (!CollectionUtils.isEmpty(list))
	            {
	                if (fetcher.followings == null)
	                {
	                	fetcher.followings = new ArrayList();
	                }
	                fetcher.followings.addAll(list);
	            }
	        } while (list != null && list.size() == 50);
	        // Written even when followings is null, so the next cache read returns null.
	        CacheObjectUtil.saveObject(FollowingFetcher.getFollowingCacheFile(), fetcher.followings);
	        if (listener != null)
	        {
	        	fetcher.handler.post(new FetchedResultDelivery(this, listener));
	        }
	    }

	    final FollowingFetcher fetcher;
	}

	static final class FetchedResultDelivery implements Runnable
	{

	    final FetchAllTask task;
	    private final FollowingFetcherListener listener;

	    FetchedResultDelivery(FetchAllTask task,
	            FollowingFetcherListener listener)
	    {
	        this.task = task;
	        this.listener = listener;
	    }

	    @Override
	    public final void run()
	    {
	        listener.onResult(task.fetcher.followings);
	    }
	}

	static final class CacheOrFetchTask implements Runnable
	{

	    private final FollowingFetcherListener listener;

	    CacheOrFetchTask(FollowingFetcher fetcher,
	            FollowingFetcherListener listener)
	    {
	        this.fetcher = fetcher;
	        this.listener = listener;
	    }

	    @Override
	    public final void run()
	    {
	        // This network call runs on the background thread started by fetch.
	        long timeStamp = FollowingFetcher.fetchTimestamp();
	        // The server list changed since the last fetch: reload it instead of using the cache
	        if (timeStamp > 0L && timeStamp > FollowingFetcher.getSavedTimestamp())
	        {
	            // The timestamp is saved before the full fetch runs. If that fetch then fails, the
	            // next call sees no newer timestamp and reads the cache file instead.
	            Preferences.getInstance(AppContext.getContext()).setFollowingTimeStamp(timeStamp);
	            FollowingFetcher.startFetchAll(fetcher, listener);
	            return;
	        }
	        File f = FollowingFetcher.getFollowingCacheFile();
	        if (f.exists())
	        {
	            // Replaces followings wholesale with whatever the cache file deserializes to.
	            fetcher.followings = (List)CacheObjectUtil.readObject(f);
	            if (listener != null)
	            {
	                fetcher.handler.post(new CachedResultDelivery(this, listener));
	            }
	            return;
	        }
	        // Reached when the timestamp is not newer, including 0 from a failed request, and no
	        // cache file exists.
	        FollowingFetcher.startFetchAll(fetcher, listener);
	    }

	    final FollowingFetcher fetcher;
	}

	static final class CachedResultDelivery implements Runnable
	{

	    final CacheOrFetchTask task;
	    private final FollowingFetcherListener listener;

	    CachedResultDelivery(CacheOrFetchTask task,
	            FollowingFetcherListener listener)
	    {
	        this.task = task;
	        this.listener = listener;
	    }

	    @Override
	    public final void run()
	    {
	        listener.onResult(task.fetcher.followings);
	    }
	}

	public interface FollowingFetcherListener {
		void onResult(final List result);
	}
}
