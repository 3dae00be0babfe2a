/*
 * Logs each request as one message: the client address, the method and the URI with its query
 * string, then one indented line per header. It then passes the request on down the filter chain
 * unchanged.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

// logs each stream or proxy request with its headers (option -enableStreamProxyRequestLog)
public class StreamProxyRequestLogFilter implements Filter {
    private static final Logger log = Logger.getLogger(StreamProxyRequestLogFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        StringBuilder sb = new StringBuilder();
        sb.append(request.getRemoteAddr()).append(": ").append(request.getMethod()).append(' ').append(request.getRequestURI());
        // getRequestURI leaves out the query, so the query is appended when present.
        if (request.getQueryString() != null)
            sb.append('?').append(request.getQueryString());
        Enumeration<?> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            // getHeader gives only the first value of a repeated header.
            String name = (String) names.nextElement();
            sb.append("\n  ").append(name).append(": ").append(request.getHeader(name));
        }
        log.info(sb.toString());
        // Always called after logging; without it the request would never reach the servlet.
        chain.doFilter(req, res);
    }

    @Override
    public void destroy() {
    }
}
