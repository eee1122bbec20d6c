package me.papa.utils;

/**
 * Posted when the upgrade path completes without an exception, even if the config was null.
 */
final class UpdateAndConfigUtil$1$2 implements Runnable {
    final UpdateAndConfigUtil$1 owner;

    UpdateAndConfigUtil$1$2(UpdateAndConfigUtil$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.uacu.listener != null) {
            this.owner.uacu.listener.onCheckFinished();
        }
    }
}
