package me.papa.fragment;

final class GlobalSearchFragment$7
    implements Runnable
{

    /**
     * Focusability is set again before requestFocus, because requestFocus has no effect on a view
     * that cannot take focus.
     */
    public final void run()
    {
        fragment.searchInput.setFocusable(true);
        fragment.searchInput.setFocusableInTouchMode(true);
        fragment.searchInput.requestFocus();
        fragment.showKeyboard();
    }

    final GlobalSearchFragment fragment;

    GlobalSearchFragment$7(GlobalSearchFragment globalsearchfragment)
    {
        fragment = globalsearchfragment;
    }
}
