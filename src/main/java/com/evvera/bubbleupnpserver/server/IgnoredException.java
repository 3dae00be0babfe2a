package com.evvera.bubbleupnpserver.server;

/**
 * An error that is logged but never sent in a crash report.
 */
public class IgnoredException extends RuntimeException {
    public IgnoredException(String message) {
        super(message);
    }

    public IgnoredException(String message, Throwable cause) {
        super(message, cause);
    }
}
