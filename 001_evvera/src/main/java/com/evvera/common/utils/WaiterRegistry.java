package com.evvera.common.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The waiters of the program's loops, woken up together when something asks them to look again
 * (restart, shutdown).
 */
public class WaiterRegistry {
    private static final List<Waiter> waiters = new CopyOnWriteArrayList<>();

    public static void register(Waiter waiter) {
        waiters.add(waiter);
    }

    public static void unregister(Waiter waiter) {
        waiters.remove(waiter);
    }

    public static void wakeUpAll() {
        for (Waiter waiter : waiters) {
            waiter.wakeUp();
        }
    }
}
