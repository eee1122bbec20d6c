/*
 * Hosts the publishing flow, showing either the recording fragment or the submit fragment chosen
 * by an intent flag. Its enter and exit animations follow the intent's animate type. The content
 * fragment is created inside MainActivity.onCreate, before this class's onCreate records the
 * screen size.
 */
package me.papa.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import me.papa.PapaApplication;
import me.papa.R;
import me.papa.fragment.BaseFragment;
import me.papa.fragment.PublisherRecordFragment;
import me.papa.fragment.PublisherSubmitFragment;
import me.papa.utils.ViewUtils;

public class PublisherActivity extends MainActivity {
	
    /**
     * Reuses the caller's intent, so its extras and action carry over; the class is overwritten,
     * and context must be an Activity.
     */
    public static void start(Context context, Intent intent, int pagerPosition) {
    	sourceType = pagerPosition;
    	intent.setClass(context, PublisherActivity.class);
    	((Activity) context).startActivity(intent);
	}
    
    /**
     * Returns the position stored by the last start or setSourse call; it is static, so every
     * instance shares it.
     */
    public static int getSourse()
    {
    	return sourceType;
    }
    public static void setSourse(int type)
    {
    	sourceType = type;
    }

	@Override
    public final void handleBackKey() {
    }

    @Override
    public final void goBack() {
       
    }
    
    @Override
    public final void onHeaderAction() {
    }

    @Override
    protected final BaseFragment createContentFragment() {
    	
    	Intent intent = getIntent();
    	
    	Fragment fragment = null;
    	
    	// With a null intent, the record fragment is used with no arguments and animateType stays
    	// ANIM_TYPE_NONE.
    	if(intent != null){
    		
    		if(intent.getBooleanExtra(INTENT_EXTRA_GOTO_PUBLISHER_SUBMIT_FRAGMENT, false))
    			fragment = new PublisherSubmitFragment();
        	else
        		fragment = new PublisherRecordFragment();
    		
    		isFromGbqPage = intent.getBooleanExtra(INTENT_EXTRA_KEY_IS_FROM_GBQ, false);
    		animateType = intent.getIntExtra(INTENT_EXTRA_ANIMATE_TYPE, ANIM_TYPE_NONE);
    		
    		Bundle args = new Bundle();
    		if(!TextUtils.isEmpty(intent.getAction()))
    			args.putString("PublisherRecordFragment.INTENT_EXTRA_IMAGE_URI", Uri.parse(intent.getAction()).getPath());
    		// All extras are copied after the image path, so an extra with the same key replaces
    		// it.
    		if(intent.getExtras() != null)
    			args.putAll(intent.getExtras());
	    	fragment.setArguments(args);
    	}    	
    	
    	setContentFragment(fragment != null ? fragment : new PublisherRecordFragment());
    	
    	// Left and right types use the push animations on entry, and any other value fades.
    	switch(animateType){
    		case ANIM_TYPE_LEFT:
    			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    			break;
    		
    		case ANIM_TYPE_RIGHT:
    			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    			break;
    			
    		default:
    			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    			break;
    	}
        return contentFragment;
    }
    
    @Override
    public void finish() {
    	super.finish();
    	
    	// Uses the mirror of the entry animation: a screen that entered pushing left leaves
    	// pushing right, and the reverse.
    	switch(animateType){
			case ANIM_TYPE_LEFT:
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);

				break;
			case ANIM_TYPE_RIGHT:
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);				
				break;
		
			default:
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				
				break;
    	}
    }
	
	/**
	 * Static, so a later start call changes the value every instance reads.
	 */
	static private int sourceType;
	
	
	public static final String INTENT_EXTRA_GOTO_PUBLISHER_SUBMIT_FRAGMENT = "PublisherActivity.INTENT_EXTRA_GOTO_PUBLISHER_SUBMIT_FRAGMENT";
	public static final String INTENT_EXTRA_KEY_IS_FROM_GBQ = "extra_key_is_from_gbq";
	
	public static final String INTENT_EXTRA_ANIMATE_TYPE = "PublisherActivity.INTENT_EXTRA_ANIMATE_TYPE";
	public static final int ANIM_TYPE_NONE = 0;
	public static final int ANIM_TYPE_LEFT = 1;
	public static final int ANIM_TYPE_RIGHT = 2;
	
	private int animateType = ANIM_TYPE_NONE;
	
	private boolean isFromGbqPage;
	
	private String filterName;

	public String getFilterName() {
		return filterName;
	}
	
	public boolean isFromGbqPage() {
		return isFromGbqPage;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
    	Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
    	// Only the submit fragment receives social-login results; the record fragment ignores
    	// them.
    	if(fragment != null && fragment instanceof PublisherSubmitFragment)
    		((PublisherSubmitFragment)fragment).handleSocialResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored after the content fragment already exists, because super.onCreate builds it.
		PapaApplication.setScreenWidth(ViewUtils.getScreenWidth(this));
		PapaApplication.setScreenHeight(ViewUtils.getScreenHeight(this));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
    }
	
	public void setFilterName(String name) {
		this.filterName = name;
	}

	public void setFromGbqPage(boolean isFromGbqPage) {
		this.isFromGbqPage = isFromGbqPage;
	}

	public interface OnBackKeyPressedListener {
		boolean isBlockDefaultAction();
	}
}
