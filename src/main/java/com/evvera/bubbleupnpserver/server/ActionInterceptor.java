package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.servlets.TranscodingStreamServlet;
import com.evvera.common.utils.MediaServerContext;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.Resource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.fourthline.cling.bridge.link.proxy.ProxyActionInterceptor;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;

/**
 * Rewrites the DIDL "Result" of a media server's Browse or Search, run through its proxy device: each
 * resource URL becomes a URL of this server's /stream path for that URL.
 */
public class ActionInterceptor implements ProxyActionInterceptor {
    private static final Logger log = Logger.getLogger(ActionInterceptor.class.getName());

    private final MediaServerContext urlBuilder;
    private final Options options;

    public ActionInterceptor(MediaServerContext urlBuilder, Options options) {
        this.urlBuilder = urlBuilder;
        this.options = options;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void afterExecute(ActionInvocation invocation) {
        ActionArgumentValue result = invocation.getOutput("Result");
        if (result == null || result.getValue() == null) {
            return;
        }
        String didl = result.getValue().toString();
        String rewritten = rewrite(didl);
        if (rewritten != null) {
            invocation.setOutput("Result", rewritten);
        }
    }

    // the DIDL with its http resource URLs made stream URLs of this server; null when it does not parse
    String rewrite(String didl) {
        DIDLLite didlLite;
        try {
            didlLite = DIDLLite.create(didl);
        } catch (Exception e) {
            log.warning("cannot parse DIDL of result: " + e);
            return null;
        }

        Map<String, String> urls = new LinkedHashMap<>();
        for (DIDLItem item : didlLite.getItems()) {
            for (Resource resource : item.getResources()) {
                String uri = resource.getURI();
                if (uri == null || !(uri.startsWith("http://") || uri.startsWith("https://")) || urls.containsKey(uri)) {
                    continue;
                }
                String path = String.format("%s/%s", options.makeContextPath("/stream"), TranscodingStreamServlet.getStreamPathSegment(item.getUpnpClassId()));
                urls.put(uri, urlBuilder.buildUrl(options.getLANIPAddress(), options.getHttpPort(), path, uri, null, false));
            }
        }
        // only whole element texts: a URL may start another one (".../1" and ".../12"); a text is compared
        // unescaped and trimmed, as Resource reads it, since servers escape and space it in their own ways
        Matcher text = Pattern.compile(">([^<>]+)<").matcher(didl);
        StringBuffer rewritten = new StringBuffer();
        while (text.find()) {
            String url = urls.get(StringEscapeUtils.unescapeXml(text.group(1)).trim());
            text.appendReplacement(rewritten, Matcher.quoteReplacement(url == null ? text.group() : ">" + StringEscapeUtils.escapeXml(url) + "<"));
        }
        return text.appendTail(rewritten).toString();
    }
}
