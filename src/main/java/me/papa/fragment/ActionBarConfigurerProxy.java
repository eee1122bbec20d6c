/*
 * Adapts one ActionBarConfigurer by forwarding every call, from both the fragment interface and
 * the action bar interface it extends, to the configurer given at construction. Subclasses wrap an
 * existing configurer and override only the calls that are not final: the back button flag, the
 * right bar text, the title and the newer interface's methods. The three view factories and the
 * right button flag are final, so the wrapped configurer alone decides them.
 */
package me.papa.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActionBarConfigurerProxy implements ActionBarConfigurer {

    /**
     * Receives every forwarded call; it is protected so subclasses can call it directly from their
     * overrides.
     */
    protected ActionBarConfigurer wrappedConfigurer;

    public ActionBarConfigurerProxy(ActionBarConfigurer wrappedConfigurer) {
        this.wrappedConfigurer = wrappedConfigurer;
    }

    /**
     * Final, like the right and center factories and the right button flag, so a subclass cannot
     * change which views the wrapped configurer builds.
     */
    @Override
    public final View createLeftView(LayoutInflater inflater, ViewGroup container) {
        return wrappedConfigurer.createLeftView(inflater, container);
    }

    @Override
    public boolean isShowBackButton() {
        return wrappedConfigurer.isShowBackButton();
    }

    @Override
    public final View createRightView(LayoutInflater inflater, ViewGroup container) {
        return wrappedConfigurer.createRightView(inflater, container);
    }

    @Override
    public final boolean isShowRightButton() {
        return wrappedConfigurer.isShowRightButton();
    }

    @Override
    public final View createCenterView(LayoutInflater inflater, ViewGroup container) {
        return wrappedConfigurer.createCenterView(inflater, container);
    }

    @Override
    public String getRightBarText() {
        return wrappedConfigurer.getRightBarText();
    }

    @Override
    public String getTitle() {
        return wrappedConfigurer.getTitle();
    }

    @Override
    public View customViewLeft(LayoutInflater inflater, ViewGroup container) {
        return wrappedConfigurer.customViewLeft(inflater, container);
    }

    @Override
    public View customViewRight(LayoutInflater inflater, ViewGroup container) {
        return wrappedConfigurer.customViewRight(inflater, container);
    }

    @Override
    public boolean showBackButton() {
        return wrappedConfigurer.showBackButton();
    }

    @Override
    public int getTitlePadding() {
        return wrappedConfigurer.getTitlePadding();
    }

    @Override
    public void onHidePlayingView() {
        wrappedConfigurer.onHidePlayingView();
    }

}
