/*
 * Proxies /proxy/gmusic requests: resolveUri decodes the second path segment into the target url,
 * and customizeExchange decodes the first into an Authorization header on the outgoing request.
 * Both reparse the path, so a malformed path fails the url mapping with 404 and only logs a
 * warning in the header step.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.MediaServerContext;

import java.net.MalformedURLException;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpURI;

/**
 * /proxy/gmusic/&lt;encoded auth token&gt;/&lt;media token&gt;: relays the media url of the media token, sending the auth
 * token that the renderer's url carried (RendererStreamHandler puts it in the path).
 */
public class GmusicServlet extends BaseProxyServlet {
    private static final Logger log = Logger.getLogger(GmusicServlet.class.getName());
    private static final String SEGMENT = "gmusic";

    private final MediaServerContext mediaServerContext;

    public GmusicServlet(MediaServerContext mediaServerContext) {
        // No context path is stripped, so the whole request uri reaches resolveUri and segments
        // searches it for the segment.
        super(null);
        this.mediaServerContext = mediaServerContext;
    }

    public static boolean isGmusicPath(String path) {
        return path != null && path.contains("/proxy/" + SEGMENT + "/");
    }

    // the two segments after "gmusic": the encoded auth token and the media token
    private String[] segments(String path) throws MalformedURLException {
        int query = path.indexOf('?');
        if (query != -1)
            path = path.substring(0, query);
        int start = path.indexOf("/" + SEGMENT + "/");
        // For /proxy/gmusic/abc/def?x=1 the query is cut, the text after "/gmusic/" is "abc/def",
        // and the split gives abc and def; split drops trailing empty strings, so "abc/def/" also
        // gives two.
        String[] elements = start == -1 ? new String[0] : path.substring(start + SEGMENT.length() + 2).split("/");
        if (elements.length != 2) {
            String msg = "bad gmusic path request: " + path;
            log.warning(msg);
            throw new MalformedURLException(msg);
        }
        return elements;
    }

    @Override
    protected HttpURI resolveUri(HttpServletRequest request, String scheme, String host, int port, String path) throws MalformedURLException {
        // A media token that does not decode makes the parent servlet answer 404.
        MediaServerContext.DecodedUrl decodedUrl = mediaServerContext.decodeUrl(segments(path)[1], false);
        if (decodedUrl == null) {
            String msg = "error decoding gmusic path request: " + path;
            log.warning(msg);
            throw new MalformedURLException(msg);
        }
        log.info(String.format("gmusic request %s => %s", path, decodedUrl.getUrl()));
        return new HttpURI(decodedUrl.getUrl());
    }

    @Override
    protected void customizeExchange(HttpExchange exchange, HttpServletRequest request) {
        try {
            // getRequestURI carries no query string; if the token cannot be decoded the request is
            // still sent, without the header.
            String authToken = mediaServerContext.decodeToken(segments(request.getRequestURI())[0]);
            exchange.setRequestHeader("Authorization", "GoogleLogin auth=" + authToken);
        } catch (MalformedURLException | IllegalArgumentException e) {
            log.warning("gmusic: no auth token: " + e);
        }
    }
}
