package com.evvera.common.utils;

// builds the urls under which this server streams a media url, and decodes them back
public interface MediaServerContext {

    // http://host:port<path>/<token>[.extension]; a redirect url is answered by a redirection to the media url
    String buildUrl(String host, int port, String path, String url, String extension, boolean redirect);

    // the media url of a token made by buildUrl, null if it is not one (or a redirect token when not allowed)
    DecodedUrl decodeUrl(String token, boolean allowRedirect);

    // a value (e.g. an auth token) made fit for one path segment
    String encodeToken(String value);

    String decodeToken(String token);

    class DecodedUrl {
        private final String url;
        private final String extension;
        private final boolean redirect;

        public DecodedUrl(String url, String extension, boolean redirect) {
            this.url = url;
            this.extension = extension;
            this.redirect = redirect;
        }

        public String getUrl() {
            return url;
        }

        public String getExtension() {
            return extension;
        }

        public boolean isRedirect() {
            return redirect;
        }
    }
}
