/*
 * Shows a ConnectWebViewFragment that receives this activity's intent extras as its arguments,
 * entering with a push-left animation and leaving with a push-right one.
 */
package me.papa.activity;

import android.os.Bundle;

import me.papa.R;
import me.papa.fragment.ConnectWebViewFragment;

public class WebViewActivity extends BaseFragmentActivity {
	
    @Override
    public final void handleBackKey() {
    	goBack();
    }

    @Override
    public final void goBack() {
    	try {
	        // An IllegalStateException from onBackPressed is logged and otherwise ignored.
	        onBackPressed();
    	} catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public final void onHeaderAction() {
    }
    
    @Override
    public void finish() {
    	super.finish();
    	overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.only_content);
		
		ConnectWebViewFragment fragment = new ConnectWebViewFragment();
		// Extras pass straight through, so the fragment reads the same keys the caller put in the
		// intent.
		fragment.setArguments(getIntent().getExtras());
		
		setContentFragment(fragment);
		
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
}
