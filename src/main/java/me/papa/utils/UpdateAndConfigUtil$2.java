package me.papa.utils;

/**
 * Posted when the config fetch returns null after a version report, and signals failure to the
 * listener.
 */
final class UpdateAndConfigUtil$2 implements Runnable {
    final UpdateAndConfigUtil util;

    UpdateAndConfigUtil$2(UpdateAndConfigUtil util) {
        this.util = util;
    }

    @Override
    public final void run() {
        if (this.util.listener != null) {
            this.util.listener.onCheckFailed();
        }
    }
}
