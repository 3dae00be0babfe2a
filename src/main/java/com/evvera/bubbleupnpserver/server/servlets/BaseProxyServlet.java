/*
 * Relays an incoming HTTP request to a url picked by subclasses. service maps the request path to
 * a target url, copies the method, version and forwardable headers onto a Jetty client exchange,
 * suspends the servlet request and sends the exchange. The exchange's callbacks then write the
 * remote status, headers and body to the suspended response and complete its continuation.
 * Subclasses change the target through resolveUri, the exchange through createExchange and
 * customizeExchange, and the copied response header values through filterResponseHeaderValue.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.http.HttpHeaderValues;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpSchemes;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.servlets.ProxyServlet;

/**
 * Jetty 7's proxy servlet with two hooks: {@link #resolveUri} maps the request path (the web context path taken off)
 * to the url to fetch, and {@link #createExchange} makes the client exchange that relays the answer.
 */
public class BaseProxyServlet extends ProxyServlet {
    private static final Logger log = Logger.getLogger(BaseProxyServlet.class.getName());

    protected final String webContextPath;

    public BaseProxyServlet(String webContextPath) {
        this.webContextPath = webContextPath;
    }

    // the url that a request path (web context path removed, query string kept) stands for
    protected HttpURI resolveUri(HttpServletRequest request, String scheme, String host, int port, String path) throws MalformedURLException {
        // The default hands the request's own scheme, server name and port, with the stripped
        // path, to the parent servlet's four-argument form.
        return super.proxyHttpURI(scheme, host, port, path);
    }

    // the request uri without the web context path (e.g. /stream/audio/...)
    protected String stripWebContextPath(String uri) {
        // With context /bubble, /bubble/stream/a becomes /stream/a; with /bubble/ the cut stops
        // one character earlier so the leading slash stays. A null or root context leaves the uri
        // as it is.
        if (webContextPath != null && webContextPath.length() > 1 && uri.startsWith(webContextPath))
            return uri.substring(webContextPath.endsWith("/") ? webContextPath.length() - 1 : webContextPath.length());
        return uri;
    }

    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String uri) throws MalformedURLException {
        // Every proxied request reaches resolveUri through here, with its query string still on
        // the path.
        return resolveUri(request, request.getScheme(), request.getServerName(), request.getServerPort(), stripWebContextPath(uri));
    }

    protected HttpExchange createExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        return new BaseProxyExchange(request, response, continuation);
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        final HttpServletRequest request = (HttpServletRequest) req;
        final HttpServletResponse response = (HttpServletResponse) res;

        // CONNECT tunnels go to the parent servlet and never reach the url mapping.
        if ("CONNECT".equalsIgnoreCase(request.getMethod())) {
            handleConnect(request, response);
            return;
        }

        final InputStream in = request.getInputStream();
        final Continuation continuation = ContinuationSupport.getContinuation(request);

        // A further dispatch of a request this servlet has already suspended is not proxied again;
        // it is answered with 504.
        if (!continuation.isInitial()) {
            response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
            return;
        }

        String uri = request.getRequestURI();
        if (request.getQueryString() != null)
            uri += "?" + request.getQueryString();

        HttpURI url;
        try {
            url = proxyHttpURI(request, uri);
        } catch (MalformedURLException e) {
            // A path the subclass cannot map ends as 404 carrying the exception message, and a
            // null url as 403; in both cases no exchange is made.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
            return;
        }
        if (url == null) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        HttpExchange exchange = createExchange(request, response, continuation);

        // Only the scheme https selects TLS; any other scheme is sent as plain HTTP.
        exchange.setScheme(HttpSchemes.HTTPS.equals(url.getScheme()) ? HttpSchemes.HTTPS_BUFFER : HttpSchemes.HTTP_BUFFER);
        exchange.setMethod(request.getMethod());
        exchange.setURL(url.toString());
        exchange.setVersion(request.getProtocol());

        // The Connection value is kept only when it mentions keep-alive or close, and then every
        // header whose lowercase name occurs in it is dropped; for "keep-alive, X-Foo" the header
        // X-Foo is not forwarded.
        String connectionHdr = request.getHeader("Connection");
        if (connectionHdr != null) {
            connectionHdr = connectionHdr.toLowerCase(Locale.ENGLISH);
            if (!connectionHdr.contains("keep-alive") && !connectionHdr.contains("close"))
                connectionHdr = null;
        }

        // A configured host header replaces the client's Host, which the loop below never copies.
        if (_hostHeader != null)
            exchange.setRequestHeader("Host", _hostHeader);

        boolean xForwardedFor = false;
        boolean hasContent = false;
        Enumeration<?> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String hdr = (String) names.nextElement();
            String lhdr = hdr.toLowerCase(Locale.ENGLISH);

            // The chunked test comes before the skip so a chunked body still counts as content
            // even when the header itself is not forwarded.
            if ("transfer-encoding".equals(lhdr) && request.getHeader(hdr).contains("chunk"))
                hasContent = true;
            // the host of the media, not ours
            if (_DontProxyHeaders.contains(lhdr) || "host".equals(lhdr))
                continue;
            if (connectionHdr != null && connectionHdr.contains(lhdr))
                continue;

            if ("content-type".equals(lhdr)) {
                hasContent = true;
            } else if ("content-length".equals(lhdr)) {
                // The length is written once from the parsed value and the loop continues, so the
                // client's own header values are not added a second time.
                long contentLength = request.getContentLength();
                exchange.setRequestHeader(HttpHeaders.CONTENT_LENGTH, Long.toString(contentLength));
                if (contentLength > 0)
                    hasContent = true;
                continue;
            } else if ("x-forwarded-for".equals(lhdr)) {
                xForwardedFor = true;
            }

            Enumeration<?> values = request.getHeaders(hdr);
            while (values.hasMoreElements()) {
                String val = (String) values.nextElement();
                if (val != null)
                    exchange.addRequestHeader(hdr, val);
            }
        }

        exchange.setRequestHeader("Via", "1.1 (jetty)");
        // The X-Forwarded headers are added only when the client sent no X-Forwarded-For of its
        // own.
        if (!xForwardedFor) {
            exchange.addRequestHeader("X-Forwarded-For", request.getRemoteAddr());
            exchange.addRequestHeader("X-Forwarded-Proto", request.getScheme());
            exchange.addRequestHeader("X-Forwarded-Host", request.getHeader("Host"));
            exchange.addRequestHeader("X-Forwarded-Server", request.getLocalName());
        }

        // Without a content type, chunked encoding or a positive length the exchange is sent with
        // no body.
        if (hasContent)
            exchange.setRequestContentSource(in);

        customizeExchange(exchange, request);

        // The larger of the client and exchange timeouts, plus one second, so with 30000 ms the
        // continuation waits 31000 ms; zero means the continuation never times out.
        long timeout = Math.max(_client.getTimeout(), exchange.getTimeout());
        continuation.setTimeout(timeout == 0 ? 0 : timeout + 1000);
        customizeContinuation(continuation);
        // The request is suspended before the exchange is sent, so its callbacks always find a
        // suspended continuation to complete.
        continuation.suspend(response);

        log.fine("proxying " + uri + " => " + url);
        _client.send(exchange);
    }

    // throws a checked exception from a callback whose override declares none
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is erased at runtime, so the original checked exception is thrown unchanged;
        // callers write "throw rethrow(e)" only so the compiler sees the branch end.
        throw (T) t;
    }

    /**
     * Relays the remote answer (status, headers, content) to the servlet response and completes the continuation.
     */
    protected class BaseProxyExchange extends HttpExchange {
        protected final HttpServletRequest request;
        protected final HttpServletResponse response;
        protected final Continuation continuation;
        private OutputStream out;

        public BaseProxyExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            this.request = request;
            this.response = response;
            this.continuation = continuation;
        }

        @Override
        protected void onResponseStatus(Buffer version, int status, Buffer reason) {
            // The remote reason phrase is passed on when present, otherwise the container's
            // default for the status.
            if (reason != null && reason.length() > 0)
                response.setStatus(status, reason.toString());
            else
                response.setStatus(status);
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) {
            String nameString = name.toString();
            String s = nameString.toLowerCase(Locale.ENGLISH);
            // Headers in the parent's non-forwarded set are dropped, except "Connection: close"; a
            // value that the filter turns into null or blank is dropped as well.
            if (!_DontProxyHeaders.contains(s) || (HttpHeaders.CONNECTION_BUFFER.equals(name) && HttpHeaderValues.CLOSE_BUFFER.equals(value))) {
                String filtered = filterResponseHeaderValue(nameString, value.toString(), request);
                if (filtered != null && filtered.trim().length() > 0)
                    response.addHeader(nameString, filtered);
            }
        }

        @Override
        protected void onResponseContent(Buffer content) {
            try {
                // The output stream is fetched on the first body chunk only, so a response without
                // content never opens it.
                if (out == null)
                    out = response.getOutputStream();
                content.writeTo(out);
            } catch (IOException e) {
                throw BaseProxyServlet.<RuntimeException>rethrow(e);
            }
        }

        @Override
        protected void onResponseComplete() {
            // Completing the continuation ends the suspended request and sends the response to the
            // client.
            continuation.complete();
        }

        @Override
        protected void onConnectionFailed(Throwable ex) {
            handleOnConnectionFailed(ex, request, response);
            // The continuation is completed only once it has left its initial dispatch.
            if (!continuation.isInitial())
                continuation.complete();
        }

        @Override
        protected void onException(Throwable ex) {
            // An EofException is logged at fine level and ignored: the error handler is not called
            // and the continuation is not completed here.
            if (ex instanceof EofException) {
                log.fine("client closed the stream: " + ex);
                return;
            }
            handleOnException(ex, request, response);
            if (!continuation.isInitial())
                continuation.complete();
        }

        @Override
        protected void onExpire() {
            // The parent writes its timeout answer first, then the continuation is completed.
            handleOnExpire(request, response);
            continuation.complete();
        }
    }
}
