/*
 * Starts UpdateDataService. run never uses the held activity: both the intent and startService use
 * the application context.
 */
package me.papa.activity;

import android.content.Intent;

import me.papa.AppContext;
import me.papa.service.UpdateDataService;

/**
 * Posted 5000 ms after onCreate. Starts UpdateDataService using the application context.
 */
final class MainFragmentActivity$UpdateDataStarter implements Runnable {
    final MainFragmentActivity activity;
    
    MainFragmentActivity$UpdateDataStarter(MainFragmentActivity activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        Intent intent = new Intent(AppContext.getContext(), UpdateDataService.class);
        AppContext.getContext().startService(intent);
    }
}
