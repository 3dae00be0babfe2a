/*
 * Adds each registered Waiter, duplicates included, to one static copy-on-write list shared by the
 * whole program.
 */
package com.evvera.common.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The waiters of the program's loops.
 */
public class WaiterRegistry {
    private static final List<Waiter> waiters = new CopyOnWriteArrayList<>();

    public static void register(Waiter waiter) {
        waiters.add(waiter);
    }
}
