/*
 * Entry screen that hosts a LoginConnectFragment, may start an update check, and closes itself
 * when a local "finish others" broadcast arrives.
 */
package me.papa.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import me.papa.R;
import me.papa.fragment.LoginConnectFragment;
import me.papa.utils.Updater;

public class LoginConnectActivity extends FragmentActivity {
	
	public static void start(Context context) {
		context.startActivity(new Intent(context, LoginConnectActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.only_content);
		
		LoginConnectFragment fragment = new LoginConnectFragment();
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is tagged with its class name and placed in R.id.fragment, where
		// onActivityResult later looks it up.
		ft.replace(R.id.fragment, fragment, fragment.getClass().getName());
		ft.commit();
		
		Updater updater = new Updater(this);
		// Whether to check is left to Updater; the check runs only when shouldCheckUpdate returns
		// true.
		if(updater.shouldCheckUpdate())
			updater.checkUpdate();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    	// Forwards the result to the hosted fragment before the default handling, so results of
    	// activities it launched reach it.
    	Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
    	if(fragment != null && fragment instanceof LoginConnectFragment)
    		((LoginConnectFragment)fragment).handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Any local broadcast with the "me.papa.MainFragmentActivity.finish.others" action closes this
     * activity.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	finish();
        }
    };
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The receiver stays registered from onResume until here, so the activity can be finished
    	// even while it is paused or stopped.
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        // Unregistering first keeps repeated onResume calls from registering the same receiver
        // twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver,
        		new IntentFilter("me.papa.MainFragmentActivity.finish.others"));
    }
}
