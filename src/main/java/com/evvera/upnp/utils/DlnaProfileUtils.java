/*
 * Builds the http-get protocol info for a mime type. The lookup uses a lower-cased key. A known
 * type gets a DLNA.ORG_PN profile in front of the fixed flags; an unknown one gets the flags
 * alone.
 */
package com.evvera.upnp.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.jupnp.support.model.Protocol;
import org.jupnp.support.model.ProtocolInfo;

// the DLNA protocol info (its 4th field: contentFeatures.dlna.org) that the stream servlet announces for a mime type
public class DlnaProfileUtils {
    private static final String FLAGS = "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000";
    private static final Map<String, String> PROFILES = new HashMap<>();

    static {
        PROFILES.put("audio/mpeg", "MP3");
        PROFILES.put("audio/l16", "LPCM");
        PROFILES.put("audio/mp4", "AAC_ISO_320");
        PROFILES.put("image/jpeg", "JPEG_LRG");
        PROFILES.put("image/png", "PNG_LRG");
        PROFILES.put("video/mpeg", "MPEG_PS_PAL");
    }

    public static ProtocolInfo getProfile(String mimeType) {
        // mimeType must not be null. For example, "Audio/MPEG" finds MP3, while the third field
        // keeps the caller's casing.
        String profile = PROFILES.get(mimeType.toLowerCase(Locale.ROOT));
        return new ProtocolInfo(Protocol.HTTP_GET, ProtocolInfo.WILDCARD, mimeType, profile == null ? FLAGS : "DLNA.ORG_PN=" + profile + ";" + FLAGS);
    }
}
