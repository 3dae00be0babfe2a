package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;

import java.util.HashMap;

/**
 * The XML-RPC handler "upnpbridge" (/xmlrpc): the public methods of Main that the web page and the apps call. XML-RPC
 * without extensions carries no null and no void: a missing string is "", an action answers true.
 */
public class BridgeXmlRpc {

    public HashMap<String, Object> getServerInfo() {
        return Main.getInstance().getServerInfo();
    }

    public String getStartedUrl() {
        String url = Main.getStartedUrl();
        return url == null ? "" : url;
    }

    public String getUpdateVersion() {
        String version = Main.getInstance().getUpdateVersion();
        return version == null ? "" : version;
    }

    public boolean doUpdateCheck(boolean autoUpdate) {
        return Main.getInstance().doUpdateCheck(autoUpdate);
    }

    public boolean isTLSHttpClient() {
        return Main.getInstance().isTLSHttpClient();
    }

    public boolean isQobuzAvailable() {
        return Main.getInstance().isQobuzAvailable();
    }

    public boolean restartLogging() {
        Main.getInstance().restartLogging();
        return true;
    }

    public boolean kill() {
        Main.getInstance().kill();
        return true;
    }
}
