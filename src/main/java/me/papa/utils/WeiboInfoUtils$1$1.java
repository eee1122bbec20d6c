package me.papa.utils;

/**
 * Delivers the name, description and large avatar value exactly as the parsed model returned them.
 */
final class WeiboInfoUtils$1$1 implements Runnable {
    final WeiboInfoUtils$1 owner;
    final String description;
    final String image;
    final String name;

    WeiboInfoUtils$1$1(WeiboInfoUtils$1 owner, String name, String description, String image) {
        this.owner = owner;
        this.name = name;
        this.description = description;
        this.image = image;
    }

    @Override
    public final void run() {
        this.owner.thisUtils.listener.onInfoFetched(this.name, this.description, this.image);
    }
}
