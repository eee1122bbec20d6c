package me.papa.actionbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * <p>
 * Configures the action bar of a screen.
 *
 */
public interface ActionBarConfigurer {

    /**
     * Factory for creating {@link ActionBarConfigurer}s.
     */
    interface ActionBarConfigurerFactory {
        /**
         * @return the ActionBarConfigurer to use
         */
        ActionBarConfigurer getActionBarConfigurer();
    }

    /**
     * @return Title shown in the action bar.
     */
    String getTitle();

    /**
     * @return {@code true} if a back button should be displayed.
     */
    boolean showBackButton();

    /**
     * Creates the view shown on the left of the action bar.
     *
     * @param inflater  LayoutInflater from Context
     * @param container Root view for this view
     * @return view instance for displaying.
     */
    View customViewLeft(LayoutInflater inflater, ViewGroup container);

    /**
     * Creates the view shown on the right of the action bar.
     *
     * @param inflater  LayoutInflater from Context
     * @param container Root view for this view
     * @return view instance for displaying.
     */
    View customViewRight(LayoutInflater inflater, ViewGroup container);

    /**
     * Title padding as supplied by the screen; ActionBarConfigurerProxy passes it through
     * unchanged.
     */
    int getTitlePadding();

    /**
     * Called when the playing view is hidden; proxies forward it to their delegate.
     */
    void onHidePlayingView();
}
