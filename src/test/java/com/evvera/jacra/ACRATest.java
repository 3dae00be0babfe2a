/*
 * Checks the crash reporter end to end against a local HTTP server that writes the reports it
 * receives into a temporary folder. The report URL system property must override the URL passed to
 * init, the error filter must drop IgnoredException, and the version string and the configuration
 * and log collectors must reach the sent report. Reports arrive asynchronously, so the test polls
 * the folder until a deadline.
 */
package com.evvera.jacra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvera.bubbleupnpserver.server.IgnoredException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.crashreport.CrashReportStandIn;

public class ACRATest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reportGoesToTheUrlOfTheSettingWithItsFilterAndCollectors() throws Exception {
        File reports = tmp.newFolder();
        // The server is given port 0 and the report folder, and the URL below is built from the
        // port getPort returns.
        CrashReportStandIn standIn = new CrashReportStandIn(0, reports, "ACRA_LOGIN", "ACRA_PASSWORD");
        standIn.start();
        try {
            // Set before init, because the test expects the property to replace the URL init is
            // given.
            System.setProperty(ACRA.REPORT_URL_PROPERTY, "http://127.0.0.1:" + standIn.getPort() + "/report");
            // the address given to init is replaced by the setting: nothing goes to it
            ACRA.init("http://203.0.113.10:5984/acra-reports/report", "ACRA_LOGIN", "ACRA_PASSWORD", "test-version", 48);
            // The filter returns false for IgnoredException, so only the second exception below is
            // meant to be sent.
            ACRA.setErrorReportFilter(e -> !(e instanceof IgnoredException));
            ACRA.setConfigurationCollector(() -> "httpPort=58050");
            ACRA.setLogCollector(() -> Arrays.asList("line 1", "line 2"));

            ACRA.handleSilentException(new IgnoredException("not reported"));
            ACRA.handleSilentException(new IllegalStateException("reported"));

            // reports of other threads of this JVM may come too: look for this one
            String report = null;
            // Checks every 50 ms for up to ten seconds; each pass scans every file and fails at
            // once if any report carries the filtered exception's message.
            long deadline = System.currentTimeMillis() + 10000;
            while (report == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                for (File file : reports.listFiles()) {
                    String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
                    assertFalse(text.contains("not reported"));
                    if (text.contains("IllegalStateException: reported")) {
                        report = text;
                    }
                }
            }
            assertTrue(report != null);
            assertTrue(report.contains("test-version"));
            assertTrue(report.contains("httpPort=58050"));
            assertTrue(report.contains("line 2"));
        } finally {
            // Cleared and stopped in finally, even on failure, so no later test posts reports to a
            // stopped server.
            System.clearProperty(ACRA.REPORT_URL_PROPERTY);
            standIn.stop();
        }
    }
}
