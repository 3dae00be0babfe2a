// Stand-in for gwt-comet's CometServletResponse (net.zschech.gwt.comet.server, not served by Maven Central): one comet
// request's answer; each message is written as one line of text.
package net.zschech.gwt.comet.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Writes each message as one plain-text line and flushes it; terminate() only sets a flag, whereas
 * gwt-comet's terminate also ends the open response.
 */
public class CometServletResponse {
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private boolean terminated;

    CometServletResponse(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        response.setContentType("text/plain;charset=UTF-8");
        response.setHeader("Cache-Control", "no-cache");
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public HttpSession getSession(boolean create) {
        return request.getSession(create);
    }

    public void write(Serializable message) throws IOException {
        PrintWriter writer = response.getWriter();
        writer.println(message);
        writer.flush();
    }

    public void heartbeat() throws IOException {
        response.getWriter().flush();
    }

    public void terminate() {
        terminated = true;
    }

    public boolean isTerminated() {
        return terminated;
    }
}
