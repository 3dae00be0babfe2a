/*
 * Runs ffmpeg on the media url of a token and streams ffmpeg's output as the response body. doGet
 * first checks the server option that disables transcoding (412) and decodes the url parameter. It
 * then builds the ffmpeg argument list from the request parameters and sets the content type.
 * Finally it either stops for a HEAD or runs the transcode while ServletHelper counts it as
 * active. HEAD takes the same path so that its headers match those of a GET.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.common.utils.MediaServerContext;
import com.evvera.common.utils.ParseUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /chromecast/transcode?url=&lt;token&gt;: transcodes a media url (a media server context token) to what a cast device
 * plays. audio=1: mp3. Otherwise matroska with H.264 video (vcopy=1 copies the video) and AAC audio (ac3=1 passes
 * the audio through). ss=&lt;seconds&gt; starts at that position.
 */
public class TranscodeServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(TranscodeServlet.class.getName());

    private final MediaServerContext mediaServerContext;

    public TranscodeServlet(MediaServerContext mediaServerContext) {
        this.mediaServerContext = mediaServerContext;
    }

    @Override
    protected void doHead(HttpServletRequest request, HttpServletResponse response) throws IOException {
        doGet(request, response);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Options options = Main.getInstance().getOptions();
        if (options.getDisableAudioVideoTranscoding()) {
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Transcoding disabled by server");
            return;
        }

        String token = request.getParameter("url");
        // A missing parameter and a redirect token both give null here, so either one answers 400,
        // as does a url that fails the HTTP check.
        MediaServerContext.DecodedUrl decodedUrl = token == null ? null : mediaServerContext.decodeUrl(token, false);
        if (decodedUrl == null || !ParseUtils.isHttpUrl(decodedUrl.getUrl())) {
            ServletHelper.sendBadRequest(response, "missing or bad url parameter");
            return;
        }
        String url = decodedUrl.getUrl();

        List<String> cmd = new ArrayList<>();
        cmd.add("ffmpeg");
        String ss = request.getParameter("ss");
        // Placing -ss before -i makes ffmpeg seek in the input; the value is passed as given, so
        // ss=90 starts 90 seconds in.
        if (ss != null)
            cmd.addAll(Arrays.asList("-ss", ss));
        cmd.addAll(Arrays.asList("-i", url));

        if ("1".equals(request.getParameter("audio"))) {
            // 320000 bits/s is 320 kb/s MP3, with the video dropped; "-" sends ffmpeg's output to
            // stdout, which becomes the response body.
            cmd.addAll(Arrays.asList("-vn", "-acodec", "libmp3lame", "-ab", "320000", "-f", "mp3", "-"));
            response.setContentType("audio/mpeg");
        } else {
            if ("1".equals(request.getParameter("vcopy")))
                cmd.addAll(Arrays.asList("-vcodec", "copy"));
            else
                cmd.addAll(Arrays.asList("-vcodec", "libx264", "-preset", options.getX264Preset(), "-pix_fmt", "yuv420p"));
            // The AAC audio is stereo at 192 kb/s unless ac3=1 copies the source audio.
            if ("1".equals(request.getParameter("ac3")))
                cmd.addAll(Arrays.asList("-acodec", "copy"));
            else
                cmd.addAll(Arrays.asList("-acodec", "aac", "-ac", "2", "-ab", "192000"));
            // -sn drops subtitles, and the matroska output goes to stdout.
            cmd.addAll(Arrays.asList("-sn", "-f", "matroska", "-"));
            response.setContentType("video/x-matroska");
        }

        // A HEAD request stops here with the content type set and no ffmpeg run.
        if ("HEAD".equals(request.getMethod())) {
            response.flushBuffer();
            return;
        }

        log.info("cast transcode of " + url);
        try {
            // enter and exit sit in try/finally so that the count goes back down even when the
            // transcode throws.
            ServletHelper.enter();
            // Once output has started, the response is committed and its status can no longer
            // change, so a failure at that point sends no error.
            if (!MediaProbe.transcode(cmd, response.getOutputStream()) && !response.isCommitted())
                ServletHelper.sendError(response, "ffmpeg failed");
        } finally {
            ServletHelper.exit();
        }
    }
}
