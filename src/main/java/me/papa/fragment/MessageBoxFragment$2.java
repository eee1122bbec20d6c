package me.papa.fragment;

final class MessageBoxFragment$2 implements android.support.v4.view.ViewPager.OnPageChangeListener {
    final MessageBoxFragment fragment;

    MessageBoxFragment$2(MessageBoxFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onPageScrollStateChanged(int i) {
    }

    @Override
    public final void onPageScrolled(int i, float f, int j) {
    }

    @Override
    public final void onPageSelected(int i) {
        if (i == 0) {
            fragment.messageTabTitle.setTextColor(0xff000000);
            fragment.sessionTabTitle.setTextColor(0xff888888);
        } else if (i == 1) {
            fragment.sessionTabTitle.setTextColor(0xff000000);
            fragment.messageTabTitle.setTextColor(0xff888888);
        }
        fragment.currentPagerPosition = i;
    }
}
