package me.papa.utils;

/**
 * Posted first from the worker, so the listener sees the start on the main thread.
 */
final class UpdateAndConfigUtil$1$1 implements Runnable {
    final UpdateAndConfigUtil$1 owner;

    UpdateAndConfigUtil$1$1(UpdateAndConfigUtil$1 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (this.owner.uacu.listener != null) {
            this.owner.uacu.listener.onCheckStart();
        }
    }
}
