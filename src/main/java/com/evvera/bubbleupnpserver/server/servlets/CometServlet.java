/*
 * Serves the comet connection; its doComet override only logs the request's session id.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpSession;

import net.zschech.gwt.comet.server.CometServletResponse;

// /comet: the web page's long poll for the device list changes that discovery pushes
public class CometServlet extends net.zschech.gwt.comet.server.CometServlet {
    private static final Logger log = Logger.getLogger(CometServlet.class.getName());

    @Override
    protected void doComet(CometServletResponse cometResponse) throws ServletException, IOException {
        // Passing false never creates a session, so a request without one logs null.
        HttpSession session = cometResponse.getSession(false);
        log.fine("comet request, session: " + (session == null ? null : session.getId()));
    }
}
