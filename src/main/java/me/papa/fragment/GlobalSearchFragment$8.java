package me.papa.fragment;

import android.view.animation.Animation;

final class GlobalSearchFragment$8
    implements android.view.animation.Animation.AnimationListener
{

    /**
     * The flag is cleared even after the fragment stops, so a later hide can start. The view
     * itself is changed only while the fragment is resumed.
     */
    public final void onAnimationEnd(Animation animation)
    {
        fragment.hidingSuggestions = false;
        if(fragment.isResumed())
            fragment.suggestionScroll.setVisibility(8);
    }

    public final void onAnimationRepeat(Animation animation)
    {
    }

    public final void onAnimationStart(Animation animation)
    {
    }

    final GlobalSearchFragment fragment;

    GlobalSearchFragment$8(GlobalSearchFragment globalsearchfragment)
    {
        fragment = globalsearchfragment;
    }
}
