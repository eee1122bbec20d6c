package me.papa.activity;

import android.content.Intent;

import me.papa.AppContext;
import me.papa.service.UpdateDataService;

/**
 * Posted 5000 ms after onCreate. Starts UpdateDataService using the application context.
 */
final class MainFragmentActivity$3 implements Runnable {
    final MainFragmentActivity activity;
    
    MainFragmentActivity$3(MainFragmentActivity mainfragmentactivity) {
        activity = mainfragmentactivity;
    }
    
    @Override
    public final void run() {
        Intent intent = new Intent(AppContext.getContext(), UpdateDataService.class);
        AppContext.getContext().startService(intent);
    }
}
