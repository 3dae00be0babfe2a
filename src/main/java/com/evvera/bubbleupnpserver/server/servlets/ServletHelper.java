/*
 * Static helpers shared by the servlets: a process-wide count of running transcodes, kept atomic
 * because requests run on many threads, and error responses that are logged before they are sent.
 * enter and exit must be paired, as in a try/finally, or the count drifts.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

public class ServletHelper {
    private static final Logger log = Logger.getLogger(ServletHelper.class.getName());

    // requests being served by an ffmpeg process (enter/exit around each)
    private static final AtomicInteger activeTranscodes = new AtomicInteger();

    public static void enter() {
        log.info("active transcodes: " + activeTranscodes.incrementAndGet());
    }

    public static void exit() {
        log.info("active transcodes: " + activeTranscodes.decrementAndGet());
    }

    public static int getActiveTranscodes() {
        return activeTranscodes.get();
    }

    public static void sendError(HttpServletResponse response, String msg) throws IOException {
        log.warning(msg);
        // 500 is for server-side failures, while sendBadRequest gives 400 for bad client input.
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
    }

    public static void sendBadRequest(HttpServletResponse response, String msg) throws IOException {
        log.warning(msg);
        response.sendError(HttpServletResponse.SC_BAD_REQUEST, msg);
    }
}
