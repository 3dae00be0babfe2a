/*
 * Lets a request through only when its User-Agent header contains the substring given at
 * construction. Any other request gets 403.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserAgentFilter implements Filter {
    private static final Logger log = Logger.getLogger(UserAgentFilter.class.getName());

    /**
     * This is matched as a substring, not as the whole header.
     */
    String userAgent;

    /**
     * The value comes from this constructor, so init ignores its FilterConfig.
     */
    public UserAgentFilter(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException {
        String requestUserAgent = ((HttpServletRequest) request).getHeader("User-Agent");

        // With "Foo" configured, "Foo/2.1 (Linux)" passes, while "Bar/1.0" or a missing header is
        // refused.
        if (requestUserAgent == null || !requestUserAgent.contains(userAgent)) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "Remote access is not allowed");
            return;
        }

        filterChain.doFilter(request, response);
    }

    @Override
    public void destroy() {
    }
}
