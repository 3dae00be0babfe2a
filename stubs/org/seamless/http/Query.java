// Stand-in for seamless-util's org.seamless.http.Query (not served by Maven Central): the parameters of
// a URL query string, URL-decoded (UTF-8).
package org.seamless.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    protected final Map<String, List<String>> parameters = new LinkedHashMap<>();

    // "a=1&b=2&a=3"; null or empty: no parameter
    public Query(String qs) {
        if (qs == null || qs.length() == 0) {
            return;
        }
        for (String pair : qs.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            parameters.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    // the first value of the parameter, null when it is absent
    public String get(String name) {
        List<String> values = parameters.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
