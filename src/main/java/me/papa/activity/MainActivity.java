package me.papa.activity;

import android.os.Bundle;

import me.papa.R;

public abstract class MainActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.only_content);
		
		createContentFragment();
	}
	
	protected void createContentFragment() {
		
	};
}
