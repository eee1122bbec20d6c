package me.papa.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pieces a fragment's action bar is built from. Each create method gets the inflater
 * and the parent container to build its view with. It is the older form of
 * me.papa.actionbar.ActionBarConfigurer, which the action bar service reads; it extends that
 * interface, so a configurer of this kind is handed to the service as it is.
 */
public interface ActionBarConfigurer extends me.papa.actionbar.ActionBarConfigurer
{
    /**
     * Return a view for actionbar left content
     */
    View createLeftView(LayoutInflater inflater, ViewGroup container);

    /**
     * Return whether to show default back button on actionbar
     */
    boolean isShowBackButton();

    /**
     * Return a view for actionbar right content
     */
    View createRightView(LayoutInflater inflater, ViewGroup container);

    /**
     * Return whether to show default right button on actionbar
     */
    boolean isShowRightButton();

    /**
     * Return a view for actionbar center content
     */
    View createCenterView(LayoutInflater inflater, ViewGroup container);

    /**
     * Actionbar 右边按钮文字
     */
    String getRightBarText();

    /**
     * Actionbar 标题
     */
    String getTitle();

    /**
     * Hands out the configurer for an action bar. Some fragments here return null from it.
     */
    public interface ActionBarConfigurerFactory {

        /**
         * Return an action bar configurer implementation.
         */
        ActionBarConfigurer getActionBarConfigurer();
    }
}
