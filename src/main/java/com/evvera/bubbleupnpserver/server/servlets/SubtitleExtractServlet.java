/*
 * Extracts every subtitle stream of a media URL as SRT and sends them in one response. The probe
 * result lists the subtitle streams, and one ffmpeg run writes each stream to its own temporary
 * file. After a successful run, SubtitleWriter packs the files, named by stream index, into the
 * response. The temporary files are deleted in finally whatever the outcome.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.SubtitleWriter;
import com.evvera.upnp.media.MediaProbeInfo;
import com.evvera.upnp.media.ProbeResult;
import com.evvera.upnp.media.UrlDecoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class SubtitleExtractServlet extends HttpServlet {
    private static final Logger    log               = Logger.getLogger(SubtitleExtractServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String b64 = req.getParameter("url");
        if (b64 == null) {
            ServletHelper.sendBadRequest(resp, "missing parameter");
            return;
        }

        String mediaUrl = UrlDecoder.decode(b64);

        List<String> commandLine = new ArrayList<>();
        // -y lets ffmpeg overwrite the temporary files, which createTempFile has already created
        // empty.
        commandLine.addAll(Arrays.asList("ffmpeg", "-y", "-i", mediaUrl));

        ProbeResult probeResult = MediaProbe.getMediaInfo(mediaUrl);
        List<File> files = new ArrayList<>();
        List<String> streamNames = new ArrayList<>();

        try {
            for (MediaProbeInfo subtitleStream : probeResult.getSubtitleStreams()) {
                File temp = File.createTempFile("bubblesubtitle", null);
                files.add(temp);
                streamNames.add(String.valueOf(subtitleStream.streamIndex));

                // Each stream becomes its own output file holding one stream, so -c:0 addresses
                // that stream. For streams 2 and 5 this appends -map 0:2 with the first temp file
                // and -map 0:5 with the second, and streamNames gets "2" and "5" in the same order
                // as files.
                commandLine.addAll(Arrays.asList("-map", String.format(Locale.ROOT, "0:%d", subtitleStream.streamIndex), "-c:0",
                        "srt", "-f", "srt", temp.getPath()));

            }
            log.info("extracting subtitles from: " + mediaUrl);

            if (MediaProbe.transcode(commandLine, resp.getOutputStream())) {
                resp.setContentType("application/octet-stream");
                resp.setContentLength(-1);
                resp.setHeader("Connection", "close");
                SubtitleWriter.write(resp.getOutputStream(), files, streamNames);
            } else {
                ServletHelper.sendError(resp, "ffmpeg failed");
            }

        } finally {
            for (File file : files) {
                FileUtils.deleteQuietly(file);
            }
        }
    }
}
