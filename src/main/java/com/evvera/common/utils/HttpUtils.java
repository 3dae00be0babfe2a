/*
 * Helpers over the Apache HttpClient 4 DefaultHttpClient API, whose deprecated classes explain the
 * suppressed warnings. They build a pooled client, set per-request timeouts, probe a url with HEAD
 * and download it with GET. The HEAD probes share head, which consumes the body and releases the
 * connection before returning, so callers read only the status line and headers. getContentLength
 * lets IOException propagate, while isSeekable and getContentType log it and return false or null.
 */
package com.evvera.common.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class HttpUtils {
    private static final Logger log = Logger.getLogger(HttpUtils.class.getName());

    // a thread-safe client on the JVM's default schemes (http, https with the default trust store)
    public static DefaultHttpClient createHttpClient(HttpParams params) {
        return createHttpClient(SchemeRegistryFactory.createSystemDefault(), params);
    }

    static DefaultHttpClient createHttpClient(SchemeRegistry schemeRegistry, HttpParams params) {
        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemeRegistry);
        // The pool allows 50 connections in all and 10 per route, so an 11th concurrent request to
        // one host waits for a free connection.
        connectionManager.setMaxTotal(50);
        connectionManager.setDefaultMaxPerRoute(10);
        return new DefaultHttpClient(connectionManager, params);
    }

    // connect, connection-request and read timeouts of one request
    public static void setTimeout(HttpRequestBase request, int timeoutMs) {
        // The same timeout goes both into the request's RequestConfig and into its legacy
        // HttpParams.
        request.setConfig(RequestConfig.custom().setConnectTimeout(timeoutMs).setSocketTimeout(timeoutMs).setConnectionRequestTimeout(timeoutMs).build());
        HttpConnectionParams.setConnectionTimeout(request.getParams(), timeoutMs);
        HttpConnectionParams.setSoTimeout(request.getParams(), timeoutMs);
    }

    // the Content-Length that a HEAD of the url answers, null when the answer is not 200 or has none
    public static Long getContentLength(HttpClient client, String url) throws IOException {
        try {
            // 15000 ms is a 15-second limit for the HEAD.
            HttpResponse response = head(client, url, 15000);
            if (response.getStatusLine().getStatusCode() != 200) {
                log.warning(String.format("HEAD %s: %s", url, response.getStatusLine()));
                return null;
            }
            Header header = response.getFirstHeader("Content-Length");
            if (header == null) {
                return null;
            }
            // The header value is trimmed before parsing, so " 1024 " gives 1024; a non-numeric
            // value is caught below and returned as null.
            return Long.parseLong(header.getValue().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // a HEAD of the url, its content consumed and its connection released (status line and headers stay readable)
    private static HttpResponse head(HttpClient client, String url, int timeoutMs) throws IOException {
        HttpHead head = new HttpHead(url);
        setTimeout(head, timeoutMs);
        try {
            HttpResponse response = client.execute(head);
            // Reads and discards any remaining body, ignoring errors, so that the connection can
            // go back to the pool.
            EntityUtils.consumeQuietly(response.getEntity());
            return response;
        } finally {
            // Runs even when execute throws, so a failed HEAD still frees its pooled connection.
            head.releaseConnection();
        }
    }

    // GETs the uri into file; false (and no file) when the answer is not 200
    public static boolean download(HttpClient client, File file, URI uri) throws IOException {
        HttpGet get = new HttpGet(uri);
        try {
            HttpResponse response = client.execute(get);
            HttpEntity entity = response.getEntity();
            // Only 200 counts as success, so a 206 or 304 fails as well; the body is consumed so
            // that the connection can be reused.
            if (response.getStatusLine().getStatusCode() != 200 || entity == null) {
                log.warning(String.format("GET %s: %s", uri, response.getStatusLine()));
                EntityUtils.consumeQuietly(entity);
                return false;
            }
            File parent = file.getParentFile();
            // Missing parent directories are created; if that fails, opening the file below throws
            // IOException.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            // try-with-resources closes both streams even when the copy fails; the copy runs
            // through a 64 KiB buffer.
            try (InputStream in = entity.getContent(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } finally {
            // Releases the pooled connection whatever the outcome.
            get.releaseConnection();
        }
    }

    // true when a HEAD of the url answers 200 with "Accept-Ranges: bytes" (ffmpeg's -seekable)
    public static boolean isSeekable(HttpClient client, String url, int timeoutMs) {
        try {
            HttpResponse response = head(client, url, timeoutMs);
            Header acceptRanges = response.getFirstHeader("Accept-Ranges");
            // The header is checked only on a 200 answer; "bytes" matches case-insensitively after
            // trimming, so "Accept-Ranges: none" gives false.
            return response.getStatusLine().getStatusCode() == 200 && acceptRanges != null && "bytes".equalsIgnoreCase(acceptRanges.getValue().trim());
        } catch (IOException e) {
            log.warning(String.format("HEAD %s: %s", url, e));
            return false;
        }
    }

    // the Content-Type that a HEAD of the url answers, null when there is none or the request fails
    public static String getContentType(HttpClient client, String url, int timeoutMs) {
        try {
            HttpResponse response = head(client, url, timeoutMs);
            Header contentType = response.getFirstHeader("Content-Type");
            // The value is returned raw, parameters included (e.g. "text/html; charset=UTF-8"),
            // and without any check of the status code.
            return contentType == null ? null : contentType.getValue();
        } catch (IOException e) {
            log.warning(String.format("HEAD %s: %s", url, e));
            return null;
        }
    }

    public static String getContentType(HttpClient client, String url) {
        // Uses the same 15-second timeout as getContentLength.
        return getContentType(client, url, 15000);
    }
}
