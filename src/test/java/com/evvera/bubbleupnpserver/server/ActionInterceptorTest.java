/*
 * Checks how ActionInterceptor rewrites each res URL of a DIDL-Lite result. rewrite builds Options
 * for the given context path, wraps its "class url" arguments in a DIDL-Lite document, passes it
 * through ActionInterceptor and reads back the first res URI of each item. stream builds the URL
 * the test expects for a segment and source URL, using the same DefaultMediaServerContext token
 * encoding as the interceptor. The rules test compares both arrays element by element, so the
 * order of items and URLs matters.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertArrayEquals;

import com.evvera.common.utils.DefaultMediaServerContext;
import com.evvera.upnp.utils.didl.DIDLLite;

import java.nio.file.Files;

import org.junit.Test;
import org.kohsuke.args4j.CmdLineParser;

// the /stream URLs in Browse/Search results of a proxied server
public class ActionInterceptorTest {
    /**
     * One shared context, so the tokens encoded by stream() match those the interceptor writes
     * with it.
     */
    static final DefaultMediaServerContext CONTEXT = new DefaultMediaServerContext();

    // items "class url": the resource URLs of the result
    static String[] rewrite(String contextPath, String... items) throws Exception {
        // Each call loads Options from a new temporary directory, so the settings of one call
        // never reach the next.
        Options options = Options.load(Files.createTempDirectory("rewrite").toString());
        new CmdLineParser(options).parseArgument("-webContextPath", contextPath, "-httpPort", "58123");
        options.commit();
        options.setDiscoveredLANIPAddress("10.88.5.2");
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/"
                + "elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i].split(" ");
            // Image classes get an image/jpeg content format and all others "*"; the URL goes in
            // unescaped, so a test argument has to carry its own XML escapes, as "&amp;" does.
            didl.append("<item id=\"" + i + "\" parentID=\"0\" restricted=\"1\"><dc:title>T</dc:title><upnp:class>object.item." + item[0]
                    + "</upnp:class><res protocolInfo=\"http-get:*:" + (item[0].startsWith("image") ? "image/jpeg" : "*") + ":*\">" + item[1] + "</res></item>");
        }
        String result = new ActionInterceptor(CONTEXT, options).rewrite(didl + "</DIDL-Lite>");
        String[] urls = new String[items.length];
        for (int i = 0; i < urls.length; i++)
            urls[i] = DIDLLite.create(result).getItems().get(i).getResources().get(0).getURI();
        return urls;
    }

    static String stream(String segment, String url) {
        return "http://10.88.5.2:58123/stream/" + segment + "/p" + CONTEXT.encodeToken(url);
    }

    @Test
    public void rules() throws Exception {
        // by class; a URL that starts another; a URL twice; not http
        assertArrayEquals(new String[]{stream("audio", "http://h:9/m/1"), stream("video", "https://h:9/v?a=1&b"), stream("image", "http://h:9/i"),
                stream("proxy", "http://h:9/t"), stream("audio", "http://h:9/m/12"), stream("audio", "http://h:9/m/1"), "rtsp://h/live"},
                rewrite("/", "audioItem.musicTrack http://h:9/m/1", "videoItem https://h:9/v?a=1&amp;b", "imageItem.photo http://h:9/i",
                        "textItem http://h:9/t", "audioItem http://h:9/m/12", "audioItem http://h:9/m/1", "audioItem rtsp://h/live"));
        // A context path of "ctx", given without a slash, puts /ctx in front of /stream/ in the
        // rewritten URL.
        assertArrayEquals(new String[]{stream("audio", "http://h/a").replace("/stream/", "/ctx/stream/")}, rewrite("ctx", "audioItem http://h/a"));
        // escaped otherwise than escapeXml does; white space around the URL
        assertArrayEquals(new String[]{stream("audio", "http://h/it's"), stream("audio", "http://h/s")},
                rewrite("/", "audioItem http://h/it's", "audioItem \n\thttp://h/s\n"));
    }
}
