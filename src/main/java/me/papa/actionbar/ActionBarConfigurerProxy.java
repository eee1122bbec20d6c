/*
 * Forwards every ActionBarConfigurer call unchanged to a wrapped configurer, so a subclass can
 * override only the methods it wants to change and inherit the rest from the delegate.
 */
package me.papa.actionbar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActionBarConfigurerProxy implements ActionBarConfigurer {

    /**
     * Used without a null check by every method, so it must be non-null before the first call;
     * subclasses can read or replace it.
     */
    protected ActionBarConfigurer delegate;

    public ActionBarConfigurerProxy(ActionBarConfigurer delegate) {
        this.delegate = delegate;
    }

    @Override
    public View customViewLeft(LayoutInflater inflater, ViewGroup container) {
        return delegate.customViewLeft(inflater, container);
    }

    @Override
    public View customViewRight(LayoutInflater inflater, ViewGroup container) {
        return delegate.customViewRight(inflater, container);
    }

    @Override
    public String getTitle() {
        return delegate.getTitle();
    }

    @Override
    public int getTitlePadding() {
        return delegate.getTitlePadding();
    }

    @Override
    public void onHidePlayingView() {
        delegate.onHidePlayingView();
    }

    @Override
    public boolean showBackButton() {
        return delegate.showBackButton();
    }
}
