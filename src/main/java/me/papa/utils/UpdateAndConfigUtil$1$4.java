package me.papa.utils;

/**
 * Posted when no upgrade was detected and the config fetch returned null.
 */
final class UpdateAndConfigUtil$1$4 implements Runnable {
    final UpdateAndConfigUtil$1 owner;

    UpdateAndConfigUtil$1$4(UpdateAndConfigUtil$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.uacu.listener != null) {
            this.owner.uacu.listener.onCheckFailed();
        }
    }
}
