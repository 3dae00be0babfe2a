/*
 * Encodes a media url into a path token and back. buildUrl puts the kind letter before
 * encodeToken's output and appends the extension. decodeUrl splits off the extension, checks the
 * kind and decodes the rest.
 */
package com.evvera.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.logging.Logger;

// tokens: 'p' (proxied) or 'r' (redirect) followed by the url-safe base64 of the UTF-8 url, then an optional .extension
public class DefaultMediaServerContext implements MediaServerContext {
    private static final Logger log = Logger.getLogger(DefaultMediaServerContext.class.getName());

    @Override
    public String buildUrl(String host, int port, String path, String url, String extension, boolean redirect) {
        StringBuilder token = new StringBuilder(redirect ? "r" : "p").append(encodeToken(url));
        if (extension != null)
            token.append('.').append(extension);
        return String.format(Locale.ROOT, "http://%s:%d%s/%s", host, port, path, token);
    }

    @Override
    public DecodedUrl decodeUrl(String token, boolean allowRedirect) {
        // A token needs the kind letter plus at least one more character.
        if (token == null || token.length() < 2)
            return null;

        String extension = null;
        // The url-safe base64 alphabet has no dot, so the first dot starts the extension:
        // "pYWI.mp3" gives extension "mp3", kind 'p' and url "ab".
        int dot = token.indexOf('.');
        if (dot != -1) {
            extension = token.substring(dot + 1);
            token = token.substring(0, dot);
        }

        char kind = token.charAt(0);
        // 'p' always passes, while 'r' passes only when allowRedirect is set, so callers that
        // refuse redirects get null.
        if (kind != 'p' && (kind != 'r' || !allowRedirect))
            return null;

        try {
            return new DecodedUrl(decodeToken(token.substring(1)), extension, kind == 'r');
        } catch (IllegalArgumentException e) {
            log.warning("cannot decode url token: " + token + ": " + e);
            return null;
        }
    }

    @Override
    public String encodeToken(String value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String decodeToken(String token) {
        return new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
    }
}
