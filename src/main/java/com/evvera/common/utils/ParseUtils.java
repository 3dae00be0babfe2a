package com.evvera.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

// request parameter parsing for the stream servlets (the network helpers of the same name are in NetworkUtils)
public class ParseUtils {
    private static final Logger log = Logger.getLogger(ParseUtils.class.getName());

    // the sample rates a flac transcode may be asked for
    public static final List<Integer> SAMPLE_RATES = Arrays.asList(8000, 11025, 16000, 22050, 24000, 32000, 44100, 48000, 88200, 96000, 176400, 192000);

    public static Integer parseInteger(String s) {
        if (s == null)
            return null;
        try {
            return Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // null unless the value is one of SAMPLE_RATES
    public static Integer parseSampleRate(String s) {
        Integer rate = parseInteger(s);
        if (rate == null || !SAMPLE_RATES.contains(rate))
            return null;
        return rate;
    }

    // a file name safe key: the MD5 of the string, in hex
    public static String toCacheKey(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            log.warning("no MD5: " + e);
            return null;
        }
    }

    // an http or https url: the only kind of media url that the servlets hand to ffmpeg, ffprobe or an image reader
    public static boolean isHttpUrl(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    // ffmpeg arguments passed as a parameter: the base64 (url-safe or standard) of the UTF-8 argument string
    public static String decodeArgs(String args) {
        return new String(Base64.getDecoder().decode(args.trim().replace('-', '+').replace('_', '/')), StandardCharsets.UTF_8);
    }
}
