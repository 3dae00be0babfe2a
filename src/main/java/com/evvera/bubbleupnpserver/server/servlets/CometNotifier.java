/*
 * Queues a text message on a comet session; when the session throws IllegalStateException the
 * message is dropped and a warning is logged instead.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.util.logging.Logger;

import net.zschech.gwt.comet.server.CometSession;

public class CometNotifier {
    private static final Logger log = Logger.getLogger(CometNotifier.class.getName());

    // queues the message for the session's comet request
    public static void sendCometMessage(CometSession cometSession, String message) {
        try {
            cometSession.enqueue(message);
        } catch (IllegalStateException e) {
            log.warning("cannot send comet message " + message + ": " + e);
        }
    }
}
