/*
 * Rejects requests that come from a remote address with 403 unless the options allow WAN
 * connections. Local requests, and remote ones when WAN is allowed, continue down the chain.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class RemoteAccessFilter implements Filter {
    private static final Logger log = Logger.getLogger(RemoteAccessFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Options are read on each request, so changing the WAN setting takes effect on the next
        // request.
        Options options = Main.getInstance().getOptions();

        // Blocks only when both hold: the address is remote and WAN connections are off.
        if (options.isRemoteIPAddress(request.getRemoteAddr()) && !options.getAllowWANConnections()) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "Remote access is not allowed");
            // Returning skips the chain, so no servlet writes after the error response.
            return;
        }

        filterChain.doFilter(request, response);
    }

    @Override
    public void destroy() {

    }
}
