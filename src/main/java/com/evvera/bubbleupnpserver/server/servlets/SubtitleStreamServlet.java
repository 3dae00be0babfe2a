/*
 * Streams one subtitle stream of a media URL to the client as SRT, converted on the fly by ffmpeg.
 * The decoded URL must pass the http URL check, and the index picks the input stream, so index 3
 * maps 0:3. Output "-" sends the SRT to ffmpeg's standard output, which transcode copies into the
 * response.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.ParseUtils;
import com.evvera.upnp.media.UrlDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SubtitleStreamServlet extends HttpServlet {
    private static final Logger    log               = Logger.getLogger(SubtitleStreamServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String b64 = req.getParameter("url");
        // When parseInteger gives null, the request is rejected below just like a missing url.
        final Integer index = ParseUtils.parseInteger(req.getParameter("index"));

        if (b64 == null || index == null) {
            ServletHelper.sendBadRequest(resp, "missing parameter");
            return;
        }

        String mediaUrl = UrlDecoder.decode(b64);
        if (!ParseUtils.isHttpUrl(mediaUrl)) {
            ServletHelper.sendBadRequest(resp, "bad url");
            return;
        }

        List<String> commandLine = new ArrayList<>();
        commandLine.addAll(Arrays.asList("ffmpeg", "-i", mediaUrl, "-map", String.format(Locale.ROOT, "0:%d", index), "-c:0",
                "srt", "-f", "srt", "-"));

        log.info("extracting subtitles from: " + mediaUrl);
        MediaProbe.transcode(commandLine, resp.getOutputStream());
    }
}
