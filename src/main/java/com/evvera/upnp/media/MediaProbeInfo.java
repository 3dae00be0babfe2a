/*
 * Holds the fields of one stream taken from an ffprobe key=value report; ProbeResult splits the
 * report into sections and calls fromSection once for each [STREAM] block. A numeric field keeps
 * -1 when its key is missing or is not a number, and a string field stays null when its key is
 * missing.
 */
package com.evvera.upnp.media;

import java.util.Map;

// one stream of an ffprobe -show_streams report
public class MediaProbeInfo {
    public int streamIndex = -1;
    public String codecType;
    public String codecName;
    public double duration = -1;
    public int sampleRate = -1;
    public int channels = -1;
    public String language;

    /**
     * A stream without a usable duration of its own takes the format's: no duration key, or the
     * value N/A, with formatDuration 183.4 gives 183.4.
     */
    static MediaProbeInfo fromSection(Map<String, String> values, double formatDuration) {
        MediaProbeInfo info = new MediaProbeInfo();
        info.streamIndex = parseInt(values.get("index"), -1);
        info.codecType = values.get("codec_type");
        info.codecName = values.get("codec_name");
        info.duration = parseDouble(values.get("duration"), formatDuration);
        info.sampleRate = parseInt(values.get("sample_rate"), -1);
        info.channels = parseInt(values.get("channels"), -1);
        info.language = values.get("TAG:language");
        return info;
    }

    public boolean isAudio() {
        return "audio".equals(codecType);
    }

    public boolean isVideo() {
        return "video".equals(codecType);
    }

    public boolean isSubtitle() {
        return "subtitle".equals(codecType);
    }

    /**
     * The text is trimmed first, so " 44100 " gives 44100, while null or text such as N/A gives
     * def.
     */
    static int parseInt(String s, int def) {
        try {
            return s == null ? def : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    static double parseDouble(String s, double def) {
        try {
            return s == null ? def : Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public String toString() {
        return String.format("stream %d: %s %s, duration=%s, rate=%d, channels=%d, language=%s",
                streamIndex, codecType, codecName, duration, sampleRate, channels, language);
    }
}
