package com.evvera.upnp.openhome.service;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Qobuz: the application ids that the vendor's web services give (Main.getQobuzIds), passed to the
 * Qobuz credentials as their init parameters.
 */
public class QobuzCredentialsProvider {

    public static class QobuzIds {
        private final String appId;
        private final String appSecret;

        // not valid: asks Main to get them
        public QobuzIds() {
            appId = null;
            appSecret = null;
        }

        // {"appId": "...", "appSecret": "..."}; IllegalArgumentException when it is not that
        public QobuzIds(String json) {
            try {
                JsonObject object = JsonParser.parseString(json).getAsJsonObject();
                appId = object.has("appId") ? object.get("appId").getAsString() : null;
                appSecret = object.has("appSecret") ? object.get("appSecret").getAsString() : null;
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("bad Qobuz ids: " + e.getMessage(), e);
            }
        }

        public boolean isValid() {
            return appId != null && appId.length() > 0 && appSecret != null && appSecret.length() > 0;
        }

        public String getAppId() {
            return appId;
        }

        public String getAppSecret() {
            return appSecret;
        }
    }
}
