/*
 * Serves proxy paths whose last segment is a media server context token. service decodes the path
 * first. A path that cannot be decoded gets a 404, a redirect token gets an HTTP redirect to its
 * media url, and any other token goes on to the base proxy servlet. resolveUri decodes the same
 * way to give the upstream URI of a proxied request. Both go through decode, which logs and throws
 * MalformedURLException for every bad path.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.MediaServerContext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpURI;

/**
 * /proxy/&lt;kind&gt;/&lt;token&gt;: relays the media url of a token made by the media server context; a redirect token
 * (e.g. /proxy/redirectorproxy/...) is answered by a redirection to the url.
 */
public class ProxyServlet extends BaseProxyServlet {
    private static final Logger log = Logger.getLogger(ProxyServlet.class.getName());

    private final MediaServerContext mediaServerContext;

    public ProxyServlet(String webContextPath, MediaServerContext mediaServerContext) {
        super(webContextPath);
        this.mediaServerContext = mediaServerContext;
    }

    private MediaServerContext.DecodedUrl decode(String path) throws MalformedURLException {
        // The query string is cut off before splitting so that it never becomes part of the token.
        int query = path.indexOf('?');
        if (query != -1)
            path = path.substring(0, query);

        // The path must split into exactly four elements: "/proxy/p/abc" gives "", "proxy", "p",
        // "abc", while "/proxy/p/a/b" gives five and is rejected. The third element is never
        // checked; only the fourth, the token, is decoded.
        String[] elements = path.split("/");
        if (elements.length != 4) {
            String msg = "bad proxy path request: " + path;
            log.warning(msg);
            throw new MalformedURLException(msg);
        }

        // Redirect tokens are accepted here because service answers them before any proxying
        // happens.
        MediaServerContext.DecodedUrl decodedUrl = mediaServerContext.decodeUrl(elements[3], true);
        if (decodedUrl == null) {
            String msg = "error decoding proxy path request: " + path;
            log.warning(msg);
            throw new MalformedURLException(msg);
        }
        return decodedUrl;
    }

    @Override
    protected HttpURI resolveUri(HttpServletRequest request, String scheme, String host, int port, String path) throws MalformedURLException {
        String url = decode(path).getUrl();
        log.info(String.format("proxy request %s => %s", path, url));
        return new HttpURI(url);
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        MediaServerContext.DecodedUrl decodedUrl;
        try {
            // The web context prefix is removed so that the element count matches the four
            // expected; a bad path answers 404 with the exception's message.
            decodedUrl = decode(stripWebContextPath(request.getRequestURI()));
        } catch (MalformedURLException e) {
            ((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }

        // Redirect tokens end here and never reach the base proxy.
        if (decodedUrl.isRedirect()) {
            log.info("redirecting to " + decodedUrl.getUrl());
            ((HttpServletResponse) res).sendRedirect(decodedUrl.getUrl());
            return;
        }

        super.service(req, res);
    }
}
