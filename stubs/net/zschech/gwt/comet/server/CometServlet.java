// Stand-in for gwt-comet's CometServlet (net.zschech.gwt.comet.server, not served by Maven Central): long polling over
// plain HTTP. A GET waits (up to "timeout" ms, init parameter, 25 s by default) for the messages queued in the comet
// session of its HTTP session and answers them one per line.
package net.zschech.gwt.comet.server;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class CometServlet extends HttpServlet {
    public static final String AUTO_CREATE_ON_COMET_REQUEST = "net.zschech.gwt.comet.server.auto.create.comet.session.on.comet.request";
    public static final String AUTO_CREATE_WITH_HTTP_SESSION = "net.zschech.gwt.comet.server.auto.create.comet.session.with.http.session";
    static final String SESSION_ATTRIBUTE = CometSession.class.getName();

    public static CometSession getCometSession(HttpSession httpSession) {
        return getCometSession(httpSession, true);
    }

    public static CometSession getCometSession(HttpSession httpSession, boolean create) {
        synchronized (httpSession) {
            CometSession session = (CometSession) httpSession.getAttribute(SESSION_ATTRIBUTE);
            if ((session == null || !session.isValid()) && create) {
                session = new CometSession(httpSession);
                httpSession.setAttribute(SESSION_ATTRIBUTE, session);
            }
            return session;
        }
    }

    // called for each comet request before it waits for messages
    protected void doComet(CometServletResponse cometResponse) throws ServletException, IOException {
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        boolean autoCreate = "true".equals(getInitParameter(AUTO_CREATE_ON_COMET_REQUEST));
        HttpSession httpSession = request.getSession(autoCreate);
        CometSession session = httpSession == null ? null : getCometSession(httpSession, autoCreate);
        if (session == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "no comet session");
            return;
        }

        CometServletResponse cometResponse = new CometServletResponse(request, response);
        doComet(cometResponse);
        if (cometResponse.isTerminated())
            return;

        String timeout = getInitParameter("timeout");
        List<Serializable> messages;
        try {
            messages = session.poll(timeout == null ? 25000 : Long.parseLong(timeout));
        } catch (InterruptedException e) {
            return;
        }
        for (Serializable message : messages)
            cometResponse.write(message);
    }
}
