package me.papa.utils;

import java.util.concurrent.atomic.AtomicInteger;

public class LoaderUtil {
    // Kept clear of the loader ids defined as resources (0x7f...) and of small constants.
    private static final AtomicInteger uniqueId = new AtomicInteger(0x10000);

    public static int getUniqueId() {
        return uniqueId.incrementAndGet();
    }
}
