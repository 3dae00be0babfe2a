package com.evvera.common.logging;

import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.StreamHandler;

/**
 * Logs every record to System.out, flushed at each record.
 */
public class SystemOutLoggingHandler extends StreamHandler {
    public SystemOutLoggingHandler(Formatter formatter) {
        super(System.out, formatter);
        setLevel(Level.ALL);
    }

    @Override
    public synchronized void publish(java.util.logging.LogRecord record) {
        super.publish(record);
        flush();
    }

    @Override
    public synchronized void close() {
        // System.out stays open
        flush();
    }
}
