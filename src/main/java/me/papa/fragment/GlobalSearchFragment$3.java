package me.papa.fragment;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

import me.papa.utils.CollectionUtils;

final class GlobalSearchFragment$3 implements HotTopicFetcher.HotTopicFetcherListener
{

	GlobalSearchFragment$3(GlobalSearchFragment fragment)
	{
		this.fragment = fragment;
	}

	@Override
	public final void onTagsLoaded(List paramList, HashMap paramHashMap)
	{
		// Stored even when the fragment is not resumed or the list is empty, so later topic picks
		// can still find daily entries.
		fragment.dailySpankByTag = paramHashMap;
		if ((!fragment.isResumed()) || (CollectionUtils.isEmpty(paramList)))
		{
			return;
		} else
		{
			fragment.getTagAdapter().clearItem();
			fragment.getTagAdapter().addItem(paramList);
			fragment.getTagAdapter().notifyDataSetChanged();
			// The adapter is rebound and the empty text reset only when topic search is active and
			// nothing has been typed.
			if (fragment.searchType == SearchType.SEARCH_TOPIC && fragment.searchInput != null && TextUtils.isEmpty(fragment.searchInput.getText().toString()))
			{
				fragment.searchInput.setAdapter(fragment.getTagAdapter());
				fragment.clearSearchText();
			}
		}
	}

	final GlobalSearchFragment fragment;
}
