/*
 * Positive-button handler for the exit confirmation dialog; any click on it finishes the owning
 * activity, whatever button index arrives.
 */
package me.papa.activity;

import android.content.DialogInterface;

final class MainFragmentActivity$ExitConfirmListener implements DialogInterface.OnClickListener {
    final MainFragmentActivity activity;
    
    MainFragmentActivity$ExitConfirmListener(MainFragmentActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
