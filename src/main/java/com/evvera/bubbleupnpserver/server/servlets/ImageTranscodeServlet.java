/*
 * Turns an image token into a scaled jpeg served from the cache directory. doGet checks the token
 * and the size and quality parameters, derives a cache file name from all four, calls scale only
 * when that file is missing, then forwards the request to /cache/ with the file's name. scale
 * fetches the source url, shrinks it to the box and writes the jpeg through a temporary file.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.MediaServerContext;
import com.evvera.common.utils.ParseUtils;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /stream/imagetrans/&lt;token&gt;?w=&amp;h=[&amp;q=]: the image of the token scaled down to fit w x h (aspect kept,
 * either may be missing) as a jpeg of quality q (1-100, default 85), written to the cache directory once and
 * served from /stream/cache.
 */
public class ImageTranscodeServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(ImageTranscodeServlet.class.getName());

    private final MediaServerContext mediaServerContext;
    private final File cacheDir;

    public ImageTranscodeServlet(MediaServerContext mediaServerContext, File cacheDir) {
        this.mediaServerContext = mediaServerContext;
        this.cacheDir = cacheDir;
    }

    // scaling needs java.awt and a jpeg writer (not on Android)
    public static boolean isSupported() {
        try {
            // Any failure, including a missing AWT class raised as an Error, is caught and
            // reported as unsupported.
            Class.forName("java.awt.image.BufferedImage");
            return ImageIO.getImageWritersByFormatName("jpeg").hasNext();
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The token is the path info without its leading slash.
        String token = request.getPathInfo() == null ? null : request.getPathInfo().substring(1);
        MediaServerContext.DecodedUrl decodedUrl = token == null ? null : mediaServerContext.decodeUrl(token, false);
        Integer w = ParseUtils.parseInteger(request.getParameter("w"));
        Integer h = ParseUtils.parseInteger(request.getParameter("h"));
        Integer q = ParseUtils.parseInteger(request.getParameter("q"));
        // Either size suffices; for example w=200 with no h is valid, while w=0, h=-5 or q=101 is
        // a bad request.
        if (decodedUrl == null || !ParseUtils.isHttpUrl(decodedUrl.getUrl()) || (w == null && h == null) || (w != null && w <= 0) || (h != null && h <= 0) || (q != null && (q < 1 || q > 100))) {
            ServletHelper.sendBadRequest(response, "bad image transcode request: " + request.getRequestURI() + "?" + request.getQueryString());
            return;
        }

        // Missing values print as "null", so w=200 with no h or q keys on "token_200_null_null",
        // and an explicit q=85 gets a separate file with the same content.
        File cacheFile = new File(cacheDir, ParseUtils.toCacheKey(String.format("%s_%s_%s_%s", token, w, h, q)) + ".jpg");
        if (!cacheFile.exists()) {
            try {
                scale(decodedUrl.getUrl(), w, h, q == null ? 85 : q, cacheFile);
            } catch (IOException e) {
                ServletHelper.sendError(response, "cannot transcode image " + decodedUrl.getUrl() + ": " + e);
                return;
            }
        } else {
            log.info("serving cached image: " + cacheFile);
        }

        // The forward goes through this servlet context, so the cached file is served at /cache/
        // with the content type set just before.
        RequestDispatcher dispatcher = getServletContext().getRequestDispatcher("/cache/" + cacheFile.getName());
        response.setContentType("image/jpeg");
        dispatcher.forward(request, response);
    }

    static void scale(String url, Integer w, Integer h, int quality, File target) throws IOException {
        BufferedImage src;
        try (InputStream in = new URL(url).openStream()) {
            src = ImageIO.read(in);
        }
        if (src == null)
            throw new IOException("not a readable image");

        // The ratio starts at 1 so an image is only shrunk, never enlarged: 1600x1200 with w=400
        // and h=400 gives min(1, 0.25, 0.333) = 0.25 and 400x300.
        double ratio = 1;
        if (w != null)
            ratio = Math.min(ratio, (double) w / src.getWidth());
        if (h != null)
            ratio = Math.min(ratio, (double) h / src.getHeight());
        // At least one pixel per side: 1000x2 with w=100 gives 100x0.2, rounded to 0 and raised to
        // 1.
        int width = Math.max(1, (int) Math.round(src.getWidth() * ratio));
        int height = Math.max(1, (int) Math.round(src.getHeight() * ratio));

        // An RGB image without alpha, since jpeg stores none.
        BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, width, height, null);
        g.dispose();

        // The jpeg is written to a .tmp file and renamed, so the exists check in doGet sees the
        // cache file only once it is complete.
        File temp = new File(target.getPath() + ".tmp");
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        // isSupported has checked that a jpeg writer exists; without one next throws.
        ImageWriter writer = writers.next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(temp)) {
            writer.setOutput(out);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Quality 85 becomes a compression quality of 0.85.
            param.setCompressionQuality(quality / 100f);
            writer.write(null, new IIOImage(dst, null, null), param);
        } finally {
            writer.dispose();
        }
        if (!temp.renameTo(target))
            throw new IOException("cannot write " + target);
        log.info(String.format("scaled %s (%dx%d) to %dx%d: %s", url, src.getWidth(), src.getHeight(), width, height, target));
    }
}
