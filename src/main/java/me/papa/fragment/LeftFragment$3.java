package me.papa.fragment;

import android.view.MotionEvent;
import android.view.View;

final class LeftFragment$3 implements View.OnTouchListener {
    final LeftFragment fragment;
    private final String versionText;

    LeftFragment$3(LeftFragment leftFragment, String s) {
        fragment = leftFragment;
        versionText = s;
    }

    // two taps within a second reveal the version text
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Only ACTION_DOWN counts, so one tap counts once whatever its move and up events.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            fragment.tapCount = fragment.tapCount + 1;

            if (fragment.tapCount == 1) {
                fragment.firstTapTime = System.currentTimeMillis();
            } else if (fragment.tapCount == 2) {
                fragment.secondTapTime = System.currentTimeMillis();

                // For example, taps at t and t+800 ms show the text; taps at t and t+1200 ms do
                // not.
                if (fragment.secondTapTime - fragment.firstTapTime < 1000L) {
                    fragment.versionText.setVisibility(View.VISIBLE);
                    fragment.versionText.setText((new StringBuilder("(\u00b0\u25b3\u00b0) v-")).append(versionText).toString());
                }

                // Reset after every second tap, whether or not it was fast enough. A lone first
                // tap stays pending until the next one.
                fragment.tapCount = 0;
                fragment.firstTapTime = 0L;
                fragment.secondTapTime = 0L;
            }
        }

        // Consumes every touch event on the logo.
        return true;
    }
}
