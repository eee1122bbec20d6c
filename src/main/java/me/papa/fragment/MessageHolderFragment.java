package me.papa.fragment;

import android.os.Bundle;

import me.papa.Preferences;

/**
 * The message box (page 0 messages, page 1 private-message sessions) as the screens open it. The
 * page comes from the "pager_pager_position" argument and, without one, from the position the
 * opener saved with Preferences.saveMessagePagerPosition.
 */
public class MessageHolderFragment extends MessageBoxFragment {

    /**
     * Set when a push opened the message box; the next resume then reloads the unread counts.
     */
    private static boolean resumeFromPush = false;

    public static void setResumeFromPush(boolean fromPush) {
        resumeFromPush = fromPush;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        if (arguments == null || !arguments.containsKey("pager_pager_position")) {
            currentPagerPosition = Preferences.getInstance().getMessagePagerPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeFromPush) {
            resumeFromPush = false;
            requestMessageCount(this);
        }
    }
}
