/*
 * Holds app-wide references to the current Activity, FragmentManager, Handler and user-link
 * listener in one lazily created instance, so code without those references can reach them.
 * Setters replace the stored values, and getters return whatever was last set, possibly null.
 */
package me.papa.service;

import android.app.Activity;
import android.os.Handler;
import android.support.v4.app.FragmentManager;

import me.papa.listener.UserLinkClickListener;
import me.papa.model.UserInfo;
import me.papa.utils.Log;

public class ClickManager {
    private Activity currentActivity;
    private FragmentManager currentFragmentManager;

    private Handler handler;

    private static ClickManager instance;

    private UserLinkClickListener userLinkClickListener;

    /**
     * The first call creates the instance, and later calls return that same one.
     */
    public static ClickManager getInstance() {
        if (instance == null) {
            instance = new ClickManager();
        }
        return instance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public FragmentManager getCurrentFragmentManager() {
        return currentFragmentManager;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Each call returns a new wrapper that reads the field at click time, so a listener set later
     * still gets clicks from wrappers handed out earlier; when no listener is set, the click is
     * only logged.
     */
    public UserLinkClickListener getUserLinkClickListener() {
        return new UserLinkClickListener() {
            @Override
            public void onClick(UserInfo user) {
                if (userLinkClickListener != null) {
                    userLinkClickListener.onClick(user);
                } else {
                    Log.d("ClickManager", "Link clicked without any listener");
                }
            }
        };
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void setFragmentManager(FragmentManager currentFragmentManager) {
        this.currentFragmentManager = currentFragmentManager;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setUserLinkClickListener(UserLinkClickListener userLinkClickListener) {
        this.userLinkClickListener = userLinkClickListener;
    }
}
