/*
 * Runs MediaHttpServer against real media. setUp skips the class when ffprobe cannot be started,
 * makes audio, video with two subtitle tracks and a JPEG with ffmpeg, and serves them from a JDK
 * HttpServer on a free loopback port. It then sets login, port 0, a loopback LAN address and
 * ffmpeg capabilities on Options by reflection, installs Main's statics and starts the server on
 * another free port. stream builds a /stream URL for a media file from the shared context, get
 * fetches with redirects off, and ffprobe lists the streams of fetched bytes. All tests share the
 * server, its web file cache and the stream statistics.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evvera.bubbleupnpserver.server.servlets.TranscodingStreamServlet;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.DefaultMediaServerContext;
import com.evvera.common.utils.HttpUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.jupnp.util.io.HexBin;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Streams, transcodes, probes, subtitles, the cast transcode, the proxy and the web configuration on real
 * input: media made with ffmpeg, served by a plain HTTP server on loopback, fetched through MediaHttpServer
 * (Jetty 7) on loopback.
 */
public class MediaHttpServerTest {
    /**
     * dir is the temporary root; media is the subdirectory the file server serves from.
     */
    static File dir, media;
    static HttpServer files;
    static MediaHttpServer server;
    /**
     * base is MediaHttpServer's origin with no trailing slash; mediaBase is the file server's
     * origin with one, so file names append directly.
     */
    static String base, mediaBase;
    /**
     * The context the server is built with, so tokens made here decode there.
     */
    static final DefaultMediaServerContext ctx = new DefaultMediaServerContext();

    /**
     * Runs any command, ffmpeg or not. stderr is merged and read to the end so the process cannot
     * stall on a full pipe, and a non-zero exit fails with the command line as the message.
     */
    static void ffmpeg(String... args) throws Exception {
        Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        assertEquals(Arrays.toString(args), 0, p.waitFor());
    }

    static String ffprobe(byte[] bytes) throws Exception {
        // ffprobe reads a file, so the bytes go to a temporary file under dir.
        File f = File.createTempFile("probe", null, dir);
        Files.write(f.toPath(), bytes);
        // -show_streams prints key=value lines such as codec_name=mp3 and sample_rate=48000, which
        // the tests search for.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_streams", f.getPath()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        return out;
    }

    /**
     * A null o writes a static field.
     */
    static void set(Class<?> c, Object o, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    @BeforeClass
    public static void setUp() throws Exception {
        try {
            // ProcessBuilder.start throws IOException when the program cannot be found;
            // assumeNoException then skips the class instead of failing it.
            ffmpeg("ffprobe", "-version");
        } catch (IOException e) {
            Assume.assumeNoException("ffmpeg is not installed", e);
        }
        dir = Files.createTempDirectory("mediahttp").toFile();
        media = new File(dir, "media");
        media.mkdir();
        String m = media.getPath() + "/";
        ffmpeg("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=4", "-ac", "2", m + "tone.mp3");
        // Five minutes of audio, so a transcode of it takes long enough for a second request to
        // arrive while it is still being written.
        ffmpeg("ffmpeg", "-y", "-f", "lavfi", "-i", "sine=frequency=440:duration=300", "-ac", "2", m + "long.mp3");
        Files.write(new File(media, "a.srt").toPath(), "1\n00:00:00,000 --> 00:00:01,000\nHello subtitle\n\n".getBytes());
        Files.write(new File(media, "b.srt").toPath(), "1\n00:00:00,000 --> 00:00:01,000\nBonjour\n\n".getBytes());
        // The maps give stream 0 video, 1 audio, 2 the a.srt subtitles and 3 the b.srt subtitles;
        // ffprobeAndSubtitles relies on those indexes.
        ffmpeg("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=duration=2:size=320x240:rate=25", "-f", "lavfi", "-i", "sine=duration=2",
                "-i", m + "a.srt", "-i", m + "b.srt", "-map", "0", "-map", "1", "-map", "2", "-map", "3",
                "-c:v", "libx264", "-c:a", "aac", "-c:s", "srt", m + "video.mkv");
        // A single 640x480 frame, which imageIsScaled expects to come back as 160x120.
        ffmpeg("ffmpeg", "-y", "-f", "lavfi", "-i", "testsrc=size=640x480:rate=1", "-frames:v", "1", m + "image.jpg");

        // Port 0 picks a free port, read back below.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", ex -> {
            // getPath leaves out the query, so "tone.mp3?again" serves tone.mp3 under a different
            // URL.
            File f = new File(media, ex.getRequestURI().getPath().substring(1));
            String name = f.getName();
            // Anything that is neither .mp3 nor .jpg is reported as Matroska.
            ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".jpg") ? "image/jpeg" : "video/x-matroska");
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
            // A length of -1 sends no body, for HEAD and for a missing file; Content-Length is set
            // by hand so HEAD still reports the size.
            ex.sendResponseHeaders(f.exists() ? 200 : 404, head || !f.exists() ? -1 : f.length());
            if (!head && f.exists())
                try (OutputStream os = ex.getResponseBody()) {
                    Files.copy(f.toPath(), os);
                }
            ex.close();
        });
        files.start();
        mediaBase = "http://127.0.0.1:" + files.getAddress().getPort() + "/";

        Main main = new Main(new String[]{"-dataDir", dir.getPath()});
        Options options = Options.load(dir.getPath());
        set(Options.class, options, "login", "admin");
        set(Options.class, options, "obfuscatedPassword", "secret");
        set(Options.class, options, "httpPort", 0);
        options.setDiscoveredLANIPAddress("127.0.0.1");
        options.setNetmask("255.0.0.0");
        // The capabilities are set directly, so the server takes these encoders and ffprobe as
        // present.
        options.setFFMPEGCapabilities(FFMPEGCapabilities.FFMPEG_FOUND | FFMPEGCapabilities.MP3_ENCODER | FFMPEGCapabilities.VORBIS_ENCODER
                | FFMPEGCapabilities.FLAC_ENCODER | FFMPEGCapabilities.H264_ENCODER | FFMPEGCapabilities.EXPERIMENTAL_AAC_ENCODER
                | FFMPEGCapabilities.MATROSKA_ENCODER | FFMPEGCapabilities.MPEGTS_ENCODER | FFMPEGCapabilities.SUPPORTS_CODEC_OPTION
                | FFMPEGCapabilities.MP3_ID3V2_OPTION | FFMPEGCapabilities.FFPROBE_FOUND);
        set(Main.class, null, "_instance", main);
        set(Main.class, null, "_options", options);
        set(Main.class, main, "_httpClient", HttpUtils.createHttpClient(null));

        // A bridge with no UPnP service, which is why stopping the server can throw in tearDown.
        server = new MediaHttpServer(options, new BridgeUpnpService(null, null), ctx);
        server.addConnector(server.createHttpConnector("127.0.0.1", options));
        server.start();
        // The connector's actual port, since it was asked for port 0.
        base = "http://127.0.0.1:" + server.getConnectors()[0].getLocalPort();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        try {
            server.stop();
        } catch (Exception e) { // the harness's bridge has no UPnP service to shut down
        }
        // files is null when setUp was skipped before the file server started.
        if (files != null)
            files.stop(0);
    }

    static String stream(String type, String file) {
        // The URL is built for port 0 and that origin is then replaced by base; for example
        // stream("audio", "tone.mp3") becomes base + "/stream/audio/" followed by the token of
        // mediaBase + "tone.mp3".
        return ctx.buildUrl("127.0.0.1", 0, "/stream/" + type, mediaBase + file, null, false).replaceFirst("http://127.0.0.1:0", base);
    }

    /**
     * One answer: status, the connection for headers, and the whole body.
     */
    static class Reply {
        int status;
        HttpURLConnection c;
        byte[] body;

        String header(String name) {
            return c.getHeaderField(name);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /**
     * headers alternate name and value. Redirects are not followed, so a 302 and its Location stay
     * visible; a status of 400 or more is read from the error stream, and no stream gives an empty
     * body.
     */
    static Reply get(String url, String method, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        for (int i = 0; i < headers.length; i += 2)
            c.setRequestProperty(headers[i], headers[i + 1]);
        Reply r = new Reply();
        r.c = c;
        r.status = c.getResponseCode();
        InputStream in = r.status < 400 ? c.getInputStream() : c.getErrorStream();
        r.body = in == null ? new byte[0] : in.readAllBytes();
        return r;
    }

    @Test
    public void streamProxiesTheMediaWithDlnaHeaders() throws Exception {
        // Asking for getcontentFeatures.dlna.org is what makes the contentFeatures header checked
        // below appear.
        Reply r = get(stream("audio", "tone.mp3"), "GET", "getcontentFeatures.dlna.org", "1");
        assertEquals(200, r.status);
        assertTrue(Arrays.equals(Files.readAllBytes(new File(media, "tone.mp3").toPath()), r.body));
        assertEquals("Streaming", r.header("transferMode.dlna.org"));
        assertNotNull(r.header("contentFeatures.dlna.org"));
        // A token that does not decode gives 404.
        assertEquals(404, get(base + "/stream/audio/pnotatoken", "GET").status);
    }

    @Test
    public void audioTranscodesAreReadBackByFfprobe() throws Exception {
        Reply mp3 = get(stream("audio", "tone.mp3") + "?format=mp3", "GET");
        assertEquals("audio/mpeg", mp3.header("Content-Type"));
        assertTrue(ffprobe(mp3.body).contains("codec_name=mp3"));

        Reply flac = get(stream("audio", "tone.mp3") + "?format=flac&samplerate=48000", "GET");
        String probe = ffprobe(flac.body);
        assertTrue(probe, probe.contains("codec_name=flac") && probe.contains("sample_rate=48000"));

        // A bitrate with no format gives Ogg Vorbis.
        Reply ogg = get(stream("audio", "tone.mp3") + "?bitrate=64", "GET");
        assertEquals("audio/x-ogg", ogg.header("Content-Type"));
        assertTrue(ffprobe(ogg.body).contains("codec_name=vorbis"));

        // the wav is padded to a fixed length: read its start only
        HttpURLConnection c = (HttpURLConnection) new URL(stream("audio", "tone.mp3") + "?format=s16le").openConnection();
        assertEquals("audio/wav", c.getContentType());
        // 44 header bytes plus one second of 16-bit stereo at 44100 Hz: 4 bytes per frame times
        // 44100 is 176400 bytes.
        byte[] wav = c.getInputStream().readNBytes(44 + 4 * 44100);
        c.disconnect();
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(ffprobe(wav).contains("codec_name=pcm_s16le"));
        // ... and carries the audio when a seekable transcode is asked for
        c = (HttpURLConnection) new URL(stream("audio", "tone.mp3") + "?format=s16le&seekable=1").openConnection();
        wav = c.getInputStream().readNBytes(44 + 4 * 44100);
        c.disconnect();
        // At least one sample byte after the header is nonzero.
        assertFalse(Arrays.equals(new byte[wav.length - 44], Arrays.copyOfRange(wav, 44, wav.length)));
    }

    @Test
    public void badBitrateOrSamplerateIs412AndHeadHasNoBody() throws Exception {
        // 100 is refused as a bitrate and 12345 as a sample rate, both with 412.
        assertEquals(412, get(stream("audio", "tone.mp3") + "?bitrate=100", "GET").status);
        assertEquals(412, get(stream("audio", "tone.mp3") + "?format=flac&samplerate=12345", "GET").status);
        Reply head = get(stream("audio", "tone.mp3") + "?format=mp3", "HEAD");
        assertEquals(200, head.status);
        assertEquals("audio/mpeg", head.header("Content-Type"));
        // HEAD gives the transcode's type with an empty body.
        assertEquals(0, head.body.length);
    }

    @Test
    public void seekableTranscodeIsCachedAndServedFromTheCache() throws Exception {
        // seekable=1 writes the transcode into the web file cache directory; a second request for
        // the same URL is served from that file.
        String url = stream("audio", "tone.mp3") + "?format=mp3&seekable=1";
        Reply first = get(url, "GET");
        assertEquals(200, first.status);
        File[] cached = Main.getInstance().getWebFileCacheDir().listFiles((d, n) -> n.endsWith(".mp3"));
        // Exactly one cached mp3, so this test counts on no other test leaving one behind.
        assertEquals(1, cached.length);
        long modified = cached[0].lastModified();
        Reply second = get(url, "GET");
        assertTrue(Arrays.equals(first.body, second.body));
        assertEquals(String.valueOf(cached[0].length()), second.header("Content-Length"));
        // An unchanged modification time shows the second request did not rewrite the file.
        assertEquals(modified, cached[0].lastModified());
    }

    @Test
    public void aSeekableTranscodeStillBeingWrittenIsNotServed() throws Exception {
        File cache = Main.getInstance().getWebFileCacheDir();
        List<String> before = Arrays.asList(cache.list());
        String url = stream("audio", "long.mp3") + "?format=mp3&seekable=1";
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<Reply> first = executor.submit(() -> get(url, "GET"));
            // Waits up to 10 seconds, in steps of 10 ms, until the cache lists a file that was not
            // there before, that is until the first transcode has started writing.
            for (int i = 0; i < 1000 && before.containsAll(Arrays.asList(cache.list())); i++)
                Thread.sleep(10);
            Reply second = get(url, "GET");
            // Equal lengths show the second request did not get the partly written file.
            assertEquals(first.get().body.length, second.body.length);
        } finally {
            executor.shutdown();
            // Removes what this test added to the shared cache, leaving the count of cached files
            // in the other cache test intact.
            for (File f : cache.listFiles())
                if (!before.contains(f.getName()))
                    f.delete();
        }
    }

    @Test
    public void videoTranscodesToMpegts() throws Exception {
        Reply r = get(stream("video", "video.mkv") + "?format=mpegts", "GET");
        // Lower-cased before comparing.
        assertEquals("video/mp2t", r.header("Content-Type").toLowerCase());
        assertTrue(ffprobe(r.body).contains("codec_name=h264"));
        // args: output options with their values only
        String args = Base64.getUrlEncoder().encodeToString("-t 1".getBytes(StandardCharsets.UTF_8));
        assertTrue(ffprobe(get(stream("video", "video.mkv") + "?format=mpegts&args=" + args, "GET").body).contains("codec_name=h264"));
        File extra = new File(dir, "extra.ts");
        // Args that name an extra output file are refused with 412, and nothing is written there.
        args = Base64.getUrlEncoder().encodeToString(("-map 0:v " + extra.getPath()).getBytes(StandardCharsets.UTF_8));
        assertEquals(412, get(stream("video", "video.mkv") + "?format=mpegts&args=" + args, "GET").status);
        assertFalse(extra.exists());
    }

    @Test
    public void imageIsScaled() throws Exception {
        // 160x160 is a bounding box: the 640x480 image keeps its aspect ratio and comes back
        // 160x120.
        Reply r = get(stream("image", "image.jpg") + "?w=160&h=160", "GET");
        assertEquals(200, r.status);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(r.body));
        assertEquals(160, image.getWidth());
        assertEquals(120, image.getHeight());
    }

    @Test
    public void ffprobeAndSubtitles() throws Exception {
        // /ffprobe takes the URL as hex of its UTF-8 bytes; the subtitle endpoints below take
        // URL-safe Base64. Without url both answer 400.
        String hex = HexBin.bytesToString((mediaBase + "tone.mp3").getBytes(StandardCharsets.UTF_8));
        Reply probe = get(base + "/ffprobe?url=" + hex, "GET");
        assertTrue(probe.text(), probe.text().contains("codec_name=mp3"));
        assertEquals(400, get(base + "/ffprobe", "GET").status);

        String b64 = Base64.getUrlEncoder().encodeToString((mediaBase + "video.mkv").getBytes(StandardCharsets.UTF_8));
        // Index 2 is the first subtitle stream, from a.srt.
        assertTrue(get(base + "/extractsub?url=" + b64 + "&index=2", "GET").text().contains("Hello subtitle"));
        assertEquals(400, get(base + "/extractsub?url=" + b64, "GET").status);

        // The body is an int count, then for each stream its index as a UTF string, an int length
        // and that many SRT bytes; here indexes "2" and "3".
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(get(base + "/extractallsubs?url=" + b64, "GET").body));
        assertEquals(2, in.readInt());
        List<String> expected = Arrays.asList("Hello subtitle", "Bonjour");
        for (int i = 0; i < 2; i++) {
            assertEquals(String.valueOf(i + 2), in.readUTF());
            byte[] srt = new byte[in.readInt()];
            in.readFully(srt);
            assertTrue(new String(srt, StandardCharsets.UTF_8).contains(expected.get(i)));
        }

        // a probe leaves no thread behind
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        get(base + "/ffprobe?url=" + HexBin.bytesToString((mediaBase + "tone.mp3?again").getBytes(StandardCharsets.UTF_8)), "GET");
        boolean left = true;
        // Polls for up to 3 seconds for a new thread whose stack mentions
        // ScheduledThreadPoolExecutor.
        for (int i = 0; i < 30 && left; i++) {
            Thread.sleep(100);
            left = Thread.getAllStackTraces().entrySet().stream()
                    .anyMatch(e -> !threads.contains(e.getKey()) && Arrays.toString(e.getValue()).contains("ScheduledThreadPoolExecutor"));
        }
        assertFalse(left);
    }

    @Test
    public void mediaUrlsOtherThanHttpAreRefused() throws Exception {
        // A file: URL is refused by each endpoint: extractsub, the cast transcode and imagetrans
        // answer 400, and the video stream answers 404.
        String video = new File(media, "video.mkv").toURI().toString();
        assertEquals(400, get(base + "/extractsub?url=" + Base64.getUrlEncoder().encodeToString(video.getBytes(StandardCharsets.UTF_8)) + "&index=2", "GET").status);
        String token = ctx.buildUrl("h", 0, "", video, null, false).substring("http://h:0/".length());
        assertEquals(400, get(base + "/chromecast/transcode?url=" + token, "GET").status);
        assertEquals(404, get(base + "/stream/video/" + token + "?format=mpegts", "GET").status);
        String image = ctx.buildUrl("h", 0, "", new File(media, "image.jpg").toURI().toString(), null, false).substring("http://h:0/".length());
        assertEquals(400, get(base + "/stream/imagetrans/" + image + "?w=160", "GET").status);
    }

    @Test
    public void castTranscodeAndProxy() throws Exception {
        // The cast transcode of the MKV comes back as Matroska with H.264 video and AAC audio.
        String token = ctx.buildUrl("h", 0, "", mediaBase + "video.mkv", null, false).substring("http://h:0/".length());
        Reply mkv = get(base + "/chromecast/transcode?url=" + token, "GET");
        assertEquals("video/x-matroska", mkv.header("Content-Type"));
        String probe = ffprobe(mkv.body);
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"));

        String proxied = ctx.buildUrl("127.0.0.1", 0, "/proxy/redirectorproxy", mediaBase + "image.jpg", null, false).replaceFirst("http://127.0.0.1:0", base);
        assertTrue(Arrays.equals(Files.readAllBytes(new File(media, "image.jpg").toPath()), get(proxied, "GET").body));
        // The last buildUrl argument set to true makes the proxy answer 302 to the source URL
        // instead of relaying its bytes as above.
        String redirect = ctx.buildUrl("127.0.0.1", 0, "/proxy/redirectorproxy", mediaBase + "image.jpg", null, true).replaceFirst("http://127.0.0.1:0", base);
        Reply r = get(redirect, "GET");
        assertEquals(302, r.status);
        assertEquals(mediaBase + "image.jpg", r.header("Location"));
    }

    @Test
    public void statsPageCountsStreams() throws Exception {
        // The statistics are shared by the whole server, so only differences and the zero of
        // active streams are asserted.
        TranscodingStreamServlet.StreamStats stats = TranscodingStreamServlet.getStats();
        get(stream("video", "video.mkv"), "GET");
        for (int i = 0; i < 50 && stats.activeVideoStreams != 0; i++)
            Thread.sleep(100); // the stream ends in the client thread after the answer completes
        assertEquals(0, stats.activeVideoStreams);
        String page = get(base + "/streamstats", "GET").text();
        assertTrue(page, page.contains("active video streams: 0") && page.contains("total video streams: " + stats.totalVideoStreams));
    }

    @Test
    public void webConfigurationSide() throws Exception {
        // Without credentials both of these paths answer 401.
        assertEquals(401, get(base + "/SuperMediaServer/DeviceDescription.xml", "GET").status);
        assertEquals(401, get(base + "/dev/x/desc", "GET").status);
        assertEquals(302, get(base + "/DeviceDescription.xml", "GET").status); // redirect rule
        assertEquals("OK", get(base + "/res/test", "GET").text().trim());
        // An XML-RPC call to upnpbridge.getStartedUrl with no parameters; a methodResponse without
        // a fault counts as success.
        String xml = "<?xml version=\"1.0\"?><methodCall><methodName>upnpbridge.getStartedUrl</methodName><params/></methodCall>";
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/xmlrpc").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
        String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(reply, reply.contains("<methodResponse>") && !reply.contains("fault"));

        // a changed login is taken at run time
        Field f = MediaHttpServer.class.getDeclaredField("loginService");
        f.setAccessible(true);
        // HashLoginService.login returns a user identity on success and null otherwise.
        org.eclipse.jetty.security.HashLoginService loginService = (org.eclipse.jetty.security.HashLoginService) f.get(server);
        assertNotNull(loginService.login("admin", "secret"));
        server.configureLogin("bob", "pw2");
        assertNotNull(loginService.login("bob", "pw2"));
        // The old pair and the mixed pair both fail, so the new login replaced the old one.
        assertTrue(loginService.login("admin", "secret") == null && loginService.login("bob", "secret") == null);
        // Puts admin/secret back for the other tests sharing the server.
        server.configureLogin("admin", "secret");
    }
}
