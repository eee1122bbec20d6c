package me.papa.fragment;

import java.util.List;

import me.papa.utils.CollectionUtils;

final class GlobalSearchFragment$1 implements FollowingFetcher$FollowingFetcherListener
{

	GlobalSearchFragment$1(GlobalSearchFragment fragment)
	{
		this.fragment = fragment;
	}

	/**
	 * Results are dropped when the fragment is not resumed or the list is empty, so an empty
	 * result never replaces the current list.
	 */
	@Override
	public final void onResult(List paramList)
	{
		if ((!fragment.isResumed()) || (CollectionUtils.isEmpty(paramList)))
		{
			return;
		} else
		{
			fragment.getFollowAdapter().setTotalList(paramList);
			return;
		}
	}

	final GlobalSearchFragment fragment;
}
