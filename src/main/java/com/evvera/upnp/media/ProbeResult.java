/*
 * Splits an ffprobe report into its [STREAM] sections and its one [FORMAT] section, then builds
 * one MediaProbeInfo per stream, in report order. The format's duration is the fallback for any
 * stream that lacks its own. Parsing happens once, in the constructor, and the getters only read
 * the list it filled. A null body leaves the list empty.
 */
package com.evvera.upnp.media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// the result of probing a media url: the ffprobe -show_format -show_streams text and its streams
public class ProbeResult {
    private final String url;
    private final String body;
    private final Boolean seekable;
    private final List<MediaProbeInfo> streams = new ArrayList<>();

    public ProbeResult(String url, String body, Boolean seekable) {
        this.url = url;
        this.body = body;
        this.seekable = seekable;
        parse(body);
    }

    // an audio/L16 stream known from its content type: the same report as ffprobe would give
    public ProbeResult(String url, int rate, int channels) {
        // Locale.ROOT keeps the numbers in ASCII digits so that parse can read them back; seekable
        // is left null.
        this(url, String.format(Locale.ROOT,
                "[STREAM]\nindex=0\ncodec_name=pcm_s16be\ncodec_type=audio\nsample_rate=%d\nchannels=%d\nbits_per_sample=16\n[/STREAM]\n"
                        + "[FORMAT]\nfilename=%s\nnb_streams=1\nformat_name=s16be\n[/FORMAT]\n", rate, channels, url), null);
    }

    private void parse(String text) {
        if (text == null)
            return;

        List<Map<String, String>> streamSections = new ArrayList<>();
        Map<String, String> format = new LinkedHashMap<>();
        Map<String, String> section = null;
        // Each line is trimmed. [STREAM] opens a new map, [FORMAT] selects the single format map,
        // and any line starting with [/ closes the current section. key=value lines outside a
        // section are dropped.
        for (String line : text.split("\r?\n")) {
            line = line.trim();
            if (line.equals("[STREAM]")) {
                section = new LinkedHashMap<>();
                streamSections.add(section);
            } else if (line.equals("[FORMAT]")) {
                section = format;
            } else if (line.startsWith("[/")) {
                section = null;
            } else if (section != null) {
                // The split is at the first '=', so a value may itself contain '='. A line with no
                // '=', or one that starts with '=', is skipped, and a repeated key keeps its last
                // value.
                int eq = line.indexOf('=');
                if (eq > 0)
                    section.put(line.substring(0, eq), line.substring(eq + 1));
            }
        }

        double formatDuration = MediaProbeInfo.parseDouble(format.get("duration"), -1);
        for (Map<String, String> values : streamSections)
            streams.add(MediaProbeInfo.fromSection(values, formatDuration));
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public Boolean getSeekable() {
        return seekable;
    }

    public List<MediaProbeInfo> getStreams() {
        return streams;
    }

    /**
     * Returns the first audio stream in report order, or null when there is none.
     */
    public MediaProbeInfo getAudioStream() {
        for (MediaProbeInfo info : streams) {
            if (info.isAudio())
                return info;
        }
        return null;
    }

    public List<MediaProbeInfo> getSubtitleStreams() {
        List<MediaProbeInfo> res = new ArrayList<>();
        for (MediaProbeInfo info : streams) {
            if (info.isSubtitle())
                res.add(info);
        }
        return res;
    }
}
