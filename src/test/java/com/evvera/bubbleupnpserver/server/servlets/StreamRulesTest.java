/*
 * Exercises the stream servlets' helpers with a DefaultMediaServerContext: URL tokens that
 * buildUrl makes and that resolveUri and decodeUrl read back, path segments per stream type,
 * bitrate and sample-rate rules, the WAV header, StreamStats counters, Base64 decoding of URLs and
 * arguments, and parsing of ffprobe-style text into ProbeResult. createWavHeader and
 * CometSession-like internals are reached by reflection through their name and parameter types, so
 * renaming them or changing their signature breaks these tests at run time rather than at compile
 * time.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvera.common.utils.DefaultMediaServerContext;
import com.evvera.common.utils.MediaServerContext;
import com.evvera.common.utils.ParseUtils;
import com.evvera.upnp.media.MediaProbeInfo;
import com.evvera.upnp.media.ProbeResult;
import com.evvera.upnp.media.UrlDecoder;

import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

// the rules of the stream servlets: paths, parameters, WAV header, stats, url tokens, probe parsing
public class StreamRulesTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own context.
     */
    final DefaultMediaServerContext ctx = new DefaultMediaServerContext();

    @Test
    public void streamPathChecks() throws Exception {
        TranscodingStreamServlet servlet = new TranscodingStreamServlet("/", ctx);
        String token = ctx.buildUrl("h", 1, "", "http://10.0.0.1/a.mp3", null, false).substring("http://h:1/".length());
        // The query string after the token is expected to be ignored when the original URL is
        // rebuilt.
        assertEquals("http://10.0.0.1/a.mp3", servlet.resolveUri(null, "http", "h", 1, "/stream/audio/" + token + "?format=mp3").toString());
        // A missing token, an extra segment after the token, and a token that does not decode each
        // throw MalformedURLException.
        for (String bad : new String[]{"/stream/audio", "/stream/audio/" + token + "/x", "/stream/audio/zzz"}) {
            try {
                servlet.resolveUri(null, "http", "h", 1, bad);
                fail(bad);
            } catch (MalformedURLException expected) {
            }
        }
        // Type codes 100, 101 and 102 give audio, video and image; 99 falls through to proxy.
        assertEquals("audio", TranscodingStreamServlet.getStreamPathSegment(100));
        assertEquals("video", TranscodingStreamServlet.getStreamPathSegment(101));
        assertEquals("image", TranscodingStreamServlet.getStreamPathSegment(102));
        assertEquals("proxy", TranscodingStreamServlet.getStreamPathSegment(99));
        assertTrue(GmusicServlet.isGmusicPath("/proxy/gmusic/abc/def"));
        assertFalse(GmusicServlet.isGmusicPath("/proxy/redirectorproxy/abc"));
    }

    @Test
    public void bitrateAndSamplerateRules() {
        // Only the listed bitrates are allowed; 100 is rejected even though it lies within their
        // range.
        for (int ok : new int[]{32, 64, 128, 192, 256, 320})
            assertTrue(TranscodingStreamServlet.ALLOWED_BITRATES.contains(ok));
        assertFalse(TranscodingStreamServlet.ALLOWED_BITRATES.contains(100));
        assertEquals(Integer.valueOf(44100), ParseUtils.parseSampleRate("44100"));
        assertEquals(Integer.valueOf(192000), ParseUtils.parseSampleRate("192000"));
        // 12345 is numeric but not an accepted sample rate, so it gives null, as do non-numeric
        // text and null; parseInteger likewise returns null for a decimal instead of throwing.
        assertNull(ParseUtils.parseSampleRate("12345"));
        assertNull(ParseUtils.parseSampleRate("abc"));
        assertNull(ParseUtils.parseSampleRate(null));
        assertNull(ParseUtils.parseInteger("1.5"));
    }

    @Test
    public void wavHeader() throws Exception {
        Method m = TranscodingStreamServlet.class.getDeclaredMethod("createWavHeader", int.class, int.class, int.class, long.class);
        m.setAccessible(true);
        // The arguments are sample rate, channels, bits per sample and data length; the buffer
        // reads little-endian because WAV numbers are stored that way, while the four-byte tags
        // are read as raw bytes and so are not affected by byte order.
        ByteBuffer b = ByteBuffer.wrap((byte[]) m.invoke(new TranscodingStreamServlet("/", ctx), 44100, 2, 16, 1000L)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, b.capacity());
        // RIFF <36 + data> WAVE "fmt " 16, PCM 1, 2 channels, 44100 Hz, 176400 bytes/s, block 4, 16 bits, data <length>
        Object[] fields = {"RIFF", 1036, "WAVE", "fmt ", 16, (short) 1, (short) 2, 44100, 176400, (short) 4, (short) 16, "data", 1000};
        for (Object field : fields) {
            if (field instanceof String) {
                byte[] tag = new byte[4];
                b.get(tag);
                assertEquals(field, new String(tag, StandardCharsets.US_ASCII));
            } else {
                // Short entries consume two bytes and all other numbers four, so the array order
                // must follow the header's byte layout exactly.
                assertEquals(field, field instanceof Short ? (Object) b.getShort() : (Object) b.getInt());
            }
        }
    }

    @Test
    public void statsCounting() {
        // An image stream changes neither the audio nor the video active counter.
        TranscodingStreamServlet.StreamStats stats = new TranscodingStreamServlet.StreamStats();
        stats.onStreamStarted("audio");
        stats.onStreamStarted("video");
        stats.onStreamStarted("image");
        assertEquals(1, stats.activeAudioStreams);
        assertEquals(1, stats.activeVideoStreams);
        // Going by the assertions, the first flag decides whether the stream counts as complete
        // and the second whether it counts in the totals at all.
        stats.onStreamEnded("audio", true, true);
        stats.onStreamEnded("video", false, true);
        assertEquals(0, stats.activeAudioStreams);
        assertEquals(1, stats.totalAudioStreams);
        assertEquals(1, stats.completeAudioStreams);
        assertEquals(1, stats.totalVideoStreams);
        assertEquals(0, stats.completeVideoStreams);
        stats.onStreamStarted("audio");
        stats.onStreamEnded("audio", true, false); // short streams are not counted in the totals
        assertEquals(1, stats.totalAudioStreams);
    }

    @Test
    public void urlEncodingRoundTrip() {
        String url = "http://192.168.1.2:8200/MediaItems/23.mp3?x=é&y=a b";
        // The token follows the given path and begins with p; the extension passed in is appended,
        // so the built URL ends in .mp3.
        String built = ctx.buildUrl("192.168.1.5", 58050, "/stream/audio", url, "mp3", false);
        assertTrue(built, built.startsWith("http://192.168.1.5:58050/stream/audio/p") && built.endsWith(".mp3"));
        // Everything after the last slash, including the .mp3 suffix, is handed to decodeUrl,
        // which gives back both the URL and the extension.
        String token = built.substring(built.lastIndexOf('/') + 1);
        MediaServerContext.DecodedUrl decoded = ctx.decodeUrl(token, false);
        assertEquals(url, decoded.getUrl());
        assertEquals("mp3", decoded.getExtension());
        assertFalse(decoded.isRedirect());

        // A token built with the redirect flag decodes only when the caller allows redirects; with
        // false, decodeUrl returns null.
        String redirect = ctx.buildUrl("h", 1, "/proxy/redirectorproxy", url, null, true);
        String rtoken = redirect.substring(redirect.lastIndexOf('/') + 1);
        assertNull(ctx.decodeUrl(rtoken, false));
        assertTrue(ctx.decodeUrl(rtoken, true).isRedirect());
        assertEquals(url, ctx.decodeUrl(rtoken, true).getUrl());
        // A token that is not valid gives null rather than an exception.
        assertNull(ctx.decodeUrl("p***", false));
        // The round trip must survive slash, plus and equals, which have special meaning both in
        // standard Base64 and in URLs.
        assertEquals("tok/en+=", ctx.decodeToken(ctx.encodeToken("tok/en+=")));

        byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
        // The URL holds a non-ASCII letter and a space, so its UTF-8 bytes test decoding;
        // UrlDecoder accepts both standard padded Base64 and URL-safe unpadded Base64.
        assertEquals(url, UrlDecoder.decode(Base64.getEncoder().encodeToString(bytes)));
        assertEquals(url, UrlDecoder.decode(Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)));
        assertEquals("-vf scale=320:-1", ParseUtils.decodeArgs(Base64.getEncoder().encodeToString("-vf scale=320:-1".getBytes())));
    }

    @Test
    public void probeParsing() {
        // Three streams (video, audio, subtitle) and a FORMAT section; only the audio stream has
        // its own duration.
        String body = "[STREAM]\nindex=0\ncodec_name=h264\ncodec_type=video\n[/STREAM]\n[STREAM]\nindex=1\ncodec_name=aac\ncodec_type=audio\n"
                + "sample_rate=48000\nchannels=2\nduration=3.5\n[/STREAM]\n[STREAM]\nindex=2\ncodec_type=subtitle\nTAG:language=eng\n[/STREAM]\n"
                + "[FORMAT]\nduration=4.0\n[/FORMAT]\n";
        ProbeResult r = new ProbeResult("u", body, true);
        MediaProbeInfo audio = r.getAudioStream();
        assertEquals(1, audio.streamIndex);
        assertEquals(48000, audio.sampleRate);
        assertEquals(3.5, audio.duration, 0);
        assertEquals(1, r.getSubtitleStreams().size());
        assertEquals(2, r.getSubtitleStreams().get(0).streamIndex);
        // The subtitle has no duration of its own, so it is expected to take the 4.0 from the
        // FORMAT section.
        assertEquals(4.0, r.getSubtitleStreams().get(0).duration, 0);
        assertEquals("eng", r.getSubtitleStreams().get(0).language);

        // This constructor takes a URL, sample rate and channel count and builds a body itself,
        // with codec pcm_s16be, instead of parsing probe output.
        ProbeResult l16 = new ProbeResult("u", 48000, 1);
        assertEquals(48000, l16.getAudioStream().sampleRate);
        assertEquals(1, l16.getAudioStream().channels);
        assertTrue(l16.getBody().contains("codec_name=pcm_s16be"));
    }
}
