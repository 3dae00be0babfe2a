/*
 * Reports take two paths. The default handler that init installs builds and posts the report on
 * the failing thread, then passes the exception on to the handler set before it.
 * handleSilentException builds the report on the caller's thread and queues the post on one sender
 * thread. Until init sets a report URL, buildReport returns null and nothing is sent.
 */
package com.evvera.jacra;

import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Crash reports: uncaught exceptions and the ones handed to handleSilentException are posted as a
 * JSON document (stack trace, configuration, last log lines) to the report URL given to init, or to
 * the URL of the system property {@value #REPORT_URL_PROPERTY} when it is set.
 */
public class ACRA {
    private static final Logger log = Logger.getLogger(ACRA.class.getName());

    public static final String REPORT_URL_PROPERTY = "jacra.reportUrl";

    public interface ErrorReportFilter {
        boolean shouldReport(Throwable e);
    }

    public interface ConfigurationCollector {
        String getConfiguration();
    }

    public interface LogCollector {
        Collection<String> getLogLines();
    }

    private static String reportUrl;
    private static String login;
    private static String password;
    private static String appVersion;
    private static int maxReports;
    /**
     * Counts every report that passes the URL and filter checks, including those refused for
     * exceeding maxReports; it is never reset or decremented, even when a post fails.
     */
    private static final AtomicInteger sentReports = new AtomicInteger();

    private static volatile ErrorReportFilter errorReportFilter;
    private static volatile ConfigurationCollector configurationCollector;
    private static volatile LogCollector logCollector;

    /**
     * A single daemon thread posts silent reports one at a time in the order they were queued, and
     * unsent ones do not keep the program from exiting.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ACRA-sender");
        t.setDaemon(true);
        return t;
    });

    // maxReports: most reports sent by one run of the program
    public static void init(String url, String login, String password, String appVersion, int maxReports) {
        // The system property, when set, wins over the url argument; with neither, reportUrl stays
        // null.
        ACRA.reportUrl = System.getProperty(REPORT_URL_PROPERTY, url);
        ACRA.login = login;
        ACRA.password = password;
        ACRA.appVersion = appVersion;
        ACRA.maxReports = maxReports;

        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                log.log(Level.SEVERE, String.format("uncaught exception in thread %s: %s", t.getName(), e), e);
                // The report is built and posted on the dying thread, so the post, bounded by the
                // 10-second connect and read timeouts, finishes before the previous handler runs.
                Map<String, Object> report = buildReport(e, false);
                if (report != null) {
                    send(report);
                }
                if (previous != null) {
                    previous.uncaughtException(t, e);
                }
            }
        });
    }

    public static void setErrorReportFilter(ErrorReportFilter filter) {
        errorReportFilter = filter;
    }

    public static void setConfigurationCollector(ConfigurationCollector collector) {
        configurationCollector = collector;
    }

    public static void setLogCollector(LogCollector collector) {
        logCollector = collector;
    }

    public static void handleSilentException(Throwable e) {
        // The stack trace, configuration and log lines are taken now on the caller's thread; only
        // the post waits for the sender thread.
        final Map<String, Object> report = buildReport(e, true);
        if (report == null) {
            return;
        }
        sender.submit(new Runnable() {
            @Override
            public void run() {
                send(report);
            }
        });
    }

    // null when the report is not to be sent
    static Map<String, Object> buildReport(Throwable e, boolean silent) {
        // The counter is touched only after the filter, so filtered exceptions use none of the
        // quota; e.g. with maxReports 2, the third exception that passes raises the counter to 3
        // and gets null.
        if (reportUrl == null || e == null) {
            return null;
        }
        ErrorReportFilter filter = errorReportFilter;
        if (filter != null && !filter.shouldReport(e)) {
            return null;
        }
        if (sentReports.incrementAndGet() > maxReports) {
            return null;
        }

        // Insertion order is kept, so the JSON fields come out in the order they are put here.
        Map<String, Object> report = new LinkedHashMap<>();
        report.put("REPORT_ID", UUID.randomUUID().toString());
        report.put("APP_VERSION_NAME", appVersion);
        report.put("IS_SILENT", silent);
        report.put("USER_CRASH_DATE", System.currentTimeMillis());
        report.put("OS", String.format(Locale.ROOT, "%s %s %s", System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch")));
        report.put("JAVA_VERSION", System.getProperty("java.version"));
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        report.put("STACK_TRACE", sw.toString());

        ConfigurationCollector configuration = configurationCollector;
        if (configuration != null) {
            report.put("CONFIGURATION", configuration.getConfiguration());
        }
        LogCollector logs = logCollector;
        if (logs != null) {
            // The lines are copied now, so a later change to the collector's collection does not
            // alter a report that is still waiting to be sent.
            report.put("LOGCAT", new ArrayList<>(logs.getLogLines()));
        }
        return report;
    }

    private static void send(Map<String, Object> report) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(reportUrl).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Basic authentication is added only when init was given both a login and a password.
            if (login != null && password != null) {
                String credentials = Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }
            try (OutputStream out = connection.getOutputStream()) {
                // Without HTML escaping, characters such as < > and = in stack traces stay literal
                // in the JSON.
                out.write(new GsonBuilder().disableHtmlEscaping().create().toJson(report).getBytes(StandardCharsets.UTF_8));
            }
            // Reading the response code completes the exchange; any status, errors included, is
            // only logged and the report is not retried.
            int code = connection.getResponseCode();
            connection.disconnect();
            log.info(String.format(Locale.ROOT, "crash report %s sent: HTTP %d", report.get("REPORT_ID"), code));
        } catch (IOException ex) {
            // A failed post is dropped, but it has already counted toward maxReports.
            log.warning("cannot send crash report: " + ex);
        }
    }
}
