package com.evvera.common.utils;

/**
 * A loop that waits until it is woken up (by WaiterRegistry.wakeUpAll) or a second has passed.
 */
public class Waiter {
    private final Object lock = new Object();
    private boolean woken;

    public void await() throws InterruptedException {
        synchronized (lock) {
            if (!woken) {
                lock.wait(1000);
            }
            woken = false;
        }
    }

    public void wakeUp() {
        synchronized (lock) {
            woken = true;
            lock.notifyAll();
        }
    }
}
