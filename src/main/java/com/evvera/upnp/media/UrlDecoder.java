package com.evvera.upnp.media;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

// media urls passed as a request parameter: base64 (url-safe or standard alphabet, padding optional) of the UTF-8 url
public class UrlDecoder {

    public static String decode(String b64) {
        String s = b64.trim().replace('-', '+').replace('_', '/');
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
