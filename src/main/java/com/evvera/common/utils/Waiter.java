package com.evvera.common.utils;

/**
 * The pace of a loop that checks its exit conditions: each await() waits a second.
 */
public class Waiter {
    private final Object lock = new Object();

    public void await() throws InterruptedException {
        synchronized (lock) {
            lock.wait(1000);
        }
    }
}
