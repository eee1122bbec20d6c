package me.papa.activity;

import android.os.Bundle;

import me.papa.R;
import me.papa.fragment.BaseFragment;

public abstract class MainActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.only_content);
		
		createContentFragment();
	}
	
	/**
	 * The content fragment is made in onCreate, once the content-only layout is set, not by the
	 * base class before it.
	 */
	@Override
	protected BaseFragment getDefaultFragment() {
		return null;
	}

	protected BaseFragment createContentFragment() {
		return contentFragment;
	};
}
