/*
 * Turns each log record into one text line ending in a newline. When the record carries an
 * exception, its stack trace is appended after that line.
 */
package com.evvera.common.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * One line per record: date, level, logger's short name, message; a thrown exception follows.
 */
public class LogFormatter extends Formatter {
    /**
     * SimpleDateFormat keeps internal state and is not thread-safe, which is why format is
     * synchronized.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT);

    @Override
    public synchronized String format(LogRecord record) {
        StringBuilder sb = new StringBuilder();
        sb.append(dateFormat.format(new Date(record.getMillis())));
        sb.append(' ').append(record.getLevel().getName());
        String loggerName = record.getLoggerName();
        if (loggerName != null) {
            // lastIndexOf gives -1 when there is no dot, so the whole name stays; "a.b.Foo" gives
            // "Foo".
            sb.append(' ').append(loggerName.substring(loggerName.lastIndexOf('.') + 1));
        }
        sb.append(": ").append(formatMessage(record)).append('\n');
        if (record.getThrown() != null) {
            StringWriter sw = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(sw));
            sb.append(sw);
        }
        return sb.toString();
    }
}
