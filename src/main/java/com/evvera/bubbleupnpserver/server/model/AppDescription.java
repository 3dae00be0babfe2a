/*
 * Holds a release description read from a map of version, version code, changelog and download
 * URL, and exposes each value through an annotated getter. The download URL is kept only when
 * running on Windows.
 */
package com.evvera.bubbleupnpserver.server.model;

import java.util.HashMap;

import org.jupnp.util.OS;

public class AppDescription {
    private String _version;
    private int _versionCode;
    private String _changelog;
    private String _downloadURL;

    public AppDescription() {
    }

    /**
     * The map must hold an Integer under "versionCode", because unboxing a missing value throws.
     * On Windows a URL "x" becomes "x-distrib.zip". On any other system getDownloadURL returns
     * null.
     */
    public AppDescription(HashMap hashMap) {
        _version = (String) hashMap.get("version");
        _versionCode = (Integer) hashMap.get("versionCode");
        _changelog = (String) hashMap.get("changelog");
        _downloadURL = (String) hashMap.get("downloadURL");
        if (OS.checkForWindows()) {
            _downloadURL += "-distrib.zip";
        } else {
            _downloadURL = null;
        }
    }

    @CalculatedField
    public String getVersion() {
        return _version;
    }

    @CalculatedField
    public int getVersionCode() {
        return _versionCode;
    }

    @CalculatedField
    public String getChangelog() {
        return _changelog;
    }

    @CalculatedField
    public String getDownloadURL() {
        return _downloadURL;
    }
}
