/*
 * Guards the configuration UI: a request passes when the WAN configuration option is on or the
 * client address is not remote, and otherwise gets 403.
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

public class WanConfigurationFilter implements Filter {
    private static final Logger log = Logger.getLogger(WanConfigurationFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        // Options are read on each request, so toggling the setting applies at once.
        Options options = Main.getInstance().getOptions();

        // When the option is on, the address is never checked. When it is off, a remote address
        // falls through to the 403 below and a local one passes.
        if (options.getAllowWANConfigurationUI() || !options.isRemoteIPAddress(request.getRemoteAddr())) {
            filterChain.doFilter(request, response);
            return;
        }

        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "WAN configuration is not allowed");
    }

    @Override
    public void destroy() {
    }
}
