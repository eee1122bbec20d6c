package me.papa.fragment;

import android.os.AsyncTask;

public class PublisherSelectFragment$setAdapterTask extends
		AsyncTask<Object, Object, Object> {
	PublisherSelectFragment fragment;

	/**
	 * fragment must be set before execute. The adapter is attached on the main thread once the
	 * empty background step ends.
	 */
	@Override
	protected void onPostExecute(Object paramObject) {
		fragment.viewPager.setAdapter(fragment.getPagerAdapter());
	}

	@Override
	protected Object doInBackground(Object... paramVarArgs) {
		return null;
	}
}
