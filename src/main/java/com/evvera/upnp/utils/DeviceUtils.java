/*
 * Picks one icon of a discovered remote device and turns its relative URI into an absolute URL
 * string. getIconURL scans the icons and keeps the best one so far. isBetter decides each
 * comparison, with isCommonImageType ranking PNG and JPEG above other types before area counts.
 */
package com.evvera.upnp.utils;

import java.net.URL;

import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.RemoteDevice;

public class DeviceUtils {

    /**
     * Absolute URL of the device's largest PNG or JPEG icon (the largest of any type when it has
     * neither), null when it has no icon.
     */
    public static String getIconURL(RemoteDevice device) {
        Icon best = null;
        for (Icon icon : device.getIcons()) {
            // An icon without a URI cannot be resolved, so it never becomes the best.
            if (icon.getUri() == null) {
                continue;
            }
            if (best == null || isBetter(icon, best)) {
                best = icon;
            }
        }
        if (best == null) {
            return null;
        }
        URL url = device.normalizeURI(best.getUri());
        return url == null ? null : url.toString();
    }

    private static boolean isBetter(Icon icon, Icon than) {
        boolean common = isCommonImageType(icon);
        boolean thanCommon = isCommonImageType(than);
        // Type outranks size: a 16x16 PNG beats a 256x256 GIF.
        if (common != thanCommon) {
            return common;
        }
        // The comparison is strict, so an equal area keeps the earlier icon; two 48x48 PNGs leave
        // the first.
        return icon.getWidth() * icon.getHeight() > than.getWidth() * than.getHeight();
    }

    private static boolean isCommonImageType(Icon icon) {
        if (icon.getMimeType() == null) {
            return false;
        }
        String subtype = icon.getMimeType().getSubtype();
        return "png".equalsIgnoreCase(subtype) || "jpeg".equalsIgnoreCase(subtype) || "jpg".equalsIgnoreCase(subtype);
    }
}
