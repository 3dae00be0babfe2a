// Stand-in for gwt-comet's HTTP session listener (net.zschech.gwt.comet.server, not served by Maven Central): makes the
// comet session with the HTTP session when the context says so, and invalidates it with the HTTP session.
package net.zschech.gwt.comet.server;

import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class CometHttpSessionListener implements HttpSessionListener {

    @Override
    public void sessionCreated(HttpSessionEvent event) {
        HttpSession httpSession = event.getSession();
        if ("true".equals(httpSession.getServletContext().getInitParameter(CometServlet.AUTO_CREATE_WITH_HTTP_SESSION)))
            CometServlet.getCometSession(httpSession, true);
    }

    @Override
    public void sessionDestroyed(HttpSessionEvent event) {
        CometSession session = CometServlet.getCometSession(event.getSession(), false);
        if (session != null)
            session.invalidate();
    }
}
