/*
 * Hosts a FriendshipFragment opened at a chosen pager position, sliding in from the right on start
 * and back out on finish.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.FriendshipFragment;

public class FriendshipActivity extends MainActivity {
	
    /**
     * context must be an Activity, because it is cast to apply the transition. The position is
     * kept in a static field as well as in the intent extra.
     */
    public static void start(Context context, int pagerPosition) {
    	sourceType = pagerPosition;
    	context.startActivity(new Intent(context, FriendshipActivity.class).putExtra("pager_pager_position", pagerPosition));
    	((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	@Override
    public final void handleBackKey() {
    	goBack();
    }

    @Override
    public final void goBack() {
    	try {
	        // An IllegalStateException from the back stack is only logged, so back never crashes
	        // this screen.
	        onBackPressed();
    	} catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public final void onHeaderAction() {
    	// Starts another instance of this activity on page 0 rather than switching the current
    	// fragment's page.
    	start(this,0);
    }

    @Override
    protected final BaseFragment createContentFragment() {
    	
    	FriendshipFragment fragment = new FriendshipFragment();
    	Bundle args = new Bundle();
    	// The intent extra wins; the static sourceType set by the last start call is only the
    	// fallback.
    	args.putInt("pager_pager_position", getIntent().getIntExtra("pager_pager_position", sourceType));
    	fragment.setArguments(args);
    	
    	setContentFragment(fragment);
        return contentFragment;
    }
    
    @Override
    public void finish() {
    	super.finish();
    	// Reverses the push-left animation used in start.
    	overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
    
    static private int sourceType;
}
