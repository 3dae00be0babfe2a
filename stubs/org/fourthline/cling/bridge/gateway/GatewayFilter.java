// Stand-in for the UPnP bridge's gateway filter (org.fourthline.cling.bridge.gateway, not served): lets a client that
// can only GET or POST ask for another method with a "_method" parameter or an X-HTTP-Method-Override header.
package org.fourthline.cling.bridge.gateway;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class GatewayFilter implements Filter {

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        String override = request.getHeader("X-HTTP-Method-Override");
        if (override == null && request.getQueryString() != null && request.getQueryString().contains("_method="))
            override = request.getParameter("_method");

        if (override == null) {
            chain.doFilter(req, res);
            return;
        }

        final String method = override.toUpperCase(Locale.ROOT);
        chain.doFilter(new HttpServletRequestWrapper(request) {
            @Override
            public String getMethod() {
                return method;
            }
        }, res);
    }

    @Override
    public void destroy() {
    }
}
