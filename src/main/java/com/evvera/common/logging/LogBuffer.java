/*
 * A logging handler that keeps only the most recent formatted lines, in a bounded in-memory deque
 * that drops the oldest line first.
 */
package com.evvera.common.logging;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Keeps the last formatted log lines in memory (for crash reports).
 */
public class LogBuffer extends Handler {
    private final int maxLines;
    /**
     * ArrayDeque is not thread-safe, so every access to it is synchronized on the deque itself.
     */
    private final Deque<String> lines = new ArrayDeque<>();

    public LogBuffer(Formatter formatter, int maxLines) {
        this.maxLines = maxLines;
        setFormatter(formatter);
    }

    @Override
    public void publish(LogRecord record) {
        if (!isLoggable(record)) {
            return;
        }
        String line = getFormatter().format(record);
        synchronized (lines) {
            lines.addLast(line);
            // With maxLines 100, adding the 101st line drops the oldest one.
            while (lines.size() > maxLines) {
                lines.removeFirst();
            }
        }
    }

    public Collection<String> getLines() {
        synchronized (lines) {
            // Returns a copy, so callers can iterate it without holding the lock while logging
            // continues.
            return new ArrayList<>(lines);
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
