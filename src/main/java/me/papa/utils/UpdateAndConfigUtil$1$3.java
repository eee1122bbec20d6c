package me.papa.utils;

/**
 * Posted when the upgrade report or the config fetch that follows it throws.
 */
final class UpdateAndConfigUtil$1$3 implements Runnable {
    final UpdateAndConfigUtil$1 owner;

    UpdateAndConfigUtil$1$3(UpdateAndConfigUtil$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.uacu.listener != null) {
            this.owner.uacu.listener.onCheckFailed();
        }
    }
}
