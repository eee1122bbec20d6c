package me.papa.activity;

import android.content.DialogInterface;

/**
 * Confirm button of the exit dialog. It only finishes the activity, without the double-back cache
 * clearing.
 */
final class MainFragmentActivity$5 implements DialogInterface.OnClickListener {
    final MainFragmentActivity activity;
    
    MainFragmentActivity$5(MainFragmentActivity mainfragmentactivity) {
        activity = mainfragmentactivity;
    }
    
    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {
        activity.finish();
    }
}
